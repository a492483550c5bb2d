package com.brinofen.protocol.tcp;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

/**
 * Stand-in for the host server's pooled TCP connection.
 */
public class HiConnection {
	private final Socket socket;
	private final BlockingQueue idle;
	private long lastUsed = System.currentTimeMillis();

	public HiConnection(Socket socket, BlockingQueue idle) {
		this.socket = socket;
		this.idle = idle;
	}

	public Socket getSocket() {
		return socket;
	}

	public long getLastUsed() {
		return lastUsed;
	}

	public void returnToPool() {
		lastUsed = System.currentTimeMillis();
		idle.offer(this);
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
