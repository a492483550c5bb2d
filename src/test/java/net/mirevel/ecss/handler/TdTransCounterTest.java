package net.mirevel.ecss.handler;

import static org.junit.Assert.assertEquals;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.util.Map;

import org.junit.Test;

public class TdTransCounterTest {

	private static void pass(TdTransCounter counter, String sch) throws HiException {
		HiMessageContext ctx = new HiMessageContext();
		ctx.setCurrentMsg(new HiMessage());
		if (sch != null)
			ctx.getCurrentMsg().setHeadItem("SCH", sch);
		counter.process(ctx);
	}

	@Test
	public void countsTransactionsInFlight() throws HiException {
		TdTransCounter counter = new TdTransCounter();
		HiDefaultServer server = new HiDefaultServer("CNT_S");
		server.addHandler(counter);
		server.start();
		Map cnt = (Map) HiContext.getRootContext().getProperty("CNT_MAP");
		pass(counter, "rq");
		pass(counter, "rq");
		pass(counter, "rp");
		pass(counter, null);
		assertEquals("1", cnt.get("CNT_S"));
		server.stop();
		assertEquals("0", cnt.get("CNT_S"));
	}
}
