/*
 * TCP listener for POS traffic that frames messages with TdPOSMessageInOut and passes each one to
 * the server. buildSocketHandler chains a context filter, a receive filter, the pool handler and a
 * locked send filter around a handler that calls the server. It then wraps that chain in a
 * multi-reader pool, which serverStop stops after the parent shuts down.
 */
package net.mirevel.ecss.tcp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.ISocketHandler;
import com.brinofen.protocol.tcp.filters.MultiReaderPoolHandler;
import com.brinofen.protocol.tcp.filters.SocketHandlers;
import com.brinofen.protocol.tcp.imp.HiTcpListener;

import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * POS报文的Tcp监听
 */
public class TdPOSALMListener extends HiTcpListener {
	/**
	 * Assigned only in buildSocketHandler; serverStop calls stop on it, so the handler must have
	 * been built before the server stops.
	 */
	private MultiReaderPoolHandler readerhandler;
	public TdPOSALMListener(){
		// The inherited msginout is used by both the receive and the send filters.
		msginout = new TdPOSMessageInOut();
	}
	
	@Override
	public void serverInit(ServerEvent event) throws HiException {
		super.serverInit(event);
		if (log.isDebugEnabled()) {
			log.debug("TdPOSALMListener serverInit started.");
		}
	}
	
	@Override
	public void serverStop(ServerEvent event) throws HiException{
		super.serverStop(event);
		readerhandler.stop();
	}
	
    public ISocketHandler buildSocketHandler(){

    	List filters = new ArrayList();
    	filters.add(SocketHandlers.createContextFilter(getServer().getName(), getMsgType()));
    	filters.add(SocketHandlers.receiveMessageFilter(log, msginout));
    	filters.add(getPoolhandler());
    	filters.add(SocketHandlers.lockSendMessageFilter(log, msginout));
    	ISocketHandler handler = new ISocketHandler(){
    		
    	    /**
    	     * 将过滤器构造好的消息交给服务处理,结束后关闭该消息的日志
    	     */
        	public void process(Socket socket, HiMessageContext ctx) {
        		try {
    			    getServer().process(ctx);
    		    } catch(Throwable e) {
    			    log.error(e);
    			    // process declares no checked exceptions, so any error is logged and rethrown
    			    // unchecked; the finally block closes the message's log on both paths.
    			    throw new RuntimeException(e);
    		    } finally{
    		    	HiLog.close(ctx.getCurrentMsg());
    		    }
        	}
        };
        
	    // The filter list wraps the server handler, and the reader pool wraps the result; that
	    // pool is also kept in readerhandler.
	    ISocketHandler ret_handler=buildSocketHandler(filters, handler);
	    readerhandler = SocketHandlers.multiReaderPool(log, ret_handler);
	    return readerhandler;
    }	
	

}
