/*
 * Shows the page named by the outUrl extra in a full-screen X5WebView with JavaScript and DOM
 * storage on. Back steps through the page's history before closing the screen, and the web view is
 * destroyed with the activity.
 */
package com.drarotra.thirdschool.modules.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tencent.smtt.sdk.WebViewClient;
import com.drarotra.thirdschool.utils.X5WebView;

/**
 * 外部网页
 */
public class OutWebActivity extends AppCompatActivity {

    private X5WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebView = new X5WebView(this, null);
        setContentView(mWebView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // 链接在本页面内打开
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(getIntent().getStringExtra("outUrl"));
    }

    @Override
    public void onBackPressed() {
        // The activity closes only once the web view has no earlier page.
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mWebView.destroy();
    }
}
