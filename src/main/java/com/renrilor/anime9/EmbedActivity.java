/*
 * Loads the page named by the "episodeLink" extra into the layout's WebView with JavaScript on.
 * The work is done once, in onCreate.
 */
package com.renrilor.anime9;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows an embed server's episode page, the "episodeLink" extra, in a WebView. */
public class EmbedActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_embed);
        WebView webView = (WebView) findViewById(R.id.webView);
        // A WebView has JavaScript off by default, so the loaded page's scripts run only after
        // this.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links the page follows stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("episodeLink"));
    }
}
