package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

public class HexConverter {
	/**
	 * Two hex digits a byte, either case.
	 */
	public static byte[] HexStringToBinary(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
