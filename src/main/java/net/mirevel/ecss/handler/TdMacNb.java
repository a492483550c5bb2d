/*
 * Handles the MAC step for messages passing through. Requests, whose SCH header begins with rq,
 * get their last 8 bytes overwritten with zeros, and every other message goes to checkMac.
 */
package net.mirevel.ecss.handler;

import com.brinofen.exception.HiException;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import java.util.Arrays;

/**
 * MAC 校验处理
 * 
 */
public class TdMacNb implements IHandler
{
	/**
	 * 请求计算mac，应答校验mac
	 */
	@Override
	public void process(HiMessageContext ctx) throws HiException 
	{
		HiMessage msg = ctx.getCurrentMsg();
		Logger log = HiLog.getLogger(msg);
		String rq_or_rp = msg.getHeadItem("SCH");
		
		// SCH must hold at least two characters, or substring throws.
		if(rq_or_rp.substring(0, 2).equals("rq"))
			calcMac(msg);
		else
			checkMac(msg);
		
		if(log.isInfoEnabled())
            log.info("process GenMac exec ");
	}
	
    public void checkMac(HiMessage msg)
    {
		Logger log = HiLog.getLogger(msg);
		if(log.isInfoEnabled())
			log.info("checkMac");
    }
    
    
    public void calcMac(HiMessage msg)
    {
		Logger log = HiLog.getLogger(msg);
		if(log.isInfoEnabled())
			log.info("calcMac");
		
		byte[] mac = new byte[8];
		Arrays.fill(mac, (byte) 0);
		HiByteBuffer buf = (HiByteBuffer) msg.getBody();
		// Drops the trailing 8 bytes and appends 8 zero bytes, so the length stays the same: a
		// 50-byte body becomes 42 original bytes plus 8 zeros.
		HiByteBuffer newbuf = new HiByteBuffer(buf.subbyte(0, buf.length() - 8));
		newbuf.append(mac);
		msg.setBody(newbuf);
    }

}
