/*
 * Checks that TdTransCounter keeps a per-server count of transactions in flight in the root
 * context's CNT_MAP, keyed by server name and stored as a string. A request adds one, a response
 * takes one away and a message without SCH leaves the count alone. Stopping the server resets the
 * count to zero.
 */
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

	/** Each of 4 threads passes 500 messages with the given SCH at once. */
	private static void passConcurrently(final TdTransCounter counter, final String sch) throws Exception {
		Thread[] threads = new Thread[4];
		// A one-element array lets the lambdas report a failure; if several threads fail, the last
		// write wins.
		final Exception[] failed = { null };
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 500; i++)
						pass(counter, sch);
				} catch (HiException e) {
					failed[0] = e;
				}
			});
			threads[t].start();
		}
		for (int t = 0; t < threads.length; t++)
			threads[t].join();
		if (failed[0] != null)
			throw failed[0];
	}

	@Test
	public void countsTransactionsInFlight() throws Exception {
		TdTransCounter counter = new TdTransCounter();
		HiDefaultServer server = new HiDefaultServer("CNT_S");
		server.addHandler(counter);
		server.start();
		Map cnt = (Map) HiContext.getRootContext().getProperty("CNT_MAP");
		pass(counter, "rq");
		pass(counter, "rq");
		pass(counter, "rp");
		pass(counter, null);
		// Two requests and one response leave 1.
		assertEquals("1", cnt.get("CNT_S"));
		passConcurrently(counter, "rq");
		// 4 threads of 500 requests add 2000, so an exact 2001 shows that no concurrent increment
		// was lost.
		assertEquals("2001", cnt.get("CNT_S"));
		passConcurrently(counter, "rp");
		assertEquals("1", cnt.get("CNT_S"));
		server.stop();
		assertEquals("0", cnt.get("CNT_S"));
	}
}
