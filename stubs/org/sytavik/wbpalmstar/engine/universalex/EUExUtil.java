// Stands in for the host engine's resource helper.
package org.sytavik.wbpalmstar.engine.universalex;

import android.content.Context;

import org.sytavik.wbpalmstar.base.ResoureFinder;

public class EUExUtil {
	private static Context s_context;

	/**
	 * The host activity hands its context in when created.
	 */
	public static void init(Context context) {
		s_context = context;
	}

	public static String getString(String name) {
		return ResoureFinder.getInstance().getString(s_context, name);
	}
}
