package com.dalsavio.car.activity;


public class Activity_comment extends BaseActivity {
}
