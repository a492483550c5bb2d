package com.brinofen.exception;

import com.brinofen.util.HiStringManager;

/**
 * Stand-in for the host server's exception: a message code and its arguments.
 */
public class HiException extends Exception {

	public HiException(String msg) {
		super(msg);
	}

	public HiException(Throwable cause) {
		super(cause);
	}

	public HiException(String code, String... args) {
		super(HiStringManager.getManager().getString(code, (Object[]) args));
	}

	public HiException(String code, String arg, Throwable cause) {
		super(HiStringManager.getManager().getString(code, arg), cause);
	}
}
