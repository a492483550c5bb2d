/*
 * Drives TdPOSALMListener end to end over a loopback socket. An HiDefaultServer holds the listener
 * as a component and a handler that acts only on the request leg (SCH "rq"), so the leg runs once
 * per message. The handler records the POS_TPDU head item and the body, then replaces the body
 * with "RE:" plus its text. start() must run before the client connects. stop() sits in finally so
 * the listener is shut down even when an assertion fails.
 */
package net.mirevel.ecss.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brinofen.framework.HiDefaultServer;
import com.brinofen.message.HiMessage;
import com.brinofen.util.HiByteBuffer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import net.mirevel.ecss.util.TdCommonUtil;

import org.junit.Test;

public class TdPOSALMListenerTest {

	/**
	 * Binding port 0 lets the system choose a free port. Closing the socket then returns that
	 * number for the listener to bind.
	 */
	static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/** Length prefix of 4 ASCII digits, as set on the listener. */
	private static String exchange(Socket socket, String hex) throws Exception {
		byte[] frame = TdCommonUtil.hex2byte(hex);
		OutputStream out = socket.getOutputStream();
		out.write(String.format("%04d", frame.length).getBytes());
		out.write(frame);
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] head = new byte[4];
		in.readFully(head);
		// The 4-byte head is ASCII decimal, so "0009" gives a 9-byte reply. readFully blocks until
		// every byte has arrived.
		byte[] reply = new byte[Integer.parseInt(new String(head))];
		in.readFully(reply);
		return TdCommonUtil.getHexStr(reply);
	}

	@Test
	public void answersPosFramesWithTpduSwapped() throws Exception {
		final StringBuilder seen = new StringBuilder();
		HiDefaultServer server = new HiDefaultServer("POS");
		TdPOSALMListener listener = new TdPOSALMListener();
		int port = freePort();
		listener.setPort(port);
		listener.setPreLen(4);
		listener.setPreLenType("asc");
		server.addComponent(listener);
		server.addHandler(ctx -> {
			HiMessage msg = ctx.getCurrentMsg();
			if (msg.getHeadItem("SCH").equals("rq")) {
				byte[] body = ((HiByteBuffer) msg.getBody()).getBytes();
				seen.append(TdCommonUtil.getHexStr((byte[]) msg.getObjectHeadItem("POS_TPDU"))).append(' ').append(new String(body)).append(';');
				msg.setBody(new HiByteBuffer(("RE:" + new String(body)).getBytes()));
			}
		});
		server.start();
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// The reply's TPDU is the sent one with its two-byte halves traded: 60 0001 0002 comes
			// back as 60 0002 0001. Both frames share one connection, so the listener has to keep
			// it open after the first reply.
			assertEquals("6000020001" + TdCommonUtil.getHexStr("RE:one".getBytes()), exchange(socket, "6000010002" + TdCommonUtil.getHexStr("one".getBytes())));
			assertEquals("6000020001" + TdCommonUtil.getHexStr("RE:two".getBytes()), exchange(socket, "6000010002" + TdCommonUtil.getHexStr("two".getBytes())));
		} finally {
			server.stop();
		}
		// The handler saw the TPDU exactly as the client sent it, in order for both frames. The
		// swap is therefore applied only to the outgoing reply.
		assertEquals("6000010002 one;6000010002 two;", seen.toString());
	}
}
