package de.belmevan.pulsschlag.gui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import de.belmevan.pulsschlag.R;
import de.belmevan.pulsschlag.gui.components.NavigationBar;

/**
 * Shows the page of the "URL" extra in a WebView under a navigation bar whose back button closes
 * the screen. The device back key first goes back inside the page history.
 */
public class WebViewActivity extends Activity {

    private static final String TAG = WebViewActivity.class.getSimpleName();

    private WebView webView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout container = new RelativeLayout(this);

        NavigationBar navigationBar = new NavigationBar(this);
        navigationBar.showBackButton();
        navigationBar.setBarTitle(R.string.app_name);
        navigationBar.findViewById(R.id.navigation_notification_button).setVisibility(View.GONE);
        navigationBar.setNavigationBarListener(new NavigationBar.NavigationBarListener() {
            @Override
            public void onMenuButton(NavigationBar navigationBar) {
            }

            @Override
            public void onBackButton(NavigationBar navigationBar) {
                finish();
            }

            @Override
            public void onNotificationButton(NavigationBar navigationBar) {
            }
        });
        container.addView(navigationBar);

        webView = new WebView(this);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        lp.addRule(RelativeLayout.BELOW, navigationBar.getId());
        webView.setLayoutParams(lp);
        // Links open inside this view instead of an external browser.
        webView.setWebViewClient(new WebViewClient());
        container.addView(webView);

        setContentView(container);

        webView.loadUrl(getIntent().getStringExtra("URL"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
