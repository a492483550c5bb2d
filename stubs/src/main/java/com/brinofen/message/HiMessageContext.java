package com.brinofen.message;

import com.brinofen.data.HiDataBaseUtil;
import com.brinofen.util.HiICSProperty;

import java.io.File;

import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the host server's message context: the current message, the business settings of
 * etc/BUSCFG.XML and the database.
 */
public class HiMessageContext extends HiContext {
	private HiMessage currentMsg;

	public HiMessage getCurrentMsg() {
		return currentMsg;
	}

	public void setCurrentMsg(HiMessage msg) {
		this.currentMsg = msg;
	}

	/** SystemConfig/ParaList/key of etc/BUSCFG.XML under the work directory; null when absent. */
	public String getBCFG(String key) {
		try {
			File file = new File(HiICSProperty.getWorkDir(), "etc/BUSCFG.XML");
			Node node = new SAXReader().read(file).selectSingleNode("/SystemConfig/ParaList/" + key);
			return node == null ? null : node.getText();
		} catch (Exception e) {
			return null;
		}
	}

	public HiDataBaseUtil getDataBaseUtil() {
		return new HiDataBaseUtil();
	}
}
