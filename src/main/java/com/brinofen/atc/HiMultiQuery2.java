/*
 * Serves paged multi-record queries. The TIA_TYP field of the message body chooses among a first
 * query, a jump to a given page, or a next-page query, and HiMultiQueryLib handles the first and
 * next cases. A page jump builds a key from the arguments and the message, finds the matching data
 * file under the work directory, records the requested page, then reads that page's lines into the
 * message.
 */
package com.brinofen.atc;

import com.brinofen.atc.common.HiMultiQueryLib;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiICSProperty;
import com.brinofen.util.HiStringManager;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public class HiMultiQuery2 {
	
    /**
     * Shared string manager that supplies the localized texts for the log lines.
     */
    private static HiStringManager sm =
        HiStringManager.getManager();

	public int MultiQuery(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		if(log.isInfoEnabled())
			log.info(sm.getString("HiMultiQuery.MultiQuery", "MultiQuery"));
		String strTiaTyp = msg.getETFBody().getChildValue("TIA_TYP");
		if(log.isInfoEnabled())
			log.info(sm.getString("HiMultiQuery.MultiQuery.Type", strTiaTyp));
		// StringUtils.equalsIgnoreCase is null-safe, so a missing TIA_TYP also falls through to
		// the first query.
		if(!StringUtils.equalsIgnoreCase(strTiaTyp, "P") && !StringUtils.equalsIgnoreCase(strTiaTyp, "G"))
			return HiMultiQueryLib.queryFirst(args, msg, ctx);
		if(StringUtils.equalsIgnoreCase(strTiaTyp, "G"))
		{
			// The page size defaults to 19 records and is replaced by the RecNumPerPage argument
			// when one is given.
			int iMaxLinePerPage = 19;
			if(args.contains("RecNumPerPage"))
				iMaxLinePerPage = Integer.parseInt(args.get("RecNumPerPage"));
			String strKey = HiMultiQueryLib.getMultiQueryKey(args, msg);
			File file = getMultFile(strKey);
			HiETF root = msg.getETFBody();
			String strCurPag = root.getChildValue("PAG_NO");
			gotoPage(file, strKey, msg, Integer.parseInt(strCurPag), ctx, iMaxLinePerPage);
			// Returns 0 whatever gotoPage reports.
			return 0;
		} else
		{
			return HiMultiQueryLib.queryNext(args, msg, ctx);
		}
	}

	public static int gotoPage(File file, String strRecKey, HiMessage mess, int PagNo, HiMessageContext ctx, int iMaxLinePerPage) throws HiException {
		// The first line is 1-based: page 3 at 19 lines per page starts at line (3-1)*19+1 = 39.
		int startLine = (PagNo - 1) * iMaxLinePerPage + 1;
		HiMultiQueryLib.savePageNo(mess, String.valueOf(PagNo), -1, strRecKey, ctx, iMaxLinePerPage);
		return HiMultiQueryLib.readPageNo(file, mess, startLine, iMaxLinePerPage);
	}

	private static File getMultFile(String strRecKey) {
		// The path is <work dir>/MULTIDATDIR/MultiQuery<key>.dat, so the same key always maps to
		// the same file.
		return new File(HiICSProperty.getWorkDir() + File.separator + "MULTIDATDIR" + File.separator + "MultiQuery" + strRecKey + ".dat");
	}
}
