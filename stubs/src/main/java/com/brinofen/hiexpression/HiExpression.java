package com.brinofen.hiexpression;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;

import org.apache.commons.jexl3.JexlContext;
import org.apache.commons.jexl3.JexlException;
import org.apache.commons.jexl3.JexlExpression;

/**
 * Stand-in for the host server's compiled expression, evaluated over the current message's ETF body.
 */
public class HiExpression {
	private final JexlExpression exp;

	HiExpression(JexlExpression exp) {
		this.exp = exp;
	}

	public String getValue(HiMessageContext ctx) throws HiException {
		return String.valueOf(evaluate(ctx));
	}

	public boolean isReturnTrue(HiMessageContext ctx) throws HiException {
		return Boolean.TRUE.equals(evaluate(ctx));
	}

	private Object evaluate(HiMessageContext ctx) throws HiException {
		final HiETF etf = ctx.getCurrentMsg().getETFBody();
		try {
			return exp.evaluate(new JexlContext() {
				public Object get(String name) {
					return etf.getChildValue(name);
				}

				public boolean has(String name) {
					return etf.getChildNode(name) != null;
				}

				public void set(String name, Object value) {
					etf.setChildValue(name, String.valueOf(value));
				}
			});
		} catch (JexlException e) {
			throw new HiException(e);
		}
	}
}
