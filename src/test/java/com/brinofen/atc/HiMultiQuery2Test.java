/*
 * Tests paging of MultiQuery over 45 terminal rows of merchant Q45 in an in-memory database. page
 * builds the ATL arguments and a request body carrying the user, the paging action and the page
 * number. It runs the query and condenses the answer to "page:ids". Successive calls for user u1
 * within one test continue from the page the previous call returned.
 */
package com.brinofen.atc;

import static org.junit.Assert.assertEquals;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import net.mirevel.ecss.lib.TdGetVirturlTermIdTest;

import org.junit.BeforeClass;
import org.junit.Test;

public class HiMultiQuery2Test {

	@BeforeClass
	public static void rows() throws Exception {
		TdGetVirturlTermIdTest.useTestDatabase("multiquery");
		// Ids run from T0000001 to T0000045, so ordering by TermId matches numeric order.
		for (int i = 1; i <= 45; i++)
			TdGetVirturlTermIdTest.insert("007", "Q45", String.format("T%07d", i), "1", "1");
	}

	/** Runs MultiQuery for user u1 and answers the TermIds of the page, comma separated. */
	private String page(String tiaTyp, String pagNo, String perPage) throws HiException {
		HiATLParam args = new HiATLParam();
		args.put("SqlCmd", "SELECT TermId FROM ec_terminfo WHERE MercId = 'Q45' ORDER BY TermId");
		args.put("KeyNode", "USR_ID");
		// Without RecNumPerPage the query uses its own page size, which the second test expects to
		// be 19 rows.
		if (perPage != null)
			args.put("RecNumPerPage", perPage);
		HiMessageContext ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setBody(HiETFFactory.createETF("<ROOT><USR_ID>u1</USR_ID><TIA_TYP>" + tiaTyp + "</TIA_TYP><PAG_NO>" + pagNo + "</PAG_NO></ROOT>"));
		ctx.setCurrentMsg(msg);
		assertEquals(0, new HiMultiQuery2().MultiQuery(args, ctx));
		HiETF root = msg.getETFBody();
		int n = Integer.parseInt(root.getChildValue("REC_NUM"));
		StringBuilder ids = new StringBuilder(root.getChildValue("PAG_NO")).append(':');
		for (int i = 1; i <= n; i++)
			ids.append(i == 1 ? "" : ",").append(root.getChildNode("REC_" + i).getChildValue("TERMID").substring(6));
		return ids.toString();
	}

	@Test
	public void firstNextAndGotoPage() throws HiException {
		assertEquals("1:01,02,03,04,05,06,07,08,09,10", page("F", "", "10"));
		assertEquals("2:11,12,13,14,15,16,17,18,19,20", page("P", "", "10"));
		// Page 5 of 45 rows at 10 per page holds only rows 41 to 45.
		assertEquals("5:41,42,43,44,45", page("G", "5", "10"));
	}

	@Test
	public void pageIsNineteenRowsByDefault() throws HiException {
		assertEquals("1:01,02,03,04,05,06,07,08,09,10,11,12,13,14,15,16,17,18,19", page("F", "", null));
		// A lower-case p is accepted as next page too, giving rows 20 to 38.
		assertEquals("2:20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38", page("p", "", null));
	}
}
