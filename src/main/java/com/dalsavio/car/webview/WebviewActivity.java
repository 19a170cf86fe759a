package com.dalsavio.car.webview;

import com.dalsavio.car.activity.BaseActivity;

public class WebviewActivity extends BaseActivity {
}
