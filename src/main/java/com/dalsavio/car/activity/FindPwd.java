package com.dalsavio.car.activity;


public class FindPwd extends BaseActivity {
}
