package com.dalsavio.car.setting;

import com.dalsavio.car.activity.BaseActivity;

public class ActivityWebView extends BaseActivity {
}
