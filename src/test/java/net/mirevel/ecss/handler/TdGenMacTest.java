/*
 * Checks the MAC handlers on a fixed 8583 frame given as hex. TdGenMac must keep every byte except
 * the last eight and write there a MAC that TdDataEncrypt.checkMac accepts for the same terminal
 * and flag. TdMacNb must write eight zero bytes in the same place.
 */
package net.mirevel.ecss.handler;

import static org.junit.Assert.assertEquals;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import net.mirevel.ecss.lib.TdDataEncrypt;
import net.mirevel.ecss.util.TdCommonUtil;

import org.junit.Test;

public class TdGenMacTest {
	static final String FRAME = "08202020008000c0001191000000016100323032363230303133303131313031353831323030313100063031303030300000000000000ddd";

	/**
	 * The head items give the request phase, the terminal whose key is used and the MAC flag.
	 */
	private HiMessageContext request(String hex) {
		HiMessageContext ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setBody(new HiByteBuffer(TdCommonUtil.hex2byte(hex)));
		msg.setHeadItem("SCH", "rq");
		msg.setHeadItem("TERMID", "20262001");
		msg.setHeadItem("VFLAG", "1");
		ctx.setCurrentMsg(msg);
		return ctx;
	}

	@Test
	public void genMacReplacesLastEightBytesWithMac() throws HiException {
		TdGenMac gen = new TdGenMac();
		// serverInit runs the handler's setup before process; no server is passed.
		gen.serverInit(null);
		HiMessageContext ctx = request(FRAME);
		gen.process(ctx);
		String out = TdCommonUtil.getHexStr(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes());
		// 16 hex characters are the 8 trailing bytes; getHexStr gives lower case, which matches
		// FRAME's lower-case digits.
		String src = FRAME.substring(0, FRAME.length() - 16);
		assertEquals(src, out.substring(0, src.length()));

		HiATLParam args = new HiATLParam();
		// vPosId and flag mirror the TERMID and VFLAG head items set in request.
		args.put("vPosId", "20262001");
		args.put("flag", "1");
		args.put("src", src);
		args.put("mac", out.substring(src.length()));
		HiMessageContext check = new HiMessageContext();
		check.setCurrentMsg(new HiMessage());
		check.getCurrentMsg().setBody(HiETFFactory.createETF("<ROOT/>"));
		assertEquals(0, new TdDataEncrypt("127.0.0.1", "6666").checkMac(args, check));
	}

	@Test
	public void macNbPutsZeroMac() throws HiException {
		HiMessageContext ctx = request(FRAME);
		new TdMacNb().process(ctx);
		String out = TdCommonUtil.getHexStr(((HiByteBuffer) ctx.getCurrentMsg().getBody()).getBytes());
		assertEquals(FRAME.substring(0, FRAME.length() - 16) + "0000000000000000", out);
	}
}
