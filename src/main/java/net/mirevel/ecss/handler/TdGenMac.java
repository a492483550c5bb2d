/*
 * Replaces the trailing 8-byte MAC slot of outgoing message bodies with a MAC computed by a remote
 * encryption service. serverInit creates the service client. For messages whose SCH header begins
 * with rq, process strips the slot, sends the remaining bytes as hex together with the terminal id
 * and flag from the headers, and appends the decoded result. Any other message goes to
 * processResponse.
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
import com.hkrt.cyp.bean.RetData;
import com.hkrt.cyp.service.CypSrv;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/*
 * 从消息体提取mac数据，并和系统配置mac密匙放入加密机计算
 * */
public class TdGenMac implements IHandler,IServerInitListener{
	/**
	 * Trace log shared by all calls of this handler.
	 */
	Logger if_log = HiLog.getLogger("GenMac.trc");
	/**
	 * Service client; it is null until serverInit runs, so process must not be called before then.
	 */
	private CypSrv cp;

	@Override
	public void process(HiMessageContext ctx) throws HiException {
		if(if_log.isInfoEnabled())
			if_log.info("process GenMac start ");
		HiMessage msg = ctx.getCurrentMsg();
		String rq_or_rp = msg.getHeadItem("SCH");
		// SCH must be at least two characters long, or substring throws.
		if(rq_or_rp.substring(0, 2).equals("rq"))
			processRequest(msg);
		else
			processResponse(msg);
		if(if_log.isInfoEnabled())
			if_log.info("process GenMac exec ");
	}
	
	/*
	 * 请求消息处理
	 * */
	public void processRequest(HiMessage msg) throws HiException{
		HiByteBuffer buf  = (HiByteBuffer) msg.getBody();
		if(if_log.isInfoEnabled()){
			if_log.info("=>" + new String(Hex.encodeHex(buf.getBytes())));
		}
		// Everything except the last 8 bytes is the MAC input; a 40-byte body, for example, sends
		// 32 bytes for calculation.
		byte[] src_data = buf.subbyte(0, buf.length() - 8);  //原始数据
		//调用加密机计算mac
		String vPosId = msg.getHeadItem("TERMID");
		String vflag  = msg.getHeadItem("VFLAG");
		// VFLAG must be a decimal integer; a missing or non-numeric header fails the parse.
		RetData retdat = cp.calculateMac(vPosId, Integer.parseInt(vflag), new String(Hex.encodeHex(src_data)));
		byte[] macdata = null;
		// Only return code 1 counts as success; otherwise the service's text is put into the
		// error.
		if(retdat.getRetCode() != 1)
			throw new HiException("999999-MAC计算失败: [" + retdat.getRetStr() + "]");
		try {
			macdata = Hex.decodeHex(retdat.getRetStr().toCharArray());
		} catch (DecoderException e) {
			throw new HiException("999999-MAC转码失败");
		}
		//mac数据填入原来位置
		HiByteBuffer newbuf = new HiByteBuffer(src_data); 
		// The MAC goes where the old 8 bytes were, so the body keeps its length when the decoded
		// MAC is 8 bytes.
		newbuf.append(macdata);
		msg.setBody(newbuf);
		if(if_log.isInfoEnabled()){
			if_log.info(new String(Hex.encodeHex(newbuf.getBytes())));
		}
	}
	
	/*
	 * 应答消息处理
	 * */
	public void processResponse(HiMessage msg){
		
	}
	
	@Override
	public void serverInit(ServerEvent se) throws HiException {
		cp = new CypSrv("203.0.113.10",6666);  //加密机服务器IP和端口 
		if_log.info("GenMac init.");
	}
	
	/**
	 * Stand-alone run: serverInit ignores its event, so null is accepted. One fixed body with
	 * TERMID and VFLAG headers is then pushed through processRequest.
	 */
	public static void main(String[] args) throws Exception{
		TdGenMac gen = new TdGenMac();
		gen.serverInit(null);
		HiMessage msg = new HiMessage();
		byte[] buf = Hex.decodeHex("08202020008000c0001191000000016100323032363230303133303131313031353831323030313100063031303030300000000000000ddd".toCharArray());
		HiByteBuffer datbuf = new HiByteBuffer(buf);
		msg.setBody(datbuf);
		msg.setHeadItem("TERMID", "20262001");
		msg.setHeadItem("VFLAG", "1");
		gen.processRequest(msg);
	}

}
