/*
 * Shows Global.WebViewUrl in a WebView. The address is read once in onCreate, so it must be set
 * before this screen starts; ll_back closes the screen.
 */
package com.dalsavio.car.webview;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalsavio.book.R;
import com.dalsavio.car.activity.BaseActivity;
import com.dalsavio.car.utils.Global;

/**
 * @ClassName: WebviewActivity
 * @description: 网页显示, 地址为 Global.WebViewUrl
 */
public class WebviewActivity extends BaseActivity {
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		mWebView = (WebView) findViewById(R.id.webview);
		// 网页里的链接在当前webview里打开
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(Global.WebViewUrl);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// 返回
		case R.id.ll_back:
			finish();
			break;
		}
	}
}
