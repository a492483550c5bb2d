package com.brinofen.hilog4j;

/**
 * Stand-in for the host server's logger: every line goes to standard error with the logger's name.
 */
public class Logger {
	private final String name;

	private Logger(String name) {
		this.name = name;
	}

	public static Logger getLogger(String name) {
		return new Logger(name);
	}

	public boolean isInfoEnabled() {
		return true;
	}

	public boolean isDebugEnabled() {
		return true;
	}

	public void info(Object o) {
		write("INFO", o);
	}

	public void debug(Object o) {
		write("DEBUG", o);
	}

	public void error(Object o) {
		write("ERROR", o);
	}

	private void write(String level, Object o) {
		System.err.println("[" + name + "] " + level + " " + o);
		if (o instanceof Throwable)
			((Throwable) o).printStackTrace();
	}
}
