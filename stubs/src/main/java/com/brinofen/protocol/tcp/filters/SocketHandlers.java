package com.brinofen.protocol.tcp.filters;

import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.ISocketHandler;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the host server's socket filters. A listener chains them in front of its handler,
 * one message at a time: each filter does its part and hands on to the next.
 */
public class SocketHandlers {

	public interface Filter {
		void process(Socket socket, HiMessageContext ctx, ISocketHandler next);
	}

	/** A new context holding a new message for the named server. */
	public static Filter createContextFilter(final String serverName, final String msgType) {
		return new Filter() {
			public void process(Socket socket, HiMessageContext ctx, ISocketHandler next) {
				ctx = new HiMessageContext();
				HiMessage msg = new HiMessage();
				msg.setHeadItem("SRN", serverName);
				msg.setHeadItem("SMT", msgType);
				ctx.setCurrentMsg(msg);
				HiContext.setCurrentContext(ctx);
				next.process(socket, ctx);
			}
		};
	}

	/** Reads one message into the context's message; at end of stream closes the connection. */
	public static Filter receiveMessageFilter(final Logger log, final HiMessageInOut msginout) {
		return new Filter() {
			public void process(Socket socket, HiMessageContext ctx, ISocketHandler next) {
				int n = 0;
				try {
					n = msginout.read(socket.getInputStream(), ctx.getCurrentMsg());
				} catch (IOException e) {
					log.error(e);
				}
				if (n > 0)
					next.process(socket, ctx);
				else
					close(socket);
			}
		};
	}

	/** Hands the rest of the chain to a worker of the pool, so the next message can be read. */
	public static Filter poolFilter(final Logger log, final ExecutorService pool) {
		return new Filter() {
			public void process(final Socket socket, final HiMessageContext ctx, final ISocketHandler next) {
				pool.execute(new Runnable() {
					public void run() {
						try {
							HiContext.setCurrentContext(ctx);
							next.process(socket, ctx);
						} catch (RuntimeException e) {
							log.error(e);
						}
					}
				});
			}
		};
	}

	/** Runs the rest of the chain, then writes the reply, one writer at a time on the connection. */
	public static Filter lockSendMessageFilter(final Logger log, final HiMessageInOut msginout) {
		return new Filter() {
			public void process(Socket socket, HiMessageContext ctx, ISocketHandler next) {
				next.process(socket, ctx);
				synchronized (socket) {
					try {
						msginout.write(socket.getOutputStream(), ctx.getCurrentMsg());
					} catch (IOException e) {
						log.error(e);
					}
				}
			}
		};
	}

	public static MultiReaderPoolHandler multiReaderPool(Logger log, ISocketHandler handler) {
		return new MultiReaderPoolHandler(log, handler);
	}

	static void close(Socket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
