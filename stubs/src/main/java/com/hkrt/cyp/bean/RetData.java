package com.hkrt.cyp.bean;

/**
 * Stand-in for the encryption machine client's answer: RetCode 1 is success; RetStr holds the
 * result, or the reason of a failure.
 */
public class RetData {
	private final int retCode;
	private final String retStr;

	public RetData(int retCode, String retStr) {
		this.retCode = retCode;
		this.retStr = retStr;
	}

	public int getRetCode() {
		return retCode;
	}

	public String getRetStr() {
		return retStr;
	}
}
