/*
 * Converts between byte arrays and hex text with commons-codec, for turning configured hex into
 * bytes and for logging bytes.
 */
package net.mirevel.ecss.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class TdCommonUtil {

	/**
	 * 十六进制字符串转字节数组，如"1f02"为0x1F 0x02
	 */
	public static byte[] hex2byte(String hex) {
		try {
			// Odd-length or non-hex input is rethrown as an unchecked IllegalArgumentException,
			// e.g. "1f0" fails.
			return Hex.decodeHex(hex.toCharArray());
		} catch (DecoderException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * 字节数组转小写十六进制字符串，用于日志输出
	 */
	public static String getHexStr(byte[] data) {
		return new String(Hex.encodeHex(data));
	}
}
