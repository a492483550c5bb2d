/*
 * Pooled TCP connector that keeps a fixed number of long-lived connections. On server start it
 * opens the pool up to capacity, and on stop it closes every pooled connection. In between, each
 * message is sent and its reply received over a pooled connection.
 */
package com.brinofen.protocol.tcp;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerStartListener;
import com.brinofen.framework.event.IServerStopListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.imp.HiPoolTcpConnector;
import com.brinofen.pubinterface.IHandler;

import java.io.IOException;
import java.util.Iterator;

public class TdSynLongConnector extends HiPoolTcpConnector implements IServerStartListener, IServerStopListener, IHandler{

	/**
	 * Pool size, default 10; setConNum keeps this field and the pool capacity in step.
	 */
	private int conNum = 10;
	
	public void setConNum(int num){
		this.conNum = num;
		this.setCapacity(conNum);
	}
	
	public void initConnection() throws IOException, InterruptedException{
	    // Connections are set never to expire in practice, so the pre-opened ones stay in the
	    // pool.
	    this.setExpirationTimeout(Integer.MAX_VALUE);
		HiConnection[] conns = new HiConnection[getCapacity()];
		// All connections are borrowed before any is returned, so one just returned cannot be
		// handed out again inside the loop, and the pool ends up holding capacity connections.
		for(int i = 0; i < getCapacity(); i++)
			conns[i] = this.getConnection();
		for(int i = 0; i < getCapacity(); i++)
			conns[i].returnToPool();
	}
	
	public void closeConnection(){
		Iterator iter = connections.iterator();
		while(iter.hasNext()){
			HiConnection conn = (HiConnection)iter.next();
			conn.close();
		}
		// Clearing after closing leaves no closed connection in the pool.
		connections.clear();
	}
	
	@Override
	public void serverStart(ServerEvent event) throws HiException {
		try{
			initConnection();
		}
		catch(Exception e){
			throw new HiException(e);
		}
	}

	@Override
	public void serverStop(ServerEvent event) throws HiException {
		closeConnection();
	}

	@Override
	public void process(HiMessageContext ctx) throws HiException {
		sendReceive(ctx.getCurrentMsg());
	}

}
