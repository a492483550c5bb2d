/*
 * Checks TdParse8583 and TdPack8583 against each other, both using the field layout parsed from
 * $HOME/conf/P8583_CFG.XML. Parsing fills an ETF with one node per field. Packing reads those
 * nodes back and leaves the bytes in the PlainText head item. The first test requires a
 * parse-then-pack round trip to reproduce the input exactly. The other two require a HiException
 * for a missing required field and for a message cut short.
 */
package net.mirevel.ecss.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import java.util.Arrays;

import net.mirevel.ecss.util.TdCommonUtil;

import org.dom4j.Element;
import org.junit.Test;

public class TdParse8583Test {
	static final String GENMAC = "08202020008000c0001191000000016100323032363230303133303131313031353831323030313100063031303030300000000000000ddd";

	private static Element cfg() throws HiException {
		return TdParse8583.get8583CFG(System.getenv("HOME") + "/conf/P8583_CFG.XML");
	}

	/**
	 * skip is the count of leading bytes dropped before parsing: 7 for DATA8583 and 2 for GENMAC.
	 */
	private static HiETF parse(String hex, int skip) throws HiException {
		HiETF etf = HiETFFactory.createXmlETF();
		byte[] data = TdCommonUtil.hex2byte(hex);
		TdParse8583.parse8583(cfg(), Arrays.copyOfRange(data, skip, data.length), etf);
		return etf;
	}

	/**
	 * must and opt are '|'-separated field numbers. The packer takes its config from the context
	 * property 8583_CFG_NODE and its ETF from the message body. The calls run in this order:
	 * setters, then loadAfter, then doProcess, and the bytes are read from PlainText afterwards.
	 */
	private static String pack(HiETF etf, String type, String must, String opt) throws HiException {
		HiMessageContext ctx = new HiMessageContext();
		ctx.setProperty("8583_CFG_NODE", cfg());
		HiMessage msg = new HiMessage();
		msg.setHeadItem("PlainText", new HiByteBuffer(8));
		msg.setBody(etf);
		ctx.setCurrentMsg(msg);
		TdPack8583 pack = new TdPack8583();
		pack.setType_code(type);
		pack.setMust_fields(must);
		pack.setOpt_fields(opt);
		pack.setBitmap_len(null);
		pack.loadAfter();
		pack.doProcess(ctx);
		return TdCommonUtil.getHexStr(((HiByteBuffer) msg.getObjectHeadItem("PlainText")).getBytes());
	}

	@Test
	public void parsesAndPacksTheSameBytes() throws HiException {
		HiETF etf = parse(TdPrePosTlvCCATest.DATA8583, 7);
		String[][] expected = { { "PROCOD", "680000" }, { "CTXNAT", "000000000058" }, { "CSEQNO", "000196" },
				{ "CTXNDT", "0917" }, { "TERMID", "20007005" }, { "MERCID", "301110153110001" }, { "CCYCOD", "156" },
				{ "RSVDAT", "010000" }, { "SWTDAT", "000001000196" }, { "INMOD", "000" } };
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i][0], expected[i][1], etf.getChildValue(expected[i][0]));
		// The expected output is DATA8583 after its first 5 bytes. It therefore keeps 2 bytes that
		// the 7-byte skip removed before parsing.
		assertEquals(TdPrePosTlvCCATest.DATA8583.substring(10),
				pack(etf, "0200", "3|4|11|12|13|22|25|41|42|49|60|62", "64|2"));

		HiETF genmac = parse(GENMAC, 2);
		assertEquals("20262001", genmac.getChildValue("TERMID"));
		assertEquals("301110158120011", genmac.getChildValue("MERCID"));
		// Here the packed output equals the whole constant, although parsing skipped its first 2
		// bytes.
		assertEquals(GENMAC, pack(genmac, "0820", "3|11|25|41|42|60|64", null));
	}

	@Test
	public void missingMustFieldIsRefused() throws HiException {
		// Field 2 is a must field with no node in the ETF. The error names SRCACT, the node that
		// field is read from.
		HiETF etf = HiETFFactory.createETF("<ROOT><PROCOD>000000</PROCOD></ROOT>");
		try {
			pack(etf, "0820", "2|3", "64");
			fail();
		} catch (HiException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("SRCACT"));
		}
	}

	@Test
	public void truncatedDataIsRefused() throws HiException {
		try {
			// 100 hex digits make 50 bytes, 43 after the skip. That is too short for the fields
			// the message declares, so parse reports a length error instead of reading on.
			parse(TdPrePosTlvCCATest.DATA8583.substring(0, 100), 7);
			fail();
		} catch (HiException e) {
			assertEquals("8583报文长度错误", e.getMessage());
		}
	}
}
