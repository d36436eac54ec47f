package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
	/**
	 * The active network's type name (WIFI, MOBILE), or "none" when nothing is connected.
	 */
	@SuppressWarnings("deprecation")
	public static String getNetName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return "none";
		}
		return info.getTypeName();
	}
}
