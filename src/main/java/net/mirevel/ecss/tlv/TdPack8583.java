/*
 * Builds an 8583 message out of ETF fields. loadAfter turns the configured field-number lists into
 * a map sorted by number, and doProcess walks that map in ascending order. For each field whose
 * value is present, doProcess packs it according to its Field element and sets its bitmap bit. The
 * result is message type, bitmap and field data, appended to the PlainText head item, which must
 * already hold a HiByteBuffer.
 */
package net.mirevel.ecss.tlv;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 8583组包：按上下文属性8583_CFG_NODE中的配置，将当前消息ETF中的域打包为
 * 消息类型(BCD)+位图+各域，结果追加到消息头PlainText中
 */
public class TdPack8583 {

	private String type_code;
	private String must_fields;
	private String opt_fields;
	private String bitmap_len;
	private Map fields; // 域号 -> 是否必须域，按域号排序

	public void setType_code(String type_code) {
		this.type_code = type_code;
	}

	public void setMust_fields(String must_fields) {
		this.must_fields = must_fields;
	}

	public void setOpt_fields(String opt_fields) {
		this.opt_fields = opt_fields;
	}

	public void setBitmap_len(String bitmap_len) {
		this.bitmap_len = bitmap_len;
	}

	/**
	 * 属性设置完成后解析域列表，可选域为空时不处理
	 */
	public void loadAfter() {
		// Optional fields are added first, so a number listed in both lists ends up marked as
		// required. loadAfter must run before doProcess, which iterates this map.
		fields = new TreeMap();
		addFields(opt_fields, Boolean.FALSE);
		addFields(must_fields, Boolean.TRUE);
	}

	private void addFields(String list, Boolean must) {
		if (StringUtils.isBlank(list))
			return;
		// Field numbers are separated by "|"; each piece is trimmed and must parse as an integer,
		// e.g. "2| 3 |11" gives 2, 3 and 11.
		String[] nos = list.split("\\|");
		for (int i = 0; i < nos.length; i++)
			fields.put(Integer.valueOf(nos[i].trim()), must);
	}

	public void doProcess(HiMessageContext ctx) throws HiException {
		Element cfg = (Element) ctx.getProperty("8583_CFG_NODE");
		HiMessage msg = ctx.getCurrentMsg();
		HiETF etf = msg.getETFBody();
		// Sixteen bytes only when bitmap_len is exactly "128"; any other value gives an 8-byte
		// bitmap, which covers field numbers 1 to 64.
		byte[] bitmap = new byte["128".equals(bitmap_len) ? 16 : 8];
		// For a 16-byte bitmap, the top bit of the first byte marks that the second half of the
		// bitmap is present.
		if (bitmap.length == 16)
			bitmap[0] |= 0x80;
		HiByteBuffer data = new HiByteBuffer(64);
		for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			int no = ((Integer) entry.getKey()).intValue();
			// Every listed field number needs a Field element with a matching no attribute;
			// otherwise the whole packing fails.
			Element field = (Element) cfg.selectSingleNode("Field[@no='" + no + "']");
			if (field == null)
				throw new HiException("8583域[" + no + "]未配置");
			String value = etf.getChildValue(field.attributeValue("etf_nam"));
			// A missing ETF value is an error only for a required field; an optional one is
			// skipped and its bit stays clear.
			if (value == null) {
				if (((Boolean) entry.getValue()).booleanValue())
					throw new HiException("8583必须域[" + no + "]节点[" + field.attributeValue("etf_nam") + "]不存在");
				continue;
			}
			data.append(packField(field, value));
			// Field no lands in byte (no-1)/8, at bit (no-1)%8 counted from the top, e.g. field 11
			// sets 0x20 in byte 1.
			bitmap[(no - 1) / 8] |= 0x80 >>> ((no - 1) % 8);
		}
		HiByteBuffer plain = (HiByteBuffer) msg.getObjectHeadItem("PlainText");
		// The type code is BCD-encoded ahead of the bitmap and the concatenated fields.
		plain.append(HiConvHelper.ascStr2Bcd(type_code));
		plain.append(bitmap);
		plain.append(data.getBytes());
	}

	/**
	 * 按域配置打包：定长域补齐或截取到配置长度，变长域前加BCD长度
	 */
	private byte[] packField(Element field, String value) throws HiException {
		String lenTyp = field.attributeValue("len_typ");
		String enc = field.attributeValue("encode_typ");
		int len = Integer.parseInt(field.attributeValue("length"));
		boolean fixed = "fixed".equalsIgnoreCase(lenTyp);
		byte[] data;
		int count;
		if ("bcd".equalsIgnoreCase(enc)) {
			// 定长域左补0，变长域奇数位右补0
			if (fixed)
				value = StringUtils.right(StringUtils.leftPad(value, len, '0'), len);
			// For BCD the fixed value keeps the rightmost len digits after left zero padding, e.g.
			// "123" with length 6 becomes "000123" and "1234567" becomes "234567". The length
			// prefix counts digits, not bytes.
			count = value.length();
			// An odd digit count gets a trailing 0 so the whole string converts, e.g. variable
			// "123" is converted as "1230" while its count stays 3.
			data = HiConvHelper.ascStr2Bcd(fixed || count % 2 == 0 ? value : value + "0");
		} else if ("bin".equalsIgnoreCase(enc)) {
			if (fixed)
				value = StringUtils.left(StringUtils.rightPad(value, len * 2, '0'), len * 2);
			data = HiConvHelper.ascStr2Bcd(value.length() % 2 == 0 ? value : value + "0");
			// Here the prefix counts the converted bytes, not hex characters.
			count = data.length;
		} else {
			try {
				// Text fields are GBK bytes, and a fixed length is in bytes, so truncation can
				// split a multibyte character.
				data = value.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				throw new HiException(e);
			}
			if (fixed) {
				// 定长域右补空格或截取
				int n = data.length;
				// copyOf truncates long data and zero-fills short data; the fill below turns the
				// added zeros into spaces.
				data = Arrays.copyOf(data, len);
				if (n < len)
					Arrays.fill(data, n, len, (byte) ' ');
			}
			count = data.length;
		}
		if (fixed)
			return data;
		// LLVAR gets a 2-digit length and any other variable type 4 digits, e.g. count 7 gives
		// "07" or "0007", BCD-encoded ahead of the data.
		String slen = StringUtils.leftPad(String.valueOf(count), "LLVAR".equalsIgnoreCase(lenTyp) ? 2 : 4, '0');
		HiByteBuffer buf = new HiByteBuffer(HiConvHelper.ascStr2Bcd(slen));
		buf.append(data);
		return buf.getBytes();
	}
}
