/*
 * Checks TdSynLongConnector's pool of long connections against a local echo peer that counts the
 * connections it accepts and sees end. Four sends over a pool of three must open exactly three
 * connections, stop must end all three, and a restart must open three new ones. Each peer thread
 * answers using the same 2-byte length framing, prefixing "RE:".
 */
package com.brinofen.protocol.tcp;

import static org.junit.Assert.assertEquals;

import com.brinofen.framework.HiDefaultServer;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TdSynLongConnectorTest {

	@Test
	public void opensPoolReusesItAndClosesIt() throws Exception {
		final ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		final AtomicInteger opened = new AtomicInteger();
		final AtomicInteger closed = new AtomicInteger();
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					final Socket s = peer.accept();
					opened.incrementAndGet();
					new Thread(() -> {
						try {
							DataInputStream in = new DataInputStream(s.getInputStream());
							DataOutputStream out = new DataOutputStream(s.getOutputStream());
							while (true) {
								byte[] req = new byte[in.readUnsignedShort()];
								in.readFully(req);
								// The reply length adds 3 bytes for the "RE:" prefix.
								out.writeShort(req.length + 3);
								out.write(("RE:" + new String(req)).getBytes());
							}
						} catch (IOException e) {
							// readUnsignedShort throws EOFException once the connector closes its
							// side, so each ended connection is counted once here.
							closed.incrementAndGet();
						}
					}).start();
				}
			} catch (IOException e) {
				// peer closed
			}
		});
		acceptor.start();

		TdSynLongConnector connector = new TdSynLongConnector();
		connector.setHost(InetAddress.getLoopbackAddress().getHostAddress());
		connector.setPort(peer.getLocalPort());
		// With three connections the fourth send must reuse one of them rather than open a fourth.
		connector.setConNum(3);
		HiDefaultServer server = new HiDefaultServer("OUT");
		server.addComponent(connector);
		server.start();
		for (int i = 0; i < 4; i++)
			send(connector, "m" + i);
		awaitCount(opened, 3);
		assertEquals(3, opened.get());
		// Stop must close every pooled socket, which each peer thread sees as end of stream.
		server.stop();
		awaitCount(closed, 3);
		assertEquals(3, closed.get());
		// a restart opens fresh connections and hands out none of the closed ones
		server.start();
		send(connector, "a");
		send(connector, "b");
		// a connect completes before the peer's accept counts it
		awaitCount(opened, 6);
		// Only two sends follow the restart, yet six connections are expected, so start opens the
		// full pool of three.
		assertEquals(6, opened.get());
		server.stop();
		peer.close();
	}

	/**
	 * Polls every 20 ms for up to 250 rounds, about 5 seconds, and returns quietly so that the
	 * following assertEquals reports any shortfall.
	 */
	private static void awaitCount(AtomicInteger count, int value) throws InterruptedException {
		for (int i = 0; i < 250 && count.get() < value; i++)
			Thread.sleep(20);
	}

	private static void send(TdSynLongConnector connector, String text) throws Exception {
		HiMessageContext ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setBody(new HiByteBuffer(text.getBytes()));
		ctx.setCurrentMsg(msg);
		connector.process(ctx);
		// process replaces the message body with the peer's reply, so the same message is checked
		// afterwards.
		assertEquals("RE:" + text, new String(((HiByteBuffer) msg.getBody()).getBytes()));
	}
}
