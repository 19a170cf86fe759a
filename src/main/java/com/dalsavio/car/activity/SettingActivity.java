package com.dalsavio.car.activity;


public class SettingActivity extends BaseActivity {
}
