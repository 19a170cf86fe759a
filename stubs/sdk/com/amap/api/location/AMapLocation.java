// Stand-in for the AMap location SDK's fix.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	public AMapLocation(Location l) {
		super(l);
	}

	public String getAddress() {
		return "";
	}

	public AMapException getAMapException() {
		return new AMapException();
	}

	public static class AMapException {
		public int getErrorCode() {
			return 0;
		}
	}
}
