/*
 * Checks that TdPreAddtpduSCA puts its TPDU text in front of a request body and strips it from the
 * front of a response body.
 */
package net.mirevel.ecss.handler;

import static org.junit.Assert.assertEquals;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.junit.Test;

public class TdPreAddtpduSCATest {

	/**
	 * Public so other tests can use it. ISO-8859-1 maps each byte to exactly one char, so binary
	 * bodies compare byte for byte.
	 */
	public static String run(IHandler handler, String sch, byte[] body) throws HiException {
		HiMessageContext ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setHeadItem("SCH", sch);
		msg.setBody(new HiByteBuffer(body));
		ctx.setCurrentMsg(msg);
		handler.process(ctx);
		return new String(((HiByteBuffer) msg.getBody()).getBytes(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}

	@Test
	public void addsAndRemovesTpdu() throws HiException {
		TdPreAddtpduSCA sca = new TdPreAddtpduSCA();
		sca.setTPDU("60000");
		assertEquals("60000BODY", run(sca, "rq", "BODY".getBytes()));
		// Here the five leading bytes, equal to the TPDU, are removed from the response.
		assertEquals("REPLY", run(sca, "rp", "60000REPLY".getBytes()));
	}
}
