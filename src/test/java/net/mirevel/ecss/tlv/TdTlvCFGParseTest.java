/*
 * Tests TdTlvCFGParse. It reads a TLV XML config into a map of transactions keyed by code. Each
 * transaction is a map holding the server, the Request and Response item lists, and If branches
 * whose SubNode items may carry an 8583 packer. A missing required element or attribute stops the
 * load with a HiException naming its code, element and attribute.
 */
package net.mirevel.ecss.tlv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TdTlvCFGParseTest {

	@Test
	public void loadsTransactions() throws HiException {
		TdTlvCFGParse parse = new TdTlvCFGParse();
		parse.setCFG("conf/TLV_CFG.XML");
		parse.process();
		Map r02 = (Map) parse.getTrans().get("R02");
		assertEquals("PRESVR", r02.get("server"));
		assertEquals(4, ((List) r02.get("Request")).size());
		// The fourth request item is the 8583 tag, and it carries its own parsed 8583 config.
		TdTlvTagItem tag = (TdTlvTagItem) ((List) r02.get("Request")).get(3);
		assertNotNull(tag.cfg8583Root);
		Map i02 = (Map) parse.getTrans().get("I02");
		// I02 has no Response list. Its reply items come from If branches, each keeping its
		// condition as the raw string.
		assertNull(i02.get("Response"));
		Map branch = (Map) ((List) i02.get("If")).get(0);
		assertEquals("TRSP_CD == 'M1'", branch.get("condition"));
		TdTlvItem item = (TdTlvItem) ((List) branch.get("SubNode")).get(3);
		assertEquals("0820", item.pack8583.type_code);
	}

	@Test
	public void missingRequiredAttributeStopsTheLoad() throws Exception {
		// Codes seen: 006904 for a missing attribute on the root or a transaction, 006902 on a
		// tag, and 006901 for a missing Response element. The child element is named T yet is
		// reported as Transaction.
		assertLoadFails("<TLV_CFG><T code='A01' service='A01'/></TLV_CFG>", "006904: Application, Server");
		assertLoadFails("<TLV_CFG server='S'><T code='A01'><Request/><Response/></T></TLV_CFG>", "006904: Transaction, service");
		assertLoadFails("<TLV_CFG server='S'><T code='A01' service='A01'><Request><Tags><Tag tag_nam='01'/></Tags></Request></T></TLV_CFG>",
				"006902: Tag, etf_nam");
		assertLoadFails("<TLV_CFG server='S'><T code='A01' service='A01'><Request/></T></TLV_CFG>", "006901: Response");
	}

	private void assertLoadFails(String xml, String message) throws Exception {
		File file = File.createTempFile("tlv", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), xml.getBytes("UTF-8"));
		TdTlvCFGParse parse = new TdTlvCFGParse();
		parse.setCFG2(file.getPath());
		try {
			parse.process();
			fail(message);
		} catch (HiException e) {
			assertEquals(message, e.getMessage());
		}
	}
}
