package com.brinofen.util;

import java.util.Arrays;

/**
 * Stand-in for the host server's growable byte buffer.
 */
public class HiByteBuffer {
	private byte[] buf;
	private int len;

	public HiByteBuffer(byte[] data) {
		buf = data.clone();
		len = data.length;
	}

	public HiByteBuffer(int capacity) {
		buf = new byte[capacity];
	}

	public int length() {
		return len;
	}

	public byte[] getBytes() {
		return Arrays.copyOf(buf, len);
	}

	/** Throws IndexOutOfBoundsException when the range leaves the buffer's content. */
	public byte[] subbyte(int start, int count) {
		if (start < 0 || count < 0 || start + count > len)
			throw new IndexOutOfBoundsException("subbyte(" + start + ", " + count + ") of " + len + " bytes");
		return Arrays.copyOfRange(buf, start, start + count);
	}

	public void append(byte[] data) {
		if (len + data.length > buf.length)
			buf = Arrays.copyOf(buf, Math.max(buf.length * 2, len + data.length));
		System.arraycopy(data, 0, buf, len, data.length);
		len += data.length;
	}
}
