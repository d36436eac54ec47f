// Stands in for the host engine's resource finder.
package org.sytavik.wbpalmstar.base;

import android.content.Context;

public class ResoureFinder {
	private static ResoureFinder sInstance;

	public static ResoureFinder getInstance() {
		if (sInstance == null) {
			sInstance = new ResoureFinder();
		}
		return sInstance;
	}

	/**
	 * The app's string resource of that name, null where there is none.
	 */
	public String getString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string",
				context.getPackageName());
		return id == 0 ? null : context.getString(id);
	}
}
