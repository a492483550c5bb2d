/*
 * Tests Tdmng's server control and its transaction switches. StartServer turns each TCODE into a
 * hiboot or hishutdown command and refuses a bad request with HiAppException; the test checks the
 * commands through the lines written to $HOME/log/servers.log. SwitchTransLogAndMon turns logging
 * or monitoring on for a comma-separated list of transaction codes. GetTransLogSwitch reports both
 * flags for each record of a group.
 */
package net.mirevel.ecss.lib;

import static net.mirevel.ecss.lib.TdDataEncryptTest.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiAppException;
import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class TdmngTest {

	private static HiMessageContext ctx(String xml) throws HiException {
		HiMessageContext ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setBody(HiETFFactory.createETF(xml));
		ctx.setCurrentMsg(msg);
		return ctx;
	}

	@Test
	public void startAndStopServersThroughHostCommands() throws Exception {
		File log = new File(System.getenv("HOME"), "log/servers.log");
		// Deleting the file first means it holds only the lines this test causes.
		log.delete();
		Tdmng mng = new Tdmng();
		// ON_OFF 1 starts and 0 stops; each TCODE node gives one command, in the order the nodes
		// appear.
		assertEquals(0, mng.StartServer(null, ctx("<ROOT><ON_OFF>1</ON_OFF><TCODE>SVR1</TCODE><TCODE>SVR2</TCODE></ROOT>")));
		assertEquals(0, mng.StartServer(null, ctx("<ROOT><ON_OFF>0</ON_OFF><TCODE>SVR1</TCODE></ROOT>")));
		assertEquals(Arrays.asList("hiboot -s SVR1", "hiboot -s SVR2", "hishutdown -s SVR1"), Files.readAllLines(log.toPath()));

		// An ON_OFF other than 0 or 1, an empty TCODE and a missing ON_OFF are each refused.
		String[] refused = { "<ROOT><ON_OFF>2</ON_OFF><TCODE>SVR1</TCODE></ROOT>", "<ROOT><ON_OFF>1</ON_OFF><TCODE></TCODE></ROOT>",
				"<ROOT><TCODE>SVR1</TCODE></ROOT>" };
		for (int i = 0; i < refused.length; i++) {
			try {
				mng.StartServer(null, ctx(refused[i]));
				fail(refused[i]);
			} catch (HiAppException e) {
				// refused
			}
		}
	}

	@Test
	public void switchesAndReadsLogAndMonitor() throws HiException {
		Tdmng mng = new Tdmng();
		assertEquals(0, mng.SwitchTransLogAndMon(args("ON_OFF", "1", "LOG_MON", "log", "TXN_LIST", "A01,A02"), ctx("<ROOT/>")));
		// LOG_MON is given as "log" in one call and "MON" in the other, and both are expected to
		// succeed.
		assertEquals(0, mng.SwitchTransLogAndMon(args("ON_OFF", "1", "LOG_MON", "MON", "TXN_LIST", "A02"), ctx("<ROOT/>")));
		// Java keeps variables and methods apart, so this local named ctx does not stop ctx(...)
		// calls below from reaching the method.
		HiMessageContext ctx = ctx("<ROOT><REC_1><TXN_CD>A01</TXN_CD></REC_1><REC_2><TXN_CD>A02</TXN_CD></REC_2><REC_3><TXN_CD>B01</TXN_CD></REC_3></ROOT>");
		assertEquals(0, mng.GetTransLogSwitch(args("GrpNam", "REC", "GrpNum", "3"), ctx));
		HiETF root = ctx.getCurrentMsg().getETFBody();
		// Log and monitor flag pairs for A01, A02 and B01: A01 has only logging on, A02 has both,
		// B01 has neither.
		String[] expected = { "1", "0", "1", "1", "0", "0" };
		for (int i = 1; i <= 3; i++) {
			assertEquals(expected[2 * i - 2], root.getChildNode("REC_" + i).getChildValue("LOG_SWTICH"));
			assertEquals(expected[2 * i - 1], root.getChildNode("REC_" + i).getChildValue("MON_SWTICH"));
		}

		// A blank list, a missing ON_OFF or a missing LOG_MON each return 1, and GetTransLogSwitch
		// needs both GrpNam and GrpNum.
		assertEquals(1, mng.SwitchTransLogAndMon(args("ON_OFF", "1", "LOG_MON", "log", "TXN_LIST", " "), ctx("<ROOT/>")));
		assertEquals(1, mng.SwitchTransLogAndMon(args("LOG_MON", "log", "TXN_LIST", "A01"), ctx("<ROOT/>")));
		assertEquals(1, mng.SwitchTransLogAndMon(args("ON_OFF", "1", "TXN_LIST", "A01"), ctx("<ROOT/>")));
		assertEquals(1, mng.GetTransLogSwitch(args("GrpNum", "1"), ctx));
		assertEquals(1, mng.GetTransLogSwitch(args("GrpNam", "REC"), ctx));
	}
}
