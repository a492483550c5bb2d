package com.brinofen.register;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host server's transaction register: each transaction code's log switch (text,
 * "0" until set) and monitor switch (off until set), in memory.
 */
public class HiRegisterService {
	private static final Map logSwitch = new ConcurrentHashMap();
	private static final Map monSwitch = new ConcurrentHashMap();

	public static String getLogSwitch(String txncd) {
		String value = (String) logSwitch.get(txncd);
		return value == null ? "0" : value;
	}

	public static void setLogSwitch(String txncd, String value) {
		logSwitch.put(txncd, value);
	}

	public static boolean getMonSwitch(String txncd) {
		return Boolean.TRUE.equals(monSwitch.get(txncd));
	}

	public static void setMonSwitch(String txncd, boolean on) {
		monSwitch.put(txncd, Boolean.valueOf(on));
	}
}
