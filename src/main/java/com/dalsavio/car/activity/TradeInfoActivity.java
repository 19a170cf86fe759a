package com.dalsavio.car.activity;


public class TradeInfoActivity extends BaseActivity {
}
