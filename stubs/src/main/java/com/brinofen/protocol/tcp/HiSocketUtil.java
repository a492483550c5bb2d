package com.brinofen.protocol.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host server's socket reads and writes, with or without a length prefix.
 */
public class HiSocketUtil {

	/** Reads what one read of the socket gives; nothing at end of stream. */
	public static void read(InputStream in, ByteArrayOutputStream buf) throws IOException {
		byte[] b = new byte[4096];
		int n = in.read(b);
		if (n > 0)
			buf.write(b, 0, n);
	}

	/** Reads one length-prefixed message; nothing when the stream ends before its prefix. */
	public static void read(InputStream in, ByteArrayOutputStream buf, int preLen, String preLenType) throws IOException {
		int first = in.read();
		if (first < 0)
			return;
		byte[] head = new byte[preLen];
		head[0] = (byte) first;
		DataInputStream din = new DataInputStream(in);
		din.readFully(head, 1, preLen - 1);
		int len = 0;
		if ("asc".equalsIgnoreCase(preLenType))
			len = Integer.parseInt(new String(head, "ISO-8859-1").trim());
		else
			for (int i = 0; i < preLen; i++)
				len = (len << 8) | (head[i] & 0xff);
		byte[] data = new byte[len];
		din.readFully(data);
		buf.write(data);
	}

	public static void write(OutputStream out, byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	public static void write(OutputStream out, byte[] data, int preLen, String preLenType) throws IOException {
		byte[] head = new byte[preLen];
		if ("asc".equalsIgnoreCase(preLenType)) {
			String s = String.valueOf(data.length);
			while (s.length() < preLen)
				s = "0" + s;
			head = s.getBytes("ISO-8859-1");
		} else
			for (int i = 0; i < preLen; i++)
				head[i] = (byte) (data.length >>> (8 * (preLen - 1 - i)));
		out.write(head);
		write(out, data);
	}
}
