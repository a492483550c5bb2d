package com.brinofen.handler;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.parse8583.HiByteArrayInputStream;
import com.brinofen.util.HiConvHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * Stand-in for the host server's ISO 8583 parser. The input starts at the bitmap (64 bits, or 128
 * when its first bit is set); each field present is written to the ETF under the name that the
 * configuration gives it. Configuration: one Field element per field, with attributes no, etf_nam,
 * len_typ (fixed, LLVAR or LLLVAR, the length in BCD), encode_typ (bcd digits, asc text, or bin
 * bytes shown as hex) and length (digits, characters or bytes; the maximum for a variable field).
 */
public class HiParser8583Handler {
	private Map items;

	public void cacheItem(Element cfg) {
		items = new HashMap();
		for (Iterator it = cfg.elementIterator("Field"); it.hasNext();) {
			Element field = (Element) it.next();
			items.put(Integer.valueOf(field.attributeValue("no")), field);
		}
	}

	public void convertToETF(HiByteArrayInputStream in, HiETF etf, Element cfg) throws HiException {
		if (items == null)
			cacheItem(cfg);
		byte[] bitmap = read(in, 8);
		if ((bitmap[0] & 0x80) != 0) {
			byte[] full = new byte[16];
			System.arraycopy(bitmap, 0, full, 0, 8);
			System.arraycopy(read(in, 8), 0, full, 8, 8);
			bitmap = full;
		}
		for (int no = 2; no <= bitmap.length * 8; no++) {
			if ((bitmap[(no - 1) / 8] & (0x80 >>> ((no - 1) % 8))) == 0)
				continue;
			Element field = (Element) items.get(Integer.valueOf(no));
			if (field == null)
				throw new HiException("8583域[" + no + "]未配置");
			etf.setChildValue(field.attributeValue("etf_nam"), readField(in, field));
		}
	}

	private String readField(HiByteArrayInputStream in, Element field) throws HiException {
		String lenTyp = field.attributeValue("len_typ");
		String enc = field.attributeValue("encode_typ");
		int len = Integer.parseInt(field.attributeValue("length"));
		boolean fixed = "fixed".equalsIgnoreCase(lenTyp);
		if (!fixed)
			len = Integer.parseInt(HiConvHelper.bcd2AscStr(read(in, "LLVAR".equalsIgnoreCase(lenTyp) ? 1 : 2)));
		if ("bcd".equalsIgnoreCase(enc)) {
			// an odd count of digits is padded: before the digits when fixed, after them when variable
			String digits = HiConvHelper.bcd2AscStr(read(in, (len + 1) / 2));
			return fixed ? digits.substring(digits.length() - len) : digits.substring(0, len);
		}
		byte[] data = read(in, len);
		if ("bin".equalsIgnoreCase(enc))
			return HiConvHelper.bcd2AscStr(data);
		try {
			return new String(data, "GBK");
		} catch (UnsupportedEncodingException e) {
			throw new HiException(e);
		}
	}

	private static byte[] read(HiByteArrayInputStream in, int len) throws HiException {
		byte[] data = new byte[len];
		if (len > 0 && in.read(data, 0, len) != len)
			throw new HiException("8583报文长度错误");
		return data;
	}
}
