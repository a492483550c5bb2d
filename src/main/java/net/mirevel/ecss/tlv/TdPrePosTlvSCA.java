/*
 * Converts message bodies between hex text and raw bytes around an exchange with the peer. process
 * picks the direction from the SCH head item: rq means a request, whose hex-text body is decoded
 * to bytes, and anything else is a response, whose bytes are re-encoded as hex text. Both
 * directions log the raw bytes with the request id.
 */
package net.mirevel.ecss.tlv;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;

import net.mirevel.ecss.util.TdCommonUtil;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * TLV转换支持(SCA组件)
 *
 */
public class TdPrePosTlvSCA implements IHandler,IServerInitListener{
	Logger log = Logger.getLogger("Tlv.trc");

	@Override
	public void process(HiMessageContext ctx) throws HiException {
		HiMessage msg = ctx.getCurrentMsg();
		String rq_or_rp = msg.getHeadItem("SCH");
		// A SCH value shorter than two characters makes substring throw, and any value not
		// starting with rq is handled as a response.
		if(rq_or_rp.substring(0, 2).equals("rq"))
			this.processRequest(msg);
		else
			this.processResponse(msg);
	}

	@Override
	public void serverInit(ServerEvent se) throws HiException {
		
	}
	/**
	 * 请求报文处理
	 * @param msg	消息对象
	 * @throws HiException
	 */
	public void processRequest(HiMessage msg) throws HiException {
		HiByteBuffer buf = (HiByteBuffer) msg.getBody();
		
		try {
			// Needs an even count of hex digits; an odd count or a non-hex character raises
			// DecoderException, which is rethrown as HiException.
			msg.setBody(new HiByteBuffer(Hex.decodeHex(new String(buf.getBytes()).toCharArray())));
		} catch (DecoderException e) {
			throw new HiException(e.toString());
		}
		if (log.isInfoEnabled()) {
			log.info("[" + msg.getRequestId() + "] SEND TO EPS =>");
			log.info(TdCommonUtil.getHexStr(((HiByteBuffer) msg.getBody()).getBytes()));
		
		}
	}

	/**
	 * 响应报文处理
	 * @param msg	消息对象
	 * @throws HiException
	 */
	public void processResponse(HiMessage msg) throws HiException {
		HiByteBuffer buf = (HiByteBuffer) msg.getBody();
		if (log.isInfoEnabled()) {
			log.info("[" + msg.getRequestId() + "] RECV FROM EPS =>");
			log.info(TdCommonUtil.getHexStr(buf.getBytes()));
		}
		msg.setBody(new HiByteBuffer(new String(Hex.encodeHex(buf.getBytes())).getBytes()));
	}
}
