/*
 * Identifies the running app by hashing its first signing certificate.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.math.BigInteger;
import java.security.MessageDigest;

public class SignatureUtils {
	/**
	 * Lower-case hex SHA-1 of the app's first signing certificate, null where there is none.
	 */
	@SuppressWarnings("deprecation")
	public static String getCurrentAppIdentifier(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (info.signatures == null || info.signatures.length == 0) {
				return null;
			}
			byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(
					info.signatures[0].toByteArray());
			// %040x pads to 40 hex digits, so a digest that starts with zero bytes keeps its full
			// length.
			return String.format("%040x", new BigInteger(1, sha1));
		} catch (Exception e) {
			// Any failure, in the package lookup or the digest, is returned as null rather than
			// thrown.
			return null;
		}
	}
}
