package com.dalsavio.car.wash;

import com.dalsavio.car.activity.BaseActivity;

public class MapActivity extends BaseActivity {
}
