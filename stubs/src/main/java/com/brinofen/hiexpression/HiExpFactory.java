package com.brinofen.hiexpression;

import com.brinofen.exception.HiException;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlException;

/**
 * Stand-in for the host server's expression factory, handing on to Apache Commons JEXL: the
 * expression names the current message's ETF nodes as variables, e.g. TRSP_CD == 'M1'.
 */
public class HiExpFactory {
	private static final JexlEngine jexl = new JexlBuilder().create();

	public static HiExpression createExp(String expression) throws HiException {
		try {
			return new HiExpression(jexl.createExpression(expression));
		} catch (JexlException e) {
			throw new HiException(e);
		}
	}

	public static HiExpression createIfExp(String condition) throws HiException {
		return createExp(condition);
	}
}
