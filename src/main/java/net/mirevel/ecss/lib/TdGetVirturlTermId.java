/*
 * Picks one terminal for a given APL_CLS and MercId from ec_terminfo, limited to rows whose
 * ACTIVED and SIGNTY are '1', and writes its TERMID, SIGNTY and ACTIVED into the current message
 * body. escapeSql quotes both inputs before they are formatted into the query. Returns 1 when an
 * argument is missing or no row matches, and 0 otherwise.
 */
package net.mirevel.ecss.lib;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiStringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 功能: 获取数据库中一个虚拟商户终端号信息<br>
 * 类名: TdGetVirturlTermId<br>
 *
 */
public class TdGetVirturlTermId {
	public int getVirtualTermId(HiATLParam args, HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		HiETF root = msg.getETFBody();
		if (!args.contains("APL_CLS")) {
			log.error("取参数：APL_CLS 应用标识不存在");
			return 1;
		}
		if (!args.contains("MercId")) {
			log.error("取参数：MercId 商户号不存在");
			return 1;
		}
 		 
		String APL_CLS=args.get("APL_CLS");  
		String MercId=args.get("MercId");
  
		String sqlCmd = "SELECT SIGNTY,ACTIVED,TermId FROM ec_terminfo WHERE APL_CLS='%s' and MercId='%s' AND ACTIVED='1' AND SIGNTY='1'";
		// The template is logged before formatting, so the log shows %s placeholders rather than
		// the merchant values.
		if (log.isInfoEnabled()) {
			log.info("sqlCmd: " + sqlCmd);
		}
		sqlCmd = HiStringUtils.format(sqlCmd, escapeSql(APL_CLS), escapeSql(MercId)); 
		List termList = ctx.getDataBaseUtil().execQuery(sqlCmd);
		// Returning here also keeps random.nextInt from being called with 0, which would throw
		// IllegalArgumentException.
		if (termList.size() == 0) {
			log.error("数据库不存在"+MercId+"商户终端信息");
			return 1;
		}else{
			// 从符合条件的终端中随机选取一条
			Random random=new Random();
			// The index is uniform in 0..size-1. With 3 matching rows, row 0, 1 or 2 may be
			// chosen, so repeated calls can return different terminals.
			int num=random.nextInt(termList.size()); 
			HashMap map=(HashMap) termList.get(num);
			String SIGNTY=map.get("SIGNTY").toString();
			String ACTIVED=map.get("ACTIVED").toString(); 
			String TermId=map.get("TERMID").toString();
			root.setChildValue("TERMID",TermId);
			root.setChildValue("SIGNTY", SIGNTY);
			root.setChildValue("ACTIVED", ACTIVED);
		}
		return 0;
	}

	// 转义SQL字符串常量中的单引号
	private static String escapeSql(String value) {
		// Doubles each single quote, e.g. O'Neil becomes O''Neil, so the value stays inside its
		// quoted SQL literal. A null value is returned as null.
		return value == null ? null : value.replace("'", "''");
	}
}
