/*
 * Shows one web page. The page title and URL come from the fragment arguments "title" and "url".
 * Creating the view sets the activity title, reports a screen view under that title and shows a
 * progress dialog until the page starts loading. The view is kept, so the page loads only once.
 */
package lpm.kz.kopilka.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.Utilities;

public class WebViewFragment extends KFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates the view and loads the page. Later calls return the same
        // view with its page.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_webview, container, false);

            // The arguments must contain "title" and "url".
            MainActivity.textViewTitle.setText(getArguments().getString("title"));

            MainActivity.mTracker.setScreenName(getArguments().getString("title"));
            MainActivity.mTracker.send(new HitBuilders.ScreenViewBuilder().build());

            Utilities.showProgressDialog(getContext(), "Загрузка страницы...");

            WebView webView = (WebView) view.findViewById(R.id.webView);
            webView.requestFocusFromTouch();
            // The whole user agent string is replaced by "Android".
            webView.getSettings().setUserAgentString("Android");
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // The dialog is hidden as soon as loading starts, and hidden again when it
                    // finishes.
                    Utilities.hideProgressDialog(getContext());
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    Utilities.hideProgressDialog(getContext());
                }
            });

            webView.loadUrl(getArguments().getString("url"));
        }

        return view;
    }
}
