package com.brinofen.protocol.tcp;

import com.brinofen.message.HiMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host server's message reader and writer. Framing is length-prefixed by default:
 * a 2-byte binary length before each message; preLen 0 means no prefix.
 */
public abstract class HiMessageInOut {
	private int preLen = 2;
	private String preLenType = "bin";

	public int getPreLen() {
		return preLen;
	}

	public void setPreLen(int preLen) {
		this.preLen = preLen;
	}

	/** "bin": big-endian binary; "asc": zero-padded decimal digits. */
	public String getPreLenType() {
		return preLenType;
	}

	public void setPreLenType(String preLenType) {
		this.preLenType = preLenType;
	}

	public int getSocketBuffer() {
		return 4096;
	}

	/** Returns the count of bytes read, 0 when the peer has closed. */
	public abstract int read(InputStream in, HiMessage msg) throws IOException;

	public abstract void write(OutputStream out, HiMessage msg) throws IOException;
}
