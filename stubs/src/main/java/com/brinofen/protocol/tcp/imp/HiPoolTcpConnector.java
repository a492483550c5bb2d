package com.brinofen.protocol.tcp.imp;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessage;
import com.brinofen.protocol.tcp.HiConnection;
import com.brinofen.protocol.tcp.HiSocketUtil;
import com.brinofen.util.HiByteBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the host server's pooled TCP connector: up to capacity connections to host:port,
 * each message sent and its reply read with a 2-byte binary length prefix.
 */
public class HiPoolTcpConnector {
	/** Every connection the pool has opened and not yet dropped. */
	protected List connections = Collections.synchronizedList(new ArrayList());
	private final BlockingQueue idle = new LinkedBlockingQueue();
	private int capacity = 10;
	private long expirationTimeout = 60;
	private String host;
	private int port;

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getCapacity() {
		return capacity;
	}

	public void setCapacity(int capacity) {
		this.capacity = capacity;
	}

	/** Seconds an idle connection is kept before it is closed instead of reused. */
	public void setExpirationTimeout(int seconds) {
		this.expirationTimeout = seconds;
	}

	/** An idle connection still in connections and not expired, or a new one below capacity, or the next one returned. */
	public HiConnection getConnection() throws IOException, InterruptedException {
		synchronized (this) {
			HiConnection conn;
			while ((conn = (HiConnection) idle.poll()) != null) {
				if (connections.contains(conn) && System.currentTimeMillis() - conn.getLastUsed() <= expirationTimeout * 1000)
					return conn;
				drop(conn);
			}
			if (connections.size() < capacity) {
				conn = new HiConnection(new Socket(host, port), idle);
				connections.add(conn);
				return conn;
			}
		}
		return (HiConnection) idle.take();
	}

	/** Sends the message's body and leaves the reply in it. */
	public void sendReceive(HiMessage msg) throws HiException {
		HiConnection conn;
		try {
			conn = getConnection();
		} catch (Exception e) {
			throw new HiException(e);
		}
		try {
			Socket socket = conn.getSocket();
			HiSocketUtil.write(socket.getOutputStream(), ((HiByteBuffer) msg.getBody()).getBytes(), 2, "bin");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			HiSocketUtil.read(socket.getInputStream(), buf, 2, "bin");
			if (buf.size() == 0)
				throw new IOException("connection closed by peer");
			msg.setBody(new HiByteBuffer(buf.toByteArray()));
			conn.returnToPool();
		} catch (IOException e) {
			drop(conn);
			throw new HiException(e);
		}
	}

	private void drop(HiConnection conn) {
		conn.close();
		connections.remove(conn);
	}
}
