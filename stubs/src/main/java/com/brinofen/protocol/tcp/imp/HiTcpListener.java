package com.brinofen.protocol.tcp.imp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.IServerStartListener;
import com.brinofen.framework.event.IServerStopListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.HiMessageInOut;
import com.brinofen.protocol.tcp.ISocketHandler;
import com.brinofen.protocol.tcp.filters.SocketHandlers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host server's TCP listener: on serverStart it listens on its port (loopback) and
 * hands each connection to the handler that buildSocketHandler() makes; serverStop closes the port.
 */
public abstract class HiTcpListener implements IServerInitListener, IServerStartListener, IServerStopListener {
	protected HiMessageInOut msginout;
	protected Logger log = Logger.getLogger("tcp.trc");
	private HiDefaultServer server;
	private int port;
	private ServerSocket serverSocket;
	private ExecutorService workers;
	private Thread acceptor;

	public void setPort(int port) {
		this.port = port;
	}

	public void setPreLen(int preLen) {
		msginout.setPreLen(preLen);
	}

	public void setPreLenType(String preLenType) {
		msginout.setPreLenType(preLenType);
	}

	public HiDefaultServer getServer() {
		return server;
	}

	public String getMsgType() {
		return "PLTIN0";
	}

	/** The filter that hands each message to a worker of the listener's pool. */
	public SocketHandlers.Filter getPoolhandler() {
		return SocketHandlers.poolFilter(log, workers);
	}

	public abstract ISocketHandler buildSocketHandler();

	/** The filters, in order, in front of the handler. */
	public ISocketHandler buildSocketHandler(List filters, ISocketHandler handler) {
		ISocketHandler next = handler;
		for (int i = filters.size() - 1; i >= 0; i--) {
			final SocketHandlers.Filter filter = (SocketHandlers.Filter) filters.get(i);
			final ISocketHandler rest = next;
			next = new ISocketHandler() {
				public void process(Socket socket, HiMessageContext ctx) {
					filter.process(socket, ctx, rest);
				}
			};
		}
		return next;
	}

	public void serverInit(ServerEvent event) throws HiException {
		server = event.getServer();
		log = event.getLog();
	}

	public void serverStart(ServerEvent event) throws HiException {
		workers = Executors.newCachedThreadPool();
		final ISocketHandler handler = buildSocketHandler();
		try {
			serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new HiException(e);
		}
		acceptor = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket socket = serverSocket.accept();
						if (serverSocket.isClosed()) {
							socket.close();
							return;
						}
						handler.process(socket, null);
					}
				} catch (IOException e) {
					// the port was closed by serverStop
				}
			}
		}, "listener-" + port);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/** Returns once the port is closed: the socket is released when its acceptor leaves accept(). */
	public void serverStop(ServerEvent event) throws HiException {
		try {
			serverSocket.close();
			acceptor.join();
		} catch (Exception e) {
			throw new HiException(e);
		}
		workers.shutdown();
	}
}
