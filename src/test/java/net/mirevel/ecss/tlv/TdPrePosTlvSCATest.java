package net.mirevel.ecss.tlv;

import static net.mirevel.ecss.handler.TdPreAddtpduSCATest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;

import org.junit.Test;

public class TdPrePosTlvSCATest {

	@Test
	public void hexTextToBytesAndBack() throws HiException {
		TdPrePosTlvSCA sca = new TdPrePosTlvSCA();
		assertEquals("\u001f\u0002", run(sca, "rq", "1F02".getBytes()));
		assertEquals("1f02", run(sca, "rp", new byte[] { 0x1f, 0x02 }));
		try {
			run(sca, "rq", "1G".getBytes());
			fail();
		} catch (HiException e) {
			// not hex
		}
	}
}
