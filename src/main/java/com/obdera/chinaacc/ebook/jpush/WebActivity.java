/*
 * Shows an in-app browser with the Title extra in the header, loading the Url extra with
 * JavaScript on. The back key steps through page history before closing the screen.
 */
package com.obdera.chinaacc.ebook.jpush;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

/**
 * 应用内网页：标题取 Title，地址取 Url
 */
public class WebActivity extends Activity {

	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);
		TextView titleView = (TextView) findViewById(R.id.head_title);
		titleView.setText(getIntent().getStringExtra("Title"));
		ImageView backView = (ImageView) findViewById(R.id.head_left);
		backView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header arrow closes the screen at once, skipping page history.
				finish();
			}
		});
		webView = (WebView) findViewById(R.id.web_webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// 页面内的链接仍在本页打开
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("Url"));
	}

	@Override
	public void onBackPressed() {
		// Goes back within the WebView while history exists; only on the first page does the key
		// reach the activity.
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
