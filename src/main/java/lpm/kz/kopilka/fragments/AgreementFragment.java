/*
 * Shows the terms page in a WebView, with a progress indicator that runs until the page finishes
 * loading. The inflated view is kept in a field, so a later onCreateView returns the same view
 * without loading the page again. MainActivity.isMinorPageOpened is raised on creation and cleared
 * in onDestroy.
 */
package lpm.kz.kopilka.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.utilities.Progress;

public class AgreementFragment extends KFragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MainActivity.isMinorPageOpened = true;
        // Inflation, the progress indicator and the page load happen only the first time. Later
        // calls just set the flag and return the cached view.
        if (view == null){
            view = inflater.inflate(R.layout.fragment_agreement, container, false);
            final Progress progress = new Progress(view.findViewById(R.id.linearLayoutProgress), getActivity());
            progress.start();
            WebView webView = (WebView) view.findViewById(R.id.agreement_web_view);
            webView.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The progress indicator stops when the WebView reports that the page has
                    // finished.
                    progress.stop();
                }
            });
            webView.loadUrl("https://www.app.example/conditions.html");
        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainActivity.isMinorPageOpened = false;
    }

}
