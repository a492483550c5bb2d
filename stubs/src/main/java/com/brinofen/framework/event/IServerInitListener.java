package com.brinofen.framework.event;

import com.brinofen.exception.HiException;

/**
 * Stand-in for the host server's event interface, fired by HiDefaultServer.
 */
public interface IServerInitListener {
	void serverInit(ServerEvent event) throws HiException;
}
