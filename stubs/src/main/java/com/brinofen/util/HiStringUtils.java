package com.brinofen.util;

/**
 * Stand-in for the host server's string helpers.
 */
public class HiStringUtils {

	public static String format(String pattern, Object... args) {
		return String.format(pattern, args);
	}
}
