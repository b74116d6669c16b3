/*
 * Shows one piece of HTML passed in the Intent in a WebView with no window title bar, under the
 * layout's own news title; the back row finishes the screen through BaseActivity's click handler.
 */
package com.music.zyg.ui.training;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.base.BaseActivity;
import com.music.zyg.define.Constants;

/**
 * 功能:显示资讯的HTML内容（Intent里的"extra_info"）
 */
public class WebActivity extends BaseActivity {

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content is set, so this comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);

		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(R.string.web_news_title);
		findViewById(R.id.ll_back).setOnClickListener(this);

		mWebView = (WebView) findViewById(R.id.webview);
		String html = getIntent().getStringExtra(Constants.EXTRA_INFO);
		// With a null base URL the page has no origin of its own, so relative links and images in
		// the HTML have nothing to resolve against.
		mWebView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}
}
