package com.dalsavio.car.activity;


public class ImageViewActivity extends BaseActivity {
}
