package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host server's message: head items and a body (an ETF tree or a byte buffer).
 */
public class HiMessage {
	private static final AtomicLong seq = new AtomicLong();
	private final String requestId = "REQ" + seq.incrementAndGet();
	private final Map head = new HashMap();
	private Object body;

	public String getRequestId() {
		return requestId;
	}

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public HiETF getETFBody() {
		return (HiETF) body;
	}

	public String getHeadItem(String name) {
		Object value = head.get(name);
		return value == null ? null : value.toString();
	}

	public Object getObjectHeadItem(String name) {
		return head.get(name);
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public void addHeadItem(String name, Object value) {
		head.put(name, value);
	}
}
