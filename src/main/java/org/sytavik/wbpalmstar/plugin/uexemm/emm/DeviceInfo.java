/*
 * Reads device facts for reports: screen size in pixels, network operator name, Wi-Fi MAC and the
 * build serial, each taken directly from a system service or Build.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class DeviceInfo {
	/**
	 * The display as width*height pixels.
	 */
	public static String getDeviceResolution(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// For example, a 1080 by 1920 display gives 1080*1920; the values follow the current
		// orientation.
		return dm.widthPixels + "*" + dm.heightPixels;
	}

	public static String getMobileOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * The Wi-Fi connection's MAC, null without a connection.
	 */
	@SuppressWarnings("deprecation")
	public static String getMacAddress(Context context) {
		// The Wi-Fi service is fetched from the application context, not the context passed in.
		WifiManager wm = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	@SuppressWarnings("deprecation")
	public static String getSerialNumber() {
		return Build.SERIAL;
	}
}
