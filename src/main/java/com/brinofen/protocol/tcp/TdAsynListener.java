/*
 * TCP listener that reads raw messages, passes each one through a filter chain and hands it to the
 * server, with socket reading run through a multi-reader pool. The constructor installs a
 * TdAsynMessageInOut, and serverInit gives it the event's logger. buildSocketHandler assembles the
 * chain and keeps the pool handler, which serverStop later stops.
 */
package com.brinofen.protocol.tcp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.filters.MultiReaderPoolHandler;
import com.brinofen.protocol.tcp.filters.SocketHandlers;
import com.brinofen.protocol.tcp.imp.HiTcpListener;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class TdAsynListener extends HiTcpListener {

	/**
	 * Pool handler created in buildSocketHandler; serverStop calls stop on it, so it must have
	 * been built first.
	 */
	private MultiReaderPoolHandler readerhandler;
	
	public TdAsynListener() {
		super();
		this.msginout = new TdAsynMessageInOut();
	}
	
	public void serverInit(ServerEvent event) throws HiException {
		super.serverInit(event);
	    TdAsynMessageInOut msginout = (TdAsynMessageInOut) this.msginout;
	    // Needed because the no-argument constructor leaves the message codec without a logger,
	    // and its read and write both log through it.
	    msginout.setLog(event.getLog());
	    if (this.log.isDebugEnabled())
	      this.log.debug("TdPOSALMListener serverInit started.");
	  }

	  public void serverStop(ServerEvent event) throws HiException {
	    super.serverStop(event);
	    this.readerhandler.stop();
	  }

	public ISocketHandler buildSocketHandler() {
		// Filters are passed on in this order: context setup, message receive, the inherited pool
		// handler, then the locked message send.
		List filters = new ArrayList();
		filters.add(
				SocketHandlers.createContextFilter(getServer().getName(), getMsgType()));
		filters.add(SocketHandlers.receiveMessageFilter(log, msginout));
		filters.add(getPoolhandler());
		filters.add(SocketHandlers.lockSendMessageFilter(log, msginout));
		ISocketHandler handler = new ISocketHandler(){
			@Override
			public void process(Socket socket, HiMessageContext ctx) {
				try{
					// Innermost step: any failure is logged and rethrown unchecked, and the
					// message's log is closed whether or not processing succeeded.
					getServer().process(ctx);
				}
				catch(Throwable e){
					log.error(e);
					throw new RuntimeException(e);
				}
				finally{
					HiLog.close(ctx.getCurrentMsg());
				}
			}
		};
		ISocketHandler ret_handler = buildSocketHandler(filters,handler);
		// The assembled chain is wrapped in a multi-reader pool, which is both kept for shutdown
		// and returned as the listener's handler.
		readerhandler = SocketHandlers.multiReaderPool(log, ret_handler);
		return readerhandler;
	}
}
