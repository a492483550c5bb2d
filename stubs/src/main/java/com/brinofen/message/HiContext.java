package com.brinofen.message;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host server's context: named properties, one root context for the process and
 * the context current on each thread.
 */
public class HiContext {
	private static final HiContext root = new HiContext();
	private static final ThreadLocal current = new ThreadLocal();
	private final Map properties = Collections.synchronizedMap(new HashMap());

	public static HiContext getRootContext() {
		return root;
	}

	public static void setCurrentContext(HiContext ctx) {
		current.set(ctx);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		properties.put(name, value);
	}
}
