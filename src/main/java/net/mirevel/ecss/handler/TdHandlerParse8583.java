/*
 * Decodes 8583 data carried as hex text in one field of the message body and writes the decoded
 * fields back into the same body. serverInit loads an XML rule file, named by setCFG, from the
 * work directory and primes an HiParser8583Handler with it. process then reads the configured
 * field (recv8583 by default), turns it into bytes and lets the parser fill the body.
 */
package net.mirevel.ecss.handler;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.handler.HiParser8583Handler;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.brinofen.parse8583.HiByteArrayInputStream;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiICSProperty;

import net.mirevel.ecss.util.TdCommonUtil;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TdHandlerParse8583 implements IHandler, IServerInitListener {
	/**
	 * Path of the config file relative to the work directory; it must be set before serverInit.
	 */
	private String cfg = "";
	private String node = "recv8583";
	private Element cfgRoot = null;
	private HiParser8583Handler handler = null;
	public void setCFG(String cfg){
		this.cfg = cfg;
	}
	
	public void setNode(String node){
		this.node = node;
	}
	
	@Override
	public void process(HiMessageContext ctx) throws HiException {
		HiETF root = ctx.getCurrentMsg().getETFBody();
		//从ETF节点中获取8583数据
		String etfnode = root.getChildValue(node);
		// Messages without the field pass through untouched.
		if(etfnode == null)
			return;
		byte[] data = TdCommonUtil.hex2byte(etfnode);
		HiByteArrayInputStream in = new HiByteArrayInputStream(data);
		//将8583数据按照指定规则转码到ETF节点中
		handler.convertToETF(in, root,cfgRoot);
	}

	@Override
	public void serverInit(ServerEvent se) throws HiException {
		cfgRoot = get8583CFG(cfg);
		handler = new HiParser8583Handler();
		// Rule items are cached once here, so every later process call reuses them.
		handler.cacheItem(cfgRoot);
	}
	
    public static Element get8583CFG(String cfgFile) throws HiException {
        // A missing file or malformed XML ends in an HiException that carries the parser's
        // message.
        String filePath = HiICSProperty.getWorkDir() + "/" + cfgFile;
        SAXReader saxReader = new SAXReader();
        try {
            return saxReader.read(filePath).getRootElement();
        } catch (DocumentException e) {
            throw new HiException(e.toString());
        }
    }
            
}
