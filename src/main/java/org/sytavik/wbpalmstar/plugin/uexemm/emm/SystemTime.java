/*
 * Formats the current time in the default time zone, using US locale digits.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.emm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SystemTime {
	/**
	 * Now, as yyyy-MM-dd HH:mm:ss.
	 */
	public static String getNowTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date());
	}
}
