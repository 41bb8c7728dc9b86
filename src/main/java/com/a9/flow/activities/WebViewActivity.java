/*
 * Web page screen whose URL comes from an intent extra keyed by a string resource; with none,
 * MenuUtil.goHomeIfExtraIsNull is called and nothing is loaded.
 */
package com.a9.flow.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.a9.flow.R;
import com.a9.flow.util.MenuUtil;

/**
 * Shows the web page whose URL is given under R.string.extraUrl.
 */
public class WebViewActivity extends FlowBaseActivity {

    @Override
    protected void onCreate(Bundle a_savedInstanceState) {
        super.onCreate(a_savedInstanceState);

        setContentView(R.layout.activity_web_view);

        String url = getIntent().getStringExtra(getString(R.string.extraUrl));
        MenuUtil.goHomeIfExtraIsNull(this, url);

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links open in this screen rather than in another browser.
        webView.setWebViewClient(new WebViewClient());
        // loadUrl is reached only with a URL, whatever goHomeIfExtraIsNull did.
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
