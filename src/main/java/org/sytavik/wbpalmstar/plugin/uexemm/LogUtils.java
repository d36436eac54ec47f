/*
 * Thin wrappers over android.util.Log: the one-argument forms use the fixed tag EMM, and log
 * writes at warning level.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "EMM";

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void log(String msg) {
		Log.w(TAG, msg);
	}
}
