package com.dalsavio.car.activity;


public class Register extends BaseActivity {
}
