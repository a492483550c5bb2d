package com.brinofen.hilib;

import java.util.HashMap;

/**
 * Stand-in for the host server's ATL function arguments: names to text values.
 */
public class HiATLParam {
	private final HashMap params = new HashMap();

	public String get(String name) {
		return (String) params.get(name);
	}

	public boolean contains(String name) {
		return params.containsKey(name);
	}

	public void put(String name, String value) {
		params.put(name, value);
	}
}
