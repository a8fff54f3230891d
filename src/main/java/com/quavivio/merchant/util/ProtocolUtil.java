package com.quavivio.merchant.util;

public class ProtocolUtil {

	/**
	 * Two upper-case hex digits per byte, no separators: {0x0a, 0xff} gives "0AFF".
	 */
	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
		}
		return sb.toString();
	}

	/**
	 * Packs a number of at most 16 digits into 8 BCD bytes, two digits a byte, first digit in the
	 * high half, padded with leading zeros: "12345" gives 00 00 00 00 00 01 23 45.
	 */
	public static byte[] str2Bcd(String s) {
		String digits = String.format("%16s", s).replace(' ', '0');
		byte[] bcd = new byte[8];
		for (int i = 0; i < bcd.length; i++) {
			bcd[i] = (byte) (Character.digit(digits.charAt(2 * i), 10) << 4 | Character.digit(digits.charAt(2 * i + 1), 10));
		}
		return bcd;
	}

	/**
	 * 4 bytes, high byte first: 0x01020304 gives 01 02 03 04.
	 */
	public static byte[] intTo4Byte(int i) {
		return new byte[] { (byte) (i >> 24), (byte) (i >> 16), (byte) (i >> 8), (byte) i };
	}

	/**
	 * The same 4 bytes, high byte first, as intTo4Byte.
	 */
	public static byte[] intToHexBytes(int i) {
		return intTo4Byte(i);
	}
}
