package net.mirevel.ecss.util;

import com.brinofen.exception.HiException;
import com.brinofen.util.HiICSProperty;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class TdBuscfgHelper {

	/**
	 * 从etc/BUSCFG.XML中获取参数
	 */
	public static String getBCFG(String key) throws HiException {
		String ret = null;
		Document doc = getBCFGDocument();
		// Each call reads and parses the file again. The key goes into the XPath as given,
		// so it must be an element path under ParaList.
		Node node = doc.selectSingleNode("//SystemConfig/ParaList/" + key);
		if (node == null) {
			// A missing node and blank text both throw, so callers never get null or
			// whitespace-only text.
			throw new HiException("从etc/BUSCFG.XML参数：" + key +"不存在");
		}
		ret = node.getText();
		if (StringUtils.isBlank(ret)) {
			throw new HiException("从etc/BUSCFG.XML参数：" + key +"为空");
		}
		return  ret;
	}

	public static Document getBCFGDocument() throws HiException {
		Document doc = null;
		String buscfg = HiICSProperty.getWorkDir() + "/etc/BUSCFG.XML";
		try {
			// read xml file
			SAXReader reader = new SAXReader();
			// no external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = reader.read(new File(buscfg));
		} catch (Exception e) {
			e.printStackTrace();
			throw new HiException("参数文件读取失败");
		}
		return doc;
	}

}
