package com.dalsavio.car.citylist;

import com.dalsavio.car.activity.BaseActivity;

public class CityList extends BaseActivity {
}
