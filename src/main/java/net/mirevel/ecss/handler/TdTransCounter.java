/*
 * Keeps a per-server count of transactions in progress, in a map shared through the root context.
 * A request (SCH rq) adds one to the count under this server's name, and a response (SCH rp) takes
 * one away. serverInit fetches or creates the shared map and records the server name, both of
 * which process needs; serverDestroy resets the count to "0".
 */
package net.mirevel.ecss.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class TdTransCounter implements IHandler,IServerInitListener,IServerDestroyListener
{
	public static Logger log = HiLog.getLogger("trancnt.trc");	
	/**
	 * Counts are stored as decimal strings keyed by server name, in the map that every handler
	 * reading CNT_MAP shares.
	 */
	private Map cntmap = null;
	/**
	 * Name of the owning server, set in serverInit.
	 */
	private String svrnam = null;
	
	public void process(HiMessageContext ctx) throws HiException
	{
		HiMessage msg = ctx.getCurrentMsg();
		String rq_or_rp = msg.getHeadItem("SCH");
		// A message without SCH is not counted, and values other than rq or rp, in any letter
		// case, are ignored too.
		if(rq_or_rp == null) 
            return;
		if (rq_or_rp.equalsIgnoreCase("rq")) 
		{
			tranEnter(cntmap,svrnam);
		}
		else if (rq_or_rp.equalsIgnoreCase("rp"))
		{
			tranExit(cntmap,svrnam);
		}
			
	}
	
	private void tranEnter(Map map, String svrnam) 
	{
		// 同一服务器的请求可并发进入，读出再写回须在同一把锁内
		synchronized (map) {
			String svrcnt = (String) map.get(svrnam);
			if (svrcnt == null)
			{
				map.put(svrnam, "1");
			}
			else
			{
				// For example, "4" becomes "5".
				svrcnt =  String.valueOf(Integer.parseInt(svrcnt)+1);
				map.put(svrnam, svrcnt);
			}
			if(log.isInfoEnabled())
			    log.info("当前服务器[" + svrnam + "]交易数："+svrcnt);
		}
	}
	
	private void tranExit(Map map, String svrnam)
	{
		synchronized (map) {
			String svrcnt = (String) map.get(svrnam);
			// No entry for this server yet means there is nothing to decrement.
			if (svrcnt == null) return;
			svrcnt =  String.valueOf(Integer.parseInt(svrcnt)-1);
			map.put(svrnam, svrcnt);
		}
	}

	public void serverInit(ServerEvent se) throws HiException {
		cntmap = TdTransCounter.getMonMap();		//取得静态全局MAP
		HiDefaultServer server = (HiDefaultServer)se.getServer();
		svrnam = server.getName();
		
		if (log.isInfoEnabled())
			log.info(svrnam+"开始计数了");
	}
	
	/**
 	 * 创建或取得一个全局Map
 	 */
	public static Map getMonMap()
	{
		HiContext rootCtx = HiContext.getRootContext();
		Map monmap = (Map) rootCtx.getProperty("CNT_MAP");

		if (monmap == null)
		{
  			// A synchronized map; the increments and decrements also lock on it, so parallel
  			// requests do not lose updates.
  			monmap = Collections.synchronizedMap(new HashMap());
			rootCtx.setProperty("CNT_MAP", monmap);

  			if (log.isInfoEnabled())
				log.info("创建计数器CNT_MAP 成功");
		}
		else
  			if (log.isInfoEnabled())
				log.info("计数器CNT_MAP 已经存在");

		return monmap;
	}

    //将 Map中这个服务器的 key值的Value值置为"0"，表示已经停机
	public void serverDestroy(ServerEvent se) throws HiException {
        if (cntmap == null || svrnam == null || svrnam.trim().equals(""))
            return;	
 	    
        String strCnt = (String) cntmap.get(svrnam);
        // Only an existing entry is reset; a server that never counted a request gets no entry.
        if (strCnt != null)
	        cntmap.put(svrnam, "0");
	}

}
