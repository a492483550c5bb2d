package com.brinofen.util;

/**
 * Stand-in for the host server's BCD conversions: one byte holds two digits.
 */
public class HiConvHelper {

	/** Each byte gives its two digits, high nibble first: 0x01 0x23 gives "0123". */
	public static String bcd2AscStr(byte[] bcd) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bcd.length; i++)
			sb.append(Character.forDigit((bcd[i] >> 4) & 0x0f, 16)).append(Character.forDigit(bcd[i] & 0x0f, 16));
		return sb.toString().toUpperCase();
	}

	/** Two digits to a byte; an odd count is padded with a leading '0'. */
	public static byte[] ascStr2Bcd(String str) {
		if (str.length() % 2 != 0)
			str = "0" + str;
		byte[] bcd = new byte[str.length() / 2];
		for (int i = 0; i < bcd.length; i++)
			bcd[i] = (byte) ((Character.digit(str.charAt(2 * i), 16) << 4) | Character.digit(str.charAt(2 * i + 1), 16));
		return bcd;
	}
}
