/*
 * Frames raw socket messages with an optional length prefix. read fills a message body with the
 * received bytes and marks it as plain text, and write sends a body back with the same framing.
 * The logger comes from the constructor or from setLog and must be set before either call.
 */
package com.brinofen.protocol.tcp;

import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TdAsynMessageInOut extends HiMessageInOut {

	private Logger log;

	public TdAsynMessageInOut(Logger log) {
		super();
		this.log = log;
	}

	public void setLog(Logger log) {
		this.log = log;
	}

	public TdAsynMessageInOut() {
		super();
	}

	public int read(InputStream in, HiMessage msg) throws IOException {
		if (this.log.isDebugEnabled())
			this.log.debug("TdAsynMessageInOut => read");
		ByteArrayOutputStream buf = new ByteArrayOutputStream(
				getSocketBuffer());
		// A prefix length of 0 means there is no length header; otherwise the prefix length and
		// its type drive the framed read.
		if (getPreLen() == 0) {
			HiSocketUtil.read(in, buf);
		} else
			HiSocketUtil.read(in, buf, getPreLen(), getPreLenType());
		// If nothing was received, return 0 and leave the message body unchanged.
		if (0 == buf.size())
			return 0;
		msg.setBody(new HiByteBuffer(buf.toByteArray()));
		msg.setHeadItem("ECT", "text/plain");
		return buf.size();
	}

	public void write(OutputStream out, HiMessage msg) throws IOException {
		// The body must be a HiByteBuffer, as set by read.
		byte[] data = ((HiByteBuffer) msg.getBody()).getBytes();
		if (getPreLen() == 0) {
			HiSocketUtil.write(out, data);
		} else
			HiSocketUtil.write(out, data, getPreLen(), getPreLenType());
		if (this.log.isDebugEnabled())
			this.log.debug("TdAsynMessageInOut => write");
	}

}
