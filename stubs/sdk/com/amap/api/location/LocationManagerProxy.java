// Stand-in for the AMap location SDK's location manager.
package com.amap.api.location;

import android.content.Context;

public class LocationManagerProxy {
	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void setGpsEnable(boolean enable) {
	}

	public void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
	}
}
