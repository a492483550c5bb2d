package com.brinofen.atc.common;

import com.brinofen.exception.HiAppException;
import com.brinofen.message.HiETF;

/**
 * Stand-in for the host server's argument helpers.
 */
public class HiArgUtils {

	/** The node's value; HiAppException when the node is absent or empty. */
	public static String getStringNotNull(HiETF etf, String name) throws HiAppException {
		String value = etf.getChildValue(name);
		if (value == null || value.length() == 0)
			throw new HiAppException(-1, "220025", name);
		return value;
	}
}
