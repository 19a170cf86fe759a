// Stand-in for the AMap location SDK's location manager: the fix comes from Android's
// LocationManager ("lbs" = network positioning, plus GPS when enabled), its address from
// android.location.Geocoder; each fix reaches the listener on the main thread as an AMapLocation,
// until removeUpdates takes the listener off.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Locale;

public class LocationManagerProxy {
	/** The SDK's codes: positioning failed (no provider or no permission), address service failed. */
	private static final int ERROR_LOCATION = 12;
	private static final int ERROR_CONNECTION = 4;

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private boolean gps = true;
	/** The Android listener registered for each AMap listener. */
	private final Map<AMapLocationListener, LocationListener> requests = new HashMap<>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext();
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	public void setGpsEnable(boolean enable) {
		gps = enable;
	}

	/**
	 * minTime goes to Android unchanged, whereas the AMap SDK reads -1 as a single fix; nothing
	 * here treats -1 specially.
	 */
	public void requestLocationData(String provider, long minTime, float minDistance, final AMapLocationListener listener) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		LocationListener fixes = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				resolve(location, listener);
			}
		};
		requests.put(listener, fixes);
		String[] providers = !"lbs".equals(provider) ? new String[] {provider}
				: gps ? new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}
				: new String[] {LocationManager.NETWORK_PROVIDER};
		for (String p : providers) {
			try {
				manager.requestLocationUpdates(p, minTime, minDistance, fixes, Looper.getMainLooper());
			} catch (SecurityException | IllegalArgumentException e) {
				listener.onLocationChanged(new AMapLocation(new Location(p), "", ERROR_LOCATION));
			}
		}
	}

	public void removeUpdates(AMapLocationListener listener) {
		LocationListener fixes = requests.remove(listener);
		if (fixes != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(fixes);
		}
	}

	/** Looks the address of the fix up off the main thread, then hands the fix to the listener. */
	private void resolve(final Location fix, final AMapLocationListener listener) {
		new Thread() {
			public void run() {
				String address = "";
				int code = 0;
				try {
					List<Address> found = new Geocoder(context, Locale.CHINA)
							.getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
					if (found != null && !found.isEmpty()) {
						address = text(found.get(0));
					}
				} catch (IOException | IllegalArgumentException e) {
					code = ERROR_CONNECTION;
				}
				final AMapLocation result = new AMapLocation(fix, address, code);
				main.post(new Runnable() {
					public void run() {
						if (requests.containsKey(listener)) {
							listener.onLocationChanged(result);
						}
					}
				});
			}
		}.start();
	}

	/** The address lines joined, or its parts when the geocoder gives no lines. */
	private static String text(Address a) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
			s.append(a.getAddressLine(i));
		}
		if (s.length() == 0) {
			for (String part : new String[] {a.getAdminArea(), a.getSubAdminArea(), a.getLocality(),
					a.getSubLocality(), a.getThoroughfare()}) {
				if (part != null) {
					s.append(part);
				}
			}
		}
		return s.toString();
	}
}
