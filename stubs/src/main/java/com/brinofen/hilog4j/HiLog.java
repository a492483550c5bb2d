package com.brinofen.hilog4j;

import com.brinofen.message.HiMessage;

/**
 * Stand-in for the host server's log registry: a message's log is named after its request id.
 */
public class HiLog {

	public static Logger getLogger(String name) {
		return Logger.getLogger(name);
	}

	public static Logger getLogger(HiMessage msg) {
		return Logger.getLogger(msg.getRequestId());
	}

	/** Standard error stays open: nothing to close. */
	public static void close(HiMessage msg) {
	}
}
