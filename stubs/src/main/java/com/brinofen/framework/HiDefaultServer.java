package com.brinofen.framework;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.IServerStartListener;
import com.brinofen.framework.event.IServerStopListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server: runs its handlers on each message, the request leg (head item SCH
 * "rq") in order and the reply leg (SCH "rp") in reverse, and fires the server events on its
 * components (its handlers and listeners).
 */
public class HiDefaultServer {
	private final String name;
	private final Logger log;
	private final List handlers = new ArrayList();
	private final List components = new ArrayList();

	public HiDefaultServer(String name) {
		this.name = name;
		this.log = Logger.getLogger(name);
	}

	public String getName() {
		return name;
	}

	public void addHandler(IHandler handler) {
		handlers.add(handler);
		components.add(handler);
	}

	public void addComponent(Object component) {
		components.add(component);
	}

	public void process(HiMessageContext ctx) throws HiException {
		ctx.getCurrentMsg().setHeadItem("SCH", "rq");
		for (int i = 0; i < handlers.size(); i++)
			((IHandler) handlers.get(i)).process(ctx);
		ctx.getCurrentMsg().setHeadItem("SCH", "rp");
		for (int i = handlers.size() - 1; i >= 0; i--)
			((IHandler) handlers.get(i)).process(ctx);
	}

	/** serverInit, then serverStart, on every component. */
	public void start() throws HiException {
		ServerEvent event = new ServerEvent(this, log);
		for (int i = 0; i < components.size(); i++)
			if (components.get(i) instanceof IServerInitListener)
				((IServerInitListener) components.get(i)).serverInit(event);
		for (int i = 0; i < components.size(); i++)
			if (components.get(i) instanceof IServerStartListener)
				((IServerStartListener) components.get(i)).serverStart(event);
	}

	/** serverStop, then serverDestroy, on every component. */
	public void stop() throws HiException {
		ServerEvent event = new ServerEvent(this, log);
		for (int i = 0; i < components.size(); i++)
			if (components.get(i) instanceof IServerStopListener)
				((IServerStopListener) components.get(i)).serverStop(event);
		for (int i = 0; i < components.size(); i++)
			if (components.get(i) instanceof IServerDestroyListener)
				((IServerDestroyListener) components.get(i)).serverDestroy(event);
	}
}
