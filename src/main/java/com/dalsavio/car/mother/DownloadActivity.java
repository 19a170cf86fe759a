package com.dalsavio.car.mother;

import com.dalsavio.car.activity.BaseActivity;

public class DownloadActivity extends BaseActivity {
}
