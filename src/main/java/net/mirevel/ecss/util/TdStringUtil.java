/*
 * Byte-based substring and padding helpers, where every length counts bytes in the platform
 * default charset rather than characters.
 */
package net.mirevel.ecss.util;

import org.apache.commons.lang.StringUtils;

public class TdStringUtil {
	
	
	/**
	 * 截取str中的字符串，按字节数
	 *  
	 * @param str
	 * @param startx
	 * @param length
	 * @return
	 */
	public static String subbyte(String str ,int startx ,int length){
		byte[] src = str.getBytes();
		byte[] retbuf = new byte[length];
		System.arraycopy(src, startx, retbuf, 0, length);
		src = null;
		return new String(retbuf);
	}
	
	/**
	 * 左侧填充fill，使字节长度为length
	 * 
	 * @param str
	 * @param length
	 * @return
	 */
	public static String leftPad(String str, int length, char fill) {
		
		// Pads by length minus the byte count, so "ab" with 5 and '0' gives "000ab"; a string
		// already that long or longer gets an empty fill and is returned as it is.
		return fillStr(length - str.getBytes().length, fill) + str;
	}
	
	public static String rightPad(String str, int length, char fill) {
		
		return str + fillStr(length-str.getBytes().length, fill);
	}
	
	public static String fillStr(int length, char fill) {
		return StringUtils.leftPad("", length, fill);
	}
	
}
