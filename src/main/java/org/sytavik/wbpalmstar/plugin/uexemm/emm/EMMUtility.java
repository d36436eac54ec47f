/*
 * Builds identifying strings for reports: the app name with its version, an MD5 of app id and key,
 * a device token kept in shared preferences, and the manufacturer.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.UUID;

public class EMMUtility {
	/**
	 * The app's label (defaultName where it has none), ";", ver.
	 */
	public static String getAppNameVer(Context context, String defaultName,
			String ver) {
		ApplicationInfo info = context.getApplicationInfo();
		// A label resource wins over the non-localized label. An empty label falls back to
		// defaultName, so default app with ver 1.0 gives app;1.0.
		CharSequence label = info.labelRes != 0 ? context
				.getText(info.labelRes) : info.nonLocalizedLabel;
		return (TextUtils.isEmpty(label) ? defaultName : label) + ";" + ver;
	}

	/**
	 * Lower-case hex MD5 of appId:appKey.
	 */
	public static String getAppIdAppKeyMD5(String appId, String appKey) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(
					(appId + ":" + appKey).getBytes("UTF-8"));
			// %032x keeps the leading zeros that BigInteger drops, so the result is always 32
			// digits.
			return String.format("%032x", new BigInteger(1, md5));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A random id, made once and kept in the given preferences.
	 */
	public static synchronized String getDeviceToken(Context context, String prefsName) {
		SharedPreferences preferences = context.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);
		String token = preferences.getString("deviceToken", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			// Synchronized, with a blocking commit, so two calls here can't store different
			// tokens.
			preferences.edit().putString("deviceToken", token).commit();
		}
		return token;
	}

	public static String getManufacturerName() {
		return Build.MANUFACTURER;
	}
}
