/*
 * Tests getVirtualTermId against an in-memory H2 table of terminals. Three terminals of merchant
 * M1 are inserted: two signed in and active, one not signed in. A call must either return one of
 * the two with its SIGNTY and ACTIVED, or return 1 and write no TERMID when the merchant or an
 * argument is missing. useTestDatabase and insert are also used by other test classes to fill
 * their own databases.
 */
package net.mirevel.ecss.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.junit.BeforeClass;
import org.junit.Test;

public class TdGetVirturlTermIdTest {

	/** An in-memory H2 database with the shipped schema, as ecss.db.url. */
	public static void useTestDatabase(String name) {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after each connection closes, and
		// INIT runs the schema script from $HOME/conf on connect. The URL is a JVM-wide system
		// property, so each class sets it with its own database name before inserting.
		System.setProperty("ecss.db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM '" + System.getenv("HOME") + "/conf/ec_terminfo.sql'");
	}

	public static void insert(String apl, String merc, String term, String signty, String actived) throws Exception {
		// Each insert opens its own connection to whatever URL the property holds at that moment.
		try (Connection conn = DriverManager.getConnection(System.getProperty("ecss.db.url"));
				PreparedStatement ps = conn.prepareStatement("INSERT INTO ec_terminfo (APL_CLS, MercId, TermId, SIGNTY, ACTIVED) VALUES (?, ?, ?, ?, ?)")) {
			ps.setString(1, apl);
			ps.setString(2, merc);
			ps.setString(3, term);
			ps.setString(4, signty);
			ps.setString(5, actived);
			ps.executeUpdate();
		}
	}

	@BeforeClass
	public static void rows() throws Exception {
		useTestDatabase("terminfo");
		insert("006", "M1", "T0000001", "1", "1");
		insert("006", "M1", "T0000002", "1", "1");
		insert("006", "M1", "T0000003", "0", "1");
	}

	private HiMessageContext ctx;

	private int call(String... kv) throws HiException {
		ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setBody(HiETFFactory.createETF("<ROOT/>"));
		ctx.setCurrentMsg(msg);
		return new TdGetVirturlTermId().getVirtualTermId(TdDataEncryptTest.args(kv), ctx);
	}

	@Test
	public void picksAnActiveSignedInTerminal() throws HiException {
		assertEquals(0, call("APL_CLS", "006", "MercId", "M1"));
		HiETF root = ctx.getCurrentMsg().getETFBody();
		// T0000003 must never be picked because its SIGNTY is 0.
		assertTrue(root.getChildValue("TERMID"), root.getChildValue("TERMID").matches("T000000[12]"));
		assertEquals("1", root.getChildValue("SIGNTY"));
		assertEquals("1", root.getChildValue("ACTIVED"));
	}

	@Test
	public void missingMerchantOrArgumentReturnsOne() throws HiException {
		assertEquals(1, call("APL_CLS", "006", "MercId", "M2"));
		assertEquals(1, call("MercId", "M1"));
		assertEquals(1, call("APL_CLS", "006"));
		// A MercId containing quotes and an OR clause must match no merchant and return 1.
		assertEquals(1, call("APL_CLS", "006", "MercId", "M1' OR '1'='1"));
		assertNull(ctx.getCurrentMsg().getETFBody().getChildValue("TERMID"));
	}
}
