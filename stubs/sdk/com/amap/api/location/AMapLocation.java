// Stand-in for the AMap location SDK's fix: a position with the address found for it and the
// SDK's error code (0 = a fix).
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
	private final String address;
	private final int errorCode;

	public AMapLocation(Location l, String address, int errorCode) {
		super(l);
		this.address = address;
		this.errorCode = errorCode;
	}

	/** The address of the fix, "" when none was found. */
	public String getAddress() {
		return address;
	}

	public AMapException getAMapException() {
		return new AMapException(errorCode);
	}

	public static class AMapException {
		private final int code;

		AMapException(int code) {
			this.code = code;
		}

		public int getErrorCode() {
			return code;
		}
	}
}
