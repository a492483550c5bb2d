/*
 * Adds a fixed TPDU prefix to outgoing messages and removes it from incoming ones, choosing the
 * direction by whether the SCH header starts with rq. The prefix is the configured tpdu string,
 * "00000" by default, and the same value serves both directions so that the strip length matches
 * what was added.
 */
package net.mirevel.ecss.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import org.apache.commons.codec.binary.Hex;

/*
 * 发送报文前在头部添加tpdu；
 * 接收报文处理，去除头部tpdu
 * */
public class TdPreAddtpduSCA implements IHandler,IServerInitListener{
	Logger if_log = HiLog.getLogger("PreAddtpduSCA.trc");
	/**
	 * Prefix text: its byte form is prepended, while its character count is what gets stripped,
	 * and the two agree for single-byte text.
	 */
	private String tpdu = "00000";
	public void setTPDU(String tpdu){          //设定tpdu
		this.tpdu = tpdu;
	}

	@Override
	public void process(HiMessageContext ctx) throws HiException {
		if(if_log.isInfoEnabled())
			if_log.info("process PrePosTlv start ");
		HiMessage msg = ctx.getCurrentMsg();
		String rq_or_rp = msg.getHeadItem("SCH");
		// SCH must hold at least two characters, or substring throws.
		if(rq_or_rp.substring(0, 2).equals("rq"))
			processRequest(msg);
		else
			processResponse(msg);
		if(if_log.isInfoEnabled())
			if_log.info("process PrePosTlv exec ");
	}
	
	/*
	 * 请求消息处理
	 * */
	public void processRequest(HiMessage msg){
		// The prefix comes first, followed by the whole original body.
		HiByteBuffer newBuf = new HiByteBuffer(tpdu.getBytes());
		
		HiByteBuffer buf = (HiByteBuffer)msg.getBody();
		
		newBuf.append(buf.getBytes());
		
		msg.setBody(newBuf);
		if(if_log.isInfoEnabled()){
			if_log.info("send msg=>"+ new String(Hex.encodeHex(newBuf.getBytes())));
		}
		
	}
	
	/*
	 * 应答消息处理
	 * */
	public void processResponse(HiMessage msg){
		HiByteBuffer buf = (HiByteBuffer)msg.getBody();
		// Keeps the bytes after the prefix: with the default five-character prefix, a 30-byte
		// reply becomes 25 bytes starting at offset 5.
		HiByteBuffer newBuf = new HiByteBuffer(buf.subbyte(tpdu.length(), buf.length()-tpdu.length()));
		msg.setBody(newBuf);
	}

	@Override
	public void serverInit(ServerEvent se) throws HiException {
		if_log.info("PreAddtpduSCA init.");
	}

}
