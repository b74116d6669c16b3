/*
 * Loads the URL passed in the intent into a WebView with JavaScript and DOM storage turned on, and
 * shows the passed title in the layout's title row. The activity closes at once if no URL arrives.
 * A WebViewClient records each started or finished page URL in webUrl and forwards page start,
 * page finish and URL-override decisions to protected hooks that do nothing here, so subclasses
 * change behaviour by overriding those hooks.
 */
package com.music.zyg.ui.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;

public class WebViewActivity extends BaseActivity {
    protected WebView webView;
    protected String webUrl = "http://www.baidu.com";
    protected String mTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        // The intent value replaces the field's default; if the extra is absent, webUrl becomes
        // null and initData finishes the activity.
        webUrl = getIntent().getStringExtra(Constants.EXTRA_INFO);
        mTitle = getIntent().getStringExtra(Constants.EXTRA_SUB_INFO);
        initView();
        initData();
    }

    protected void initView() {
        webView = (WebView) findViewById(R.id.webview);
        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(mTitle);
        // Passing the activity as listener relies on BaseActivity being a View.OnClickListener
        // that handles this row's click.
        findViewById(R.id.ll_back).setOnClickListener(this);
    }

    protected void initData() {
        if (TextUtils.isEmpty(webUrl)) {
            finish();
            return;
        }

        WebSettings settings = webView.getSettings();
        if (settings != null) {
            settings.setDomStorageEnabled(true);
            settings.setJavaScriptEnabled(true);
        }
        // The client is installed before loadUrl so the first page's start and finish already
        // reach the hooks.
        setClient();
        WebChromeClient client = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        };
        webView.setWebChromeClient(client);
        webView.loadUrl(webUrl);
    }

    protected void setClient() {
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // webUrl follows the latest page, including redirects and followed links, so after
                // navigation it no longer holds the intent's URL.
                webUrl = url;
                onPageLoadFinish(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webUrl = url;
                onPageLoadStart(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true tells the WebView the URL was handled and must not be loaded;
                // otherwise the default decision applies.
                if (overrideUrlLoading(url)) {
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        };

        webView.setWebViewClient(client);
    }

    // Subclasses return true to handle the URL themselves.
    protected boolean overrideUrlLoading(String url) {
        return false;
    }

    protected void onPageLoadStart(String url) {
    }

    protected void onPageLoadFinish(String url) {
    }
}
