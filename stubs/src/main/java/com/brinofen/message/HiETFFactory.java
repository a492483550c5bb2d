package com.brinofen.message;

import com.brinofen.exception.HiException;

import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in for the host server's ETF factory: builds an ETF tree from XML text.
 */
public class HiETFFactory {

	/** The root element becomes the returned node. */
	public static HiETF createETF(String xml) throws HiException {
		try {
			Element root = DocumentHelper.parseText(xml).getRootElement();
			HiETF etf = new HiETF(root.getName());
			copy(root, etf);
			return etf;
		} catch (DocumentException e) {
			throw new HiException(e);
		}
	}

	public static HiETF createXmlETF() {
		return new HiETF("ROOT");
	}

	private static void copy(Element ele, HiETF node) {
		if (ele.elements().isEmpty())
			node.setValue(ele.getText());
		for (Iterator it = ele.elementIterator(); it.hasNext();) {
			Element child = (Element) it.next();
			copy(child, node.addNode(child.getName()));
		}
	}
}
