package com.brinofen.util;

/**
 * Stand-in for the host server's installation settings: the work directory is $HOME.
 */
public class HiICSProperty {

	public static String getWorkDir() {
		return System.getenv("HOME");
	}
}
