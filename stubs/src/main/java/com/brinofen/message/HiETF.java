package com.brinofen.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host server's ETF tree: named nodes with a text value and children. Names are
 * case-insensitive and stored upper case.
 */
public class HiETF {
	private final String name;
	private String value;
	private HiETF parent;
	private final List children = new ArrayList();

	public HiETF(String name) {
		this.name = name.toUpperCase();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public HiETF getParent() {
		return parent;
	}

	public HiETF addNode(String name) {
		HiETF node = new HiETF(name);
		node.parent = this;
		children.add(node);
		return node;
	}

	public HiETF getChildNode(String name) {
		List nodes = getChildNodes(name);
		return nodes.isEmpty() ? null : (HiETF) nodes.get(0);
	}

	public List getChildNodes(String name) {
		List nodes = new ArrayList();
		for (int i = 0; i < children.size(); i++) {
			HiETF node = (HiETF) children.get(i);
			if (node.name.equalsIgnoreCase(name))
				nodes.add(node);
		}
		return nodes;
	}

	public String getChildValue(String name) {
		HiETF node = getChildNode(name);
		return node == null ? null : node.value;
	}

	public void setChildValue(String name, String value) {
		HiETF node = getChildNode(name);
		if (node == null)
			node = addNode(name);
		node.value = value;
	}
}
