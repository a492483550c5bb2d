package com.brinofen.pubinterface;

import com.brinofen.exception.HiException;
import com.brinofen.message.HiMessageContext;

/**
 * Stand-in for the host server's handler interface: one step of a server's message processing.
 */
public interface IHandler {
	void process(HiMessageContext ctx) throws HiException;
}
