package com.brinofen.framework.event;

import com.brinofen.framework.HiDefaultServer;
import com.brinofen.hilog4j.Logger;

/**
 * Stand-in for the host server's event: the server that fires it and its log.
 */
public class ServerEvent {
	private final HiDefaultServer server;
	private final Logger log;

	public ServerEvent(HiDefaultServer server, Logger log) {
		this.server = server;
		this.log = log;
	}

	public HiDefaultServer getServer() {
		return server;
	}

	public Logger getLog() {
		return log;
	}
}
