/*
 * Drives TdAsynListener over a real loopback socket, with a handler that prefixes "RE:" to each
 * request body. It checks that two length-prefixed requests sent back to back are both answered
 * and that closing the client's output ends the connection. It also checks that stopping the
 * server closes an idle connection and frees the listening port.
 */
package com.brinofen.protocol.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinofen.framework.HiDefaultServer;
import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class TdAsynListenerTest {

	@Test
	public void answersBackToBackRequestsAndFreesPortOnStop() throws Exception {
		// Port 0 lets the system pick a free port; the probe is closed again so the listener can
		// bind that port.
		ServerSocket probe = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		int port = probe.getLocalPort();
		probe.close();
		HiDefaultServer server = new HiDefaultServer("ASYN");
		TdAsynListener listener = new TdAsynListener();
		listener.setPort(port);
		server.addComponent(listener);
		server.addHandler(ctx -> {
			HiMessage msg = ctx.getCurrentMsg();
			if (msg.getHeadItem("SCH").equals("rq"))
				msg.setBody(new HiByteBuffer(("RE:" + new String(((HiByteBuffer) msg.getBody()).getBytes())).getBytes()));
		});
		server.start();
		Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		// Each request is a 2-byte big-endian length followed by that many bytes, the framing that
		// writeShort and readUnsignedShort use.
		out.writeShort(2);
		out.write("r1".getBytes());
		out.writeShort(2);
		out.write("r2".getBytes());
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		// The replies go into a set, so the assertion does not depend on the order of the two
		// answers.
		Set replies = new HashSet();
		for (int i = 0; i < 2; i++) {
			byte[] reply = new byte[in.readUnsignedShort()];
			in.readFully(reply);
			replies.add(new String(reply));
		}
		assertEquals(new HashSet(java.util.Arrays.asList("RE:r1", "RE:r2")), replies);
		// Half-closing lets the server see end of stream while the client can still read.
		socket.shutdownOutput();
		assertEquals(-1, in.read()); // at the end of the requests its reader ends and closes the connection
		socket.close();

		Socket idle = new Socket(InetAddress.getLoopbackAddress(), port);
		out = new DataOutputStream(idle.getOutputStream());
		out.writeShort(2);
		out.write("r3".getBytes());
		in = new DataInputStream(idle.getInputStream());
		// Reading the reply shows the reader for this connection has started before stop is
		// called.
		in.readFully(new byte[in.readUnsignedShort()]); // its reader is running, then waits idle
		server.stop();
		assertEquals(-1, idle.getInputStream().read()); // serverStop has stopped its reader
		idle.close();
		try {
			// A ConnectException here means nothing listens on the port after stop.
			new Socket(InetAddress.getLoopbackAddress(), port).close();
			fail("port still open");
		} catch (ConnectException e) {
			// the port is closed
		}
	}
}
