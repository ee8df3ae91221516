/*
 * Fills the promotion screen from its launch intent: title and price text, an optional banner
 * image, and a WebView loading the "url" extra.
 */
package it.calroro.autocontrollo.Promo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.calroro.autocontrollo.R;

/**
 * One promotion: the extras "title", "price" and "banner" from PromoListAdapter, and the page at
 * "url".
 */
public class PromoDetailActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promo_detail);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.title)).setText(intent.getStringExtra("title"));
        ((TextView) findViewById(R.id.prezzo)).setText(intent.getStringExtra("price") + " \u20ac");
        String banner = intent.getStringExtra("banner");
        // An empty or absent banner leaves the image view as laid out; otherwise Picasso shows the
        // placeholder until the download ends.
        if (banner != null && !banner.equals(""))
            Picasso.get().load(banner).placeholder(R.drawable.placeholder).into((ImageView) findViewById(R.id.banner));
        WebView webView = (WebView) findViewById(R.id.webV);
        // With a WebViewClient set, links open inside this view instead of in an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(intent.getStringExtra("url"));
    }
}
