package com.dalsavio.car.setting;

import com.dalsavio.car.webview.WebviewActivity;

/**
 * @ClassName: ActivityWebView
 * @description: 商家详情网页, 与 WebviewActivity 相同
 */
public class ActivityWebView extends WebviewActivity {
}
