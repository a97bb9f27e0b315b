/*
 * Loads the page in a WebView with JavaScript on. A plain WebViewClient keeps followed links
 * inside this view instead of handing them to a browser.
 */
package com.rensatro.xjd.ui.activity.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensatro.xjd.R;
import com.rensatro.xjd.base.BaseActivity;

/** Shows extra "title" in the title bar and loads extra "url"; back closes it. */
public class WebViewActivity extends BaseActivity {

    @Override
    protected int setContentView() {
        return R.layout.ac_webview;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void beforeInitView() {
    }

    @Override
    protected void initView() {
        initTitle(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.webview);
        // Pages that rely on scripts would not run without this.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void bindData2View() {
    }
}
