package com.brinofen.atc.common;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiICSProperty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host server's paged query. Arguments: SqlCmd (the query), KeyNode (the ETF node
 * whose value tells one requester from another) and RecNumPerPage (rows a page, 19 by default).
 * The first query writes its rows to MULTIDATDIR/MultiQuery[key].dat under the work directory, a
 * header line of column names and then one line a row, columns separated by '|'. A page is written
 * to the body as REC_1 to REC_n, a child a column, with REC_NUM = n and PAG_NO its number.
 */
public class HiMultiQueryLib {
	private static final String PAGES = "MULTIQUERY_PAGES";

	public static String getMultiQueryKey(HiATLParam args, HiMessage msg) throws HiException {
		return HiArgUtils.getStringNotNull(msg.getETFBody(), args.get("KeyNode"));
	}

	public static int queryFirst(HiATLParam args, HiMessage msg, HiMessageContext ctx) throws HiException {
		String key = getMultiQueryKey(args, msg);
		List rows = ctx.getDataBaseUtil().execQuery(args.get("SqlCmd"));
		List columns = rows.isEmpty() ? new ArrayList() : new ArrayList(((Map) rows.get(0)).keySet());
		List lines = new ArrayList();
		lines.add(String.join("|", columns));
		for (int i = 0; i < rows.size(); i++) {
			StringBuilder line = new StringBuilder();
			for (int j = 0; j < columns.size(); j++)
				line.append(j == 0 ? "" : "|").append(((Map) rows.get(i)).get(columns.get(j)));
			lines.add(line.toString());
		}
		File file = getFile(key);
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new HiException(e);
		}
		int perPage = recNumPerPage(args);
		savePageNo(msg, "1", rows.size(), key, ctx, perPage);
		return readPageNo(file, msg, 1, perPage);
	}

	public static int queryNext(HiATLParam args, HiMessage msg, HiMessageContext ctx) throws HiException {
		String key = getMultiQueryKey(args, msg);
		Integer page = (Integer) pages().get(key);
		if (page == null)
			throw new HiException("220026", "PAG_NO");
		int perPage = recNumPerPage(args);
		int next = page.intValue() + 1;
		savePageNo(msg, String.valueOf(next), -1, key, ctx, perPage);
		return readPageNo(getFile(key), msg, (next - 1) * perPage + 1, perPage);
	}

	/** Remembers the key's page and writes PAG_NO; recNum is the query's row count, -1 when not known. */
	public static void savePageNo(HiMessage msg, String pageNo, int recNum, String key, HiMessageContext ctx, int perPage) {
		pages().put(key, Integer.valueOf(pageNo));
		msg.getETFBody().setChildValue("PAG_NO", pageNo);
	}

	/** Writes rows startLine to startLine + perPage - 1 (from 1) as REC_1..REC_n; returns 0. */
	public static int readPageNo(File file, HiMessage msg, int startLine, int perPage) throws HiException {
		List lines;
		try {
			lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new HiException(e);
		}
		String[] columns = ((String) lines.get(0)).split("\\|", -1);
		HiETF root = msg.getETFBody();
		int n = 0;
		for (int i = startLine; i < startLine + perPage && i < lines.size(); i++) {
			String[] values = ((String) lines.get(i)).split("\\|", -1);
			HiETF rec = root.addNode("REC_" + (++n));
			for (int j = 0; j < columns.length; j++)
				rec.setChildValue(columns[j], values[j]);
		}
		root.setChildValue("REC_NUM", String.valueOf(n));
		return 0;
	}

	private static int recNumPerPage(HiATLParam args) {
		return args.contains("RecNumPerPage") ? Integer.parseInt(args.get("RecNumPerPage")) : 19;
	}

	private static File getFile(String key) {
		return new File(HiICSProperty.getWorkDir() + File.separator + "MULTIDATDIR" + File.separator + "MultiQuery" + key + ".dat");
	}

	private static Map pages() {
		HiContext root = HiContext.getRootContext();
		synchronized (root) {
			Map pages = (Map) root.getProperty(PAGES);
			if (pages == null)
				root.setProperty(PAGES, pages = Collections.synchronizedMap(new HashMap()));
			return pages;
		}
	}
}
