/*
 * Opens a full-screen WebView on the backend's reCAPTCHA page and hands the solved code back to
 * the calling activity. A progress dialog covers the screen until the page starts loading. The
 * page reports its result through a JavaScript alert, which is turned into a RESULT_OK intent
 * carrying the alert text as the "code" extra. Pressing back returns RESULT_CANCELED with no code.
 */
package lpm.kz.kopilka.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.utilities.Utilities;

public class GCaptchaActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_gcaptcha);

    Toolbar toolbar  = (Toolbar) findViewById(R.id.my_toolbar);
    toolbar.setTitle("Google Recaptcha");
    setSupportActionBar(toolbar);

    // Dismissed by the WebViewClient callbacks below, so the dialog stays up only until the page
    // begins loading.
    Utilities.showProgressDialog(this, "Загрузка Google reCaptcha...");

    WebView webView = (WebView)findViewById(R.id.webView);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.requestFocusFromTouch();
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Utilities.hideProgressDialog(view.getContext());
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        Utilities.hideProgressDialog(view.getContext());
      }
    });
    webView.setWebChromeClient(new WebChromeClient() {

      // The captcha page reports the solved code through a JavaScript alert
      @Override
      public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Intent intent = new Intent();
        intent.putExtra("code", message);
        setResult(Activity.RESULT_OK, intent);
        finish();
        return true;
      }
    });
    webView.loadUrl("https://app-backend.example/m_app/gcaptcha.php");

  }

  @Override
  public void onBackPressed() {
    // The empty intent carries no "code" extra, so callers must check the result code before
    // reading it.
    Intent intent = new Intent();
    setResult(Activity.RESULT_CANCELED, intent);
    finish();
    super.onBackPressed();
  }
}
