/*
 * Builds a bare WebView in code as the whole screen, with JavaScript on and links kept inside it,
 * and loads the intent's "url" extra.
 */
package it.calroro.autocontrollo.Utils;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebViewClient;

/**
 * Shows the page in the extra "url"; push notifications open it.
 */
public class WebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        android.webkit.WebView webView = new android.webkit.WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
