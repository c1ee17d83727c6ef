/*
 * Registers the activity with the application, makes a WebView the whole content view and loads
 * the url passed in the MyApplication.BUNDLE_URL extra. Because a plain WebViewClient is set,
 * pages opened from it stay inside the view.
 */
package com.ralnodor.activities;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnodor.application.MyApplication;

/**
 * Shows the web page whose url comes in the extra MyApplication.BUNDLE_URL (a banner's page).
 */
public class WebAty extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MyApplication) getApplication()).addActivity(this);
        WebView webView = new WebView(this);
        // links open inside this screen, not in a browser
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(MyApplication.BUNDLE_URL));
    }
}
