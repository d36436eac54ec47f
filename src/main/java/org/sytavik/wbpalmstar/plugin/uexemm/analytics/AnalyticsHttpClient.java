/*
 * Sends report text to the server by HTTP POST. Once setCertificate has built a TLS context from a
 * PKCS12 key store, https connections use that context's socket factory, so the client certificate
 * is offered. The context is static state shared by all posts, and each setCertificate call clears
 * it first.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.sytavik.wbpalmstar.plugin.uexemm.LogUtils;

/**
 * Posts reports, presenting the client certificate over https when the settings ask for it.
 */
public class AnalyticsHttpClient {
	private static final String ASSET = "file:///android_asset/";
	private static SSLContext s_sslContext;

	/**
	 * Loads the PKCS12 key store at path with psw. A failure is logged, and reports then go
	 * without it.
	 */
	public static void setCertificate(boolean isCertificate, String psw,
			String path, Context ctx) {
		// Cleared before anything else, so a disabled or failed load never leaves an earlier key
		// store in use.
		s_sslContext = null;
		if (!isCertificate) {
			return;
		}
		try {
			// Paths under the asset prefix are read from the APK's assets with the prefix
			// stripped; any other path is opened as a file.
			InputStream in = path.startsWith(ASSET) ? ctx.getAssets().open(
					path.substring(ASSET.length())) : new FileInputStream(path);
			KeyStore store = KeyStore.getInstance("PKCS12");
			try {
				store.load(in, psw.toCharArray());
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, psw.toCharArray());
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(kmf.getKeyManagers(), null, null);
			s_sslContext = context;
		} catch (Exception e) {
			LogUtils.log("certificate not loaded: " + e);
		}
	}

	/**
	 * POSTs the text as UTF-8. True when the server answers 200.
	 */
	public static boolean post(String address, String text) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
			if (conn instanceof HttpsURLConnection && s_sslContext != null) {
				((HttpsURLConnection) conn).setSSLSocketFactory(s_sslContext
						.getSocketFactory());
			}
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			OutputStream out = conn.getOutputStream();
			out.write(text.getBytes("UTF-8"));
			out.close();
			// Any other status, including other 2xx codes, counts as a failure, and sendRecords
			// then removes nothing.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			LogUtils.log("report not sent: " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
