/*
 * Creates a WebView in code rather than from a layout, makes it the whole content view, and loads
 * the page named by the intent's "URL" string extra.
 */
package de.belmevan.pulsschlag.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of the "URL" extra in a WebView; the device back key closes it.
 */
public class WebViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("URL"));
    }
}
