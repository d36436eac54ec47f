/*
 * Two string helpers for reports: joining a map's entries, and building the report URL from the
 * report_address resource plus the app id.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.util.Map;

import org.sytavik.wbpalmstar.base.ResoureFinder;

public class AnalyticsUtility {
	/**
	 * key:value pairs joined by ",", "" for null or empty.
	 */
	@SuppressWarnings("rawtypes")
	public static String getMapToString(Map map) {
		StringBuilder sb = new StringBuilder();
		if (map != null) {
			for (Object o : map.entrySet()) {
				Map.Entry entry = (Map.Entry) o;
				if (sb.length() > 0) {
					sb.append(",");
				}
				// Order follows the map's iteration order; for example {item=book} gives
				// item:book, and two entries give a:1,b:2.
				sb.append(entry.getKey()).append(":").append(entry.getValue());
			}
		}
		return sb.toString();
	}

	/**
	 * The report_address setting, "/", appId.
	 */
	public static String getReportAddress(Context context, String appId) {
		return ResoureFinder.getInstance().getString(context, "report_address")
				+ "/" + appId;
	}
}
