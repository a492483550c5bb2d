package com.brinofen.util;

import java.util.Locale;

/**
 * Stand-in for the host server's message catalogue: no catalogue is shipped, so a message is its
 * key followed by its arguments.
 */
public class HiStringManager {
	private static final HiStringManager manager = new HiStringManager();

	public static HiStringManager getManager() {
		return manager;
	}

	public static HiStringManager getManager(String pkg, Locale locale) {
		return manager;
	}

	public String getString(String key, Object... args) {
		StringBuilder sb = new StringBuilder(key);
		for (int i = 0; i < args.length; i++)
			sb.append(i == 0 ? ": " : ", ").append(args[i]);
		return sb.toString();
	}
}
