/*
 * Frames POS messages on a socket. read takes one message, stores its first 5 bytes as the TPDU
 * header item POS_TPDU and sets the rest as the body. write prepends a TPDU rebuilt from that same
 * header item, so it expects the message to carry POS_TPDU and a HiByteBuffer body. Both
 * directions log a hex dump at info level and honour the configured length prefix.
 */
package net.mirevel.ecss.tcp;

import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.HiSocketUtil;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.mirevel.ecss.util.TdCommonUtil;

/** 
 * POS报文读写:读取时拆出5字节TPDU,发送时重新拼装TPDU
 */
public class TdPOSMessageInOut extends HiMessageInOut {
	
	/**
	 * Default logger for the no-argument constructor; the other constructor replaces it.
	 */
	private Logger log = HiLog.getLogger("Tlv.trc");
	
	public TdPOSMessageInOut(Logger log) {
		super();
		this.log = log;
	}
	
	public TdPOSMessageInOut(){
	}

	/**
	 * 实现报文读取功能
	 */
	public int read(InputStream in, HiMessage msg) throws IOException {
        
        // getSocketBuffer only sets the initial capacity; the stream grows as bytes arrive.
        ByteArrayOutputStream buf =
            new ByteArrayOutputStream(getSocketBuffer());

        //前置长度为0时直接读取,否则按前置长度及其类型读取
        if (getPreLen() == 0)
           HiSocketUtil.read(in, buf);
        else 
           HiSocketUtil.read(in, buf, getPreLen(), getPreLenType());
        
        // When no bytes were read, 0 is returned and msg is left unchanged.
        if(buf.size() == 0) return 0;
        
		if (log.isInfoEnabled()) {
			log.info("["+msg.getRequestId()+"] RECV FROM POS =>");
			log.info(TdCommonUtil.getHexStr(buf.toByteArray()));
		}        
                        
        byte[] data = buf.toByteArray();
        
        
        // Fewer than 5 bytes cannot hold a TPDU and is rejected; exactly 5 bytes gives an empty
        // body.
        if (data.length < 5)
        	throw new IOException("报文长度错误");
        byte[] tpdu = new byte[5];
        System.arraycopy(data, 0, tpdu, 0, 5);
        
        msg.setHeadItem("POS_TPDU", tpdu);
        
        //去除5字节TPDU,剩余部分就是8583报文体
        byte[] d8583 = new byte[data.length-5];
        System.arraycopy(data,5, d8583, 0, data.length-5);
        
        msg.setBody(new HiByteBuffer(d8583));
        msg.setHeadItem("ECT", "text/plain");
        // The count includes the TPDU: 60 bytes read gives a 55-byte body and returns 60.
        return data.length;

		}

	public void write(OutputStream out, HiMessage msg) throws IOException {
		
		//得到body的字节内容
		byte[] data = ((HiByteBuffer) msg.getBody()).getBytes();
		
		
		//在返回体前面拼上5字节TPDU(源地址与目的地址互换)
		byte[] buf = new byte[data.length + 5];
		
        byte[] tpdu = (byte[])msg.getObjectHeadItem("POS_TPDU");
        // The reply TPDU starts with 96, then request bytes 3 and 4, then bytes 1 and 2; a request
        // TPDU of 96,0,1,0,2 becomes 96,0,2,0,1.
        buf[0] = 96;
        buf[1] = tpdu[3];
        buf[2] = tpdu[4];
        buf[3] = tpdu[1];
        buf[4] = tpdu[2];
        System.arraycopy(data, 0, buf, 5, data.length);
        
		if (log.isInfoEnabled()) {
			log.info("["+msg.getRequestId()+"] SEND TO POS=>");
			log.info(TdCommonUtil.getHexStr(buf));
		}
        
		// The length prefix follows read: none when the prefix length is 0, otherwise the
		// configured length and type.
		if (getPreLen() == 0)
       	   HiSocketUtil.write(out, buf);
        else 
           HiSocketUtil.write(out, buf, getPreLen(), getPreLenType());
        
	}
}
