package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

import java.nio.charset.StandardCharsets;

public class PEncryption {
	/**
	 * RC4 over the first len bytes, keyed by the key's UTF-8 bytes. The same call encrypts.
	 */
	public static byte[] os_decrypt(byte[] data, int len, String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		int[] s = new int[256];
		for (int i = 0; i < 256; i++) {
			s[i] = i;
		}
		for (int i = 0, j = 0; i < 256; i++) {
			j = (j + s[i] + (k[i % k.length] & 0xff)) & 0xff;
			swap(s, i, j);
		}
		byte[] out = new byte[len];
		for (int n = 0, i = 0, j = 0; n < len; n++) {
			i = (i + 1) & 0xff;
			j = (j + s[i]) & 0xff;
			swap(s, i, j);
			out[n] = (byte) (data[n] ^ s[(s[i] + s[j]) & 0xff]);
		}
		return out;
	}

	private static void swap(int[] s, int i, int j) {
		int t = s[i];
		s[i] = s[j];
		s[j] = t;
	}
}
