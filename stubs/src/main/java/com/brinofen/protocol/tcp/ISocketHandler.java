package com.brinofen.protocol.tcp;

import com.brinofen.message.HiMessageContext;

import java.net.Socket;

/**
 * Stand-in for the host server's socket handler: handles one connection, or one message on it.
 */
public interface ISocketHandler {
	void process(Socket socket, HiMessageContext ctx);
}
