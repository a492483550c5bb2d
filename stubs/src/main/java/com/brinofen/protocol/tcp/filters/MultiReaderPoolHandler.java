package com.brinofen.protocol.tcp.filters;

import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.ISocketHandler;

import java.net.Socket;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host server's reader pool: one reader per connection hands each message on it to
 * the handler until the connection closes.
 */
public class MultiReaderPoolHandler implements ISocketHandler {
	private final Logger log;
	private final ISocketHandler handler;
	private final ExecutorService readers = Executors.newCachedThreadPool();
	private final Set sockets = Collections.synchronizedSet(new HashSet());

	public MultiReaderPoolHandler(Logger log, ISocketHandler handler) {
		this.log = log;
		this.handler = handler;
	}

	public void process(final Socket socket, HiMessageContext ctx) {
		sockets.add(socket);
		readers.execute(new Runnable() {
			public void run() {
				try {
					while (!socket.isClosed())
						handler.process(socket, null);
				} catch (RuntimeException e) {
					log.error(e);
				} finally {
					sockets.remove(socket);
					SocketHandlers.close(socket);
				}
			}
		});
	}

	/** Closes every connection, which ends its reader. */
	public void stop() {
		synchronized (sockets) {
			for (Iterator it = sockets.iterator(); it.hasNext();)
				SocketHandlers.close((Socket) it.next());
		}
		readers.shutdown();
	}
}
