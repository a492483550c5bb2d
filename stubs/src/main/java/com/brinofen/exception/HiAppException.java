package com.brinofen.exception;

/**
 * Stand-in for the host server's application exception, raised with an application return code.
 */
public class HiAppException extends HiException {

	public HiAppException(int appCode, String code, String arg) {
		super(code, arg);
	}
}
