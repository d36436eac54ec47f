// Stands in for the host engine's utilities.
package org.sytavik.wbpalmstar.engine;

import android.content.Context;

import org.sytavik.wbpalmstar.base.ResoureFinder;

public class EUtil {
	/**
	 * The app's certificate_password string resource.
	 */
	public static String getCertificatePsw(Context context, String appId) {
		return ResoureFinder.getInstance().getString(context, "certificate_password");
	}
}
