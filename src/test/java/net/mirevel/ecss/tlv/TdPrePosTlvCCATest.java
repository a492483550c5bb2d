/*
 * Tests TdPrePosTlvCCA, driven by the TLV config that serverInit loads. On the request side it
 * splits a POS frame into head items and ETF nodes, and also parses a trailing raw 8583 message
 * into its own fields. On the reply side it packs ETF nodes into a new frame body chosen by STC.
 * Expected replies are STX, a BCD body length, the body, then 03 and a 00 byte. Each test builds a
 * fresh instance in init, and a test may point it at another config and call serverInit again.
 */
package net.mirevel.ecss.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

import java.io.File;
import java.nio.file.Files;

import net.mirevel.ecss.util.TdCommonUtil;

import org.junit.Before;
import org.junit.Test;

public class TdPrePosTlvCCATest {
	/**
	 * An 8583 message with its leading bytes, also used by TdParse8583Test. unpacksRequestFrame
	 * expects TERMID 20007005 from it, and F64 equal to its last 8 bytes in upper-case hex.
	 */
	static final String DATA8583 = "600073000002003038048000c0801568000000000000005800019614385909170000003230303037303035333031313130313533313130303031313536000630313030303000123030303030313030303139361121f4ef67630610";

	private TdPrePosTlvCCA cca;

	@Before
	public void init() throws HiException {
		cca = new TdPrePosTlvCCA();
		cca.setTAGCFG("conf/TLV_CFG.XML");
		// Loads the config named by setTAGCFG. Without this step, processRequest and
		// processResponse have no transaction table.
		cca.serverInit(null);
	}

	/** 33 header bytes, STX, BCD length, body (8583 tag last), ETX, LRC */
	static byte[] requestFrame() {
		String body = TdCommonUtil.getHexStr("R02138001380000110123456789002".getBytes()) + "0091" + DATA8583;
		// 66 '1' digits form the 33-byte header, which comes back whole as MACHEADER. 0123 is the
		// BCD body length, 03 is ETX and 5a is the LRC byte.
		return TdCommonUtil.hex2byte(new String(new char[66]).replace('\0', '1') + "02" + "0123" + body + "035a");
	}

	/**
	 * STC picks the transaction whose Response items are packed. POSSTX and POSETX are the framing
	 * bytes. After processResponse the body is a HiByteBuffer holding the packed frame.
	 */
	private HiMessage reply(String stc, HiETF etf) throws HiException {
		HiMessage msg = new HiMessage();
		msg.setHeadItem("STC", stc);
		msg.setHeadItem("POSSTX", "02");
		msg.setHeadItem("POSETX", "03");
		msg.setBody(etf);
		cca.processResponse(msg);
		return msg;
	}

	@Test
	public void unpacksRequestFrame() throws HiException {
		HiMessage msg = new HiMessage();
		msg.setBody(new HiByteBuffer(requestFrame()));
		// Replaces the HiByteBuffer body with an ETF and sets the frame parts as head items.
		cca.processRequest(msg);
		HiETF etf = msg.getETFBody();
		assertEquals("R02", etf.getChildValue("TXNTYP"));
		assertEquals("13800138000", etf.getChildValue("PHONENO"));
		assertEquals("1234567890", etf.getChildValue("PAYNO"));
		assertEquals(DATA8583, etf.getChildValue("DATA8583"));
		assertEquals("20007005", etf.getChildValue("TERMID"));
		assertEquals("1121F4EF67630610", etf.getChildValue("F64"));
		assertEquals(new String(new char[66]).replace('\0', '1'), msg.getHeadItem("MACHEADER"));
		assertEquals("02", msg.getHeadItem("POSSTX"));
		// POSLEN is "123" from the BCD bytes 01 23, so the leading zero is not kept.
		assertEquals("123", msg.getHeadItem("POSLEN"));
		assertEquals("03", msg.getHeadItem("POSETX"));
		assertEquals("5a", msg.getHeadItem("POSLRC"));
		assertEquals("R02", msg.getHeadItem("STC"));
		// STC echoes TXNTYP. SDT is the config's server attribute, PRESVR.
		assertEquals("PRESVR", msg.getHeadItem("SDT"));
	}

	@Test
	public void tooShortFrameIsRefused() {
		HiMessage msg = new HiMessage();
		byte[] frame = requestFrame();
		// Cutting off ETX and LRC leaves fewer bytes than the length field and framing need, so
		// the unpacker refuses the frame.
		msg.setBody(new HiByteBuffer(java.util.Arrays.copyOf(frame, frame.length - 2)));
		try {
			cca.processRequest(msg);
			fail();
		} catch (HiException e) {
			assertEquals("报文长度错误", e.getMessage());
		}
	}

	@Test
	public void packsR02ReplyWithDefaultsAlignmentAndRaw8583() throws HiException {
		HiMessage msg = reply("R02", HiETFFactory.createETF("<ROOT><TXNTYP>R02</TXNTYP><RSP_CD>000000</RSP_CD><TXNAMT>000000000058</TXNAMT>"
				+ "<SREFNO>083090002947</SREFNO><DATA8583>" + DATA8583 + "</DATA8583><BATNO>000001</BATNO></ROOT>"));
		// The expected body is laid out as follows. RSP_CD 000000 is padded with two spaces.
		// "SUCCESS PO" appears although the ETF has no node for it. DATA8583 goes in as raw bytes,
		// not as hex text. BATNO 000001 follows the ASCII text "03" and the bytes 0006.
		String body = TdCommonUtil.getHexStr("R02000000  000000000058083090002947SUCCESS PO".getBytes()) + DATA8583
				+ TdCommonUtil.getHexStr("03".getBytes()) + "0006" + TdCommonUtil.getHexStr("000001".getBytes());
		// 02 is STX and 0146 is the BCD length of the body. The frame then ends with 03 and 00.
		assertEquals("020146" + body + "0300", TdCommonUtil.getHexStr(((HiByteBuffer) msg.getBody()).getBytes()));
	}

	@Test
	public void packsI02OnlyTrueBranchesWithExpressionAndPack8583() throws HiException {
		HiETF etf = HiETFFactory.createETF("<ROOT><TXNTYP>I02</TXNTYP><TRSP_CD>M1</TRSP_CD><FRSP_CD>00</FRSP_CD><CTXNAT1>000000000000</CTXNAT1>"
				+ "<F64>1234567EF</F64><SRCACT>123456789</SRCACT><PROCOD>000000</PROCOD><CTXNAT>000000001000</CTXNAT></ROOT>");
		HiMessage msg = reply("I02", etf);
		String hex = TdCommonUtil.getHexStr(((HiByteBuffer) msg.getBody()).getBytes());
		// body: I02, M1, CTXNAT1 (12, the value of its expression CTXNAT), then 0820 + bitmap 2,3,4,64 + fields; the If on '00' adds nothing
		assertTrue(hex, hex.startsWith("020050" + TdCommonUtil.getHexStr("I02M1000000001000".getBytes())));
		// SRCACT 123456789 packs as length 09 and its digits padded with a trailing 0. F64
		// 1234567EF is zero-padded to 8 bytes.
		assertTrue(hex, hex.endsWith("08207000000000000001" + "091234567890" + "000000" + "000000001000" + "1234567ef0000000" + "0300"));
		// The expression on CTXNAT1 also writes CTXNAT's value into the ETF node, not only into
		// the packed bytes.
		assertEquals("000000001000", etf.getChildValue("CTXNAT1"));
	}

	@Test
	public void bcdItemsUnpackAndPackAsDigits() throws Exception {
		// A temporary config with a single B01 transaction. Its AMT item is 2 bytes in BCD, so it
		// carries 4 digits.
		File cfg = File.createTempFile("TLV_BCD", ".XML");
		cfg.deleteOnExit();
		Files.write(cfg.toPath(), ("<TLV_CFG server=\"PRESVR\"><Transaction code=\"B01\" service=\"B01\"><Request><Items>"
				+ "<Item etf_nam=\"TXNTYP\" length=\"3\"/><Item etf_nam=\"AMT\" length=\"2\" encode_typ=\"bcd\"/><Item etf_nam=\"NO\" length=\"2\"/>"
				+ "</Items></Request><Response><Items><Item etf_nam=\"AMT\" length=\"2\" encode_typ=\"bcd\"/></Items></Response></Transaction></TLV_CFG>").getBytes());
		cca.setTAGCFG(cfg.getAbsolutePath());
		cca.serverInit(null);
		HiMessage msg = new HiMessage();
		// The header is 66 zero digits, then STX and length 0007, which is 3 + 2 + 2 bytes for
		// B01, AMT and NO. ETX 03 and LRC 00 close the frame.
		msg.setBody(new HiByteBuffer(TdCommonUtil.hex2byte(new String(new char[66]).replace('\0', '0') + "020007"
				+ TdCommonUtil.getHexStr("B01".getBytes()) + "9876" + TdCommonUtil.getHexStr("NO".getBytes()) + "0300")));
		cca.processRequest(msg);
		assertEquals("9876", msg.getETFBody().getChildValue("AMT"));
		assertEquals("NO", msg.getETFBody().getChildValue("NO"));
		// The reply has only AMT: 2 BCD bytes, so the length is 0002 and the digits 9876 come back
		// unchanged.
		assertEquals("020002" + "9876" + "0300", TdCommonUtil.getHexStr(((HiByteBuffer) reply("B01", msg.getETFBody()).getBody()).getBytes()));
	}

	@Test
	public void missingReplyNodeWithoutDefaultIsRefused() throws HiException {
		try {
			// RSP_CD is a reply item with no default, so packing stops with an error naming the
			// node. It does not emit an empty field.
			reply("R02", HiETFFactory.createETF("<ROOT><TXNTYP>R02</TXNTYP></ROOT>"));
			fail();
		} catch (HiException e) {
			assertEquals("节点[RSP_CD]必须存在", e.getMessage());
		}
	}
}
