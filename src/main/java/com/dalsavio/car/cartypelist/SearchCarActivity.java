package com.dalsavio.car.cartypelist;

import com.dalsavio.car.activity.BaseActivity;

public class SearchCarActivity extends BaseActivity {
}
