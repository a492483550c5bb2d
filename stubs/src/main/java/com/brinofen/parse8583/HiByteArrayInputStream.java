package com.brinofen.parse8583;

import java.io.ByteArrayInputStream;

/**
 * Stand-in for the host server's 8583 input: the bytes of one message.
 */
public class HiByteArrayInputStream extends ByteArrayInputStream {

	public HiByteArrayInputStream(byte[] data) {
		super(data);
	}
}
