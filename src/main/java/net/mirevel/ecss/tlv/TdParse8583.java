/*
 * Reads an 8583 configuration XML into a dom4j root element, and unpacks 8583 data into an ETF
 * with the framework's HiParser8583Handler, configured from that element.
 */
package net.mirevel.ecss.tlv;

import com.brinofen.exception.HiException;
import com.brinofen.handler.HiParser8583Handler;
import com.brinofen.message.HiETF;
import com.brinofen.parse8583.HiByteArrayInputStream;

import java.io.File;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 8583配置读取及解包，解包交由服务器的8583解析器完成
 */
public class TdParse8583 {

	/**
	 * 读取8583配置文件，返回根节点
	 * @param path 配置文件路径
	 */
	public static Element get8583CFG(String path) throws HiException {
		try {
			return new SAXReader().read(new File(path)).getRootElement();
		} catch (DocumentException e) {
			// Any read or parse failure becomes HiException code 006905 with the path as its
			// argument.
			throw new HiException("006905", path);
		}
	}

	/**
	 * 按配置解8583数据(从位图开始)，各域写入etf
	 */
	public static void parse8583(Element cfg, byte[] data, HiETF etf) throws HiException {
		// A new handler is built and given the config on every call, so no parser state carries
		// over between messages.
		HiParser8583Handler handler = new HiParser8583Handler();
		handler.cacheItem(cfg);
		handler.convertToETF(new HiByteArrayInputStream(data), etf, cfg);
	}
}
