/*
 * Runs TdHandlerParse8583, configured from conf/P8583_CFG.XML, on an ETF body. When the RECV8583
 * node holds hex for an 8583 message starting at the bitmap, its fields are written as ETF nodes;
 * without that node the body is left as it was.
 */
package net.mirevel.ecss.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import org.junit.Test;

public class TdHandlerParse8583Test {

	private HiETF run(String xml) throws HiException {
		TdHandlerParse8583 handler = new TdHandlerParse8583();
		handler.setCFG("conf/P8583_CFG.XML");
		handler.serverInit(null);
		HiMessageContext ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setBody(HiETFFactory.createETF(xml));
		ctx.setCurrentMsg(msg);
		handler.process(ctx);
		return msg.getETFBody();
	}

	@Test
	public void fillsEtfFromHexNode() throws HiException {
		HiETF etf = run("<ROOT><RECV8583>2020008000c00011910000000161003230323632303031333031313130313538313230303131000630313030303000000000000"
				+ "00ddd</RECV8583></ROOT>");
		assertEquals("910000", etf.getChildValue("PROCOD"));
		assertEquals("20262001", etf.getChildValue("TERMID"));
		// The hex input is lower case, but the field value comes back in upper case.
		assertEquals("0000000000000DDD", etf.getChildValue("F64"));
	}

	@Test
	public void absentNodeLeavesEtfAlone() throws HiException {
		HiETF etf = run("<ROOT><TXNTYP>R02</TXNTYP></ROOT>");
		assertNull(etf.getChildValue("TERMID"));
		assertNull(etf.getChildValue("PROCOD"));
	}
}
