/*
 * One constant: Chinese text saying the app signature is invalid.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

public class EResources {
	public static final String display_app_sign_error_msg = "应用签名不合法，无法继续使用。";
}
