/*
 * Opens the device's map app at WashCar.lat and WashCar.lon through a geo: URI and finishes at
 * once, so Back returns to the screen that started it.
 */
package com.dalsavio.car.wash;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalsavio.car.activity.BaseActivity;

/**
 * 商家位置：把 WashCar.lat / WashCar.lon 交给设备的地图应用（geo: 意图）。
 */
public class MapActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + WashCar.lat + "," + WashCar.lon
				+ "?q=" + WashCar.lat + "," + WashCar.lon));
		startActivity(intent);
		finish();
	}
}
