package com.dalsavio.car.setting;

import com.dalsavio.car.activity.BaseActivity;

public class SelectImgActivity extends BaseActivity {
}
