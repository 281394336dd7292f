/*
 * Returns the newest cached location among the enabled providers without requesting updates, so no
 * call waits for a new fix.
 */
package cn.dornevan.client.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**  
 * @Title: GeoUtil.java
 * @Package cn.dornevan.client.util
 * @Description: 取得设备的位置（各定位方式最近一次得到的位置中最新的一个）
 */
public class GeoUtil {

	private static final String TAG = "GeoUtil";

	private LocationManager locationManager;

	public GeoUtil(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * 启动时取位置（UI线程）
	 * @return 没有位置时返回null
	 */
	public Location getCurrentLocation() {
		return getLocation();
	}

	/**
	 * 取位置，只读最近一次的位置，可在没有Looper的线程中调用
	 * @return 没有位置时返回null
	 */
	public Location getLocation() {
		Location location = null;
		try {
			// getProviders(true) lists only enabled providers; providers with no fix are skipped,
			// and the fix with the largest timestamp wins.
			for (String provider : locationManager.getProviders(true)) {
				Location last = locationManager.getLastKnownLocation(provider);
				if (last != null && (location == null || last.getTime() > location.getTime())) {
					location = last;
				}
			}
		} catch (Exception e) {
			// A failure, such as a SecurityException when location permission is missing, is
			// logged, and whatever was found before it is returned, possibly null.
			Log.e(TAG, "getLocation", e);
		}
		return location;
	}
}
