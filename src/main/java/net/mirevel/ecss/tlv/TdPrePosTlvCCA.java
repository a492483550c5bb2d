/*
 * Converts between a framed POS terminal byte message and the framework's ETF tree, using a
 * per-transaction TLV layout that serverInit loads into transMap. process routes on the SCH head
 * item. A request goes to processRequest: it moves the MAC header, start byte, BCD length, end
 * byte and LRC into head items, and processReqTlv reads the configured Request items from the body
 * with a moving byte cursor. A response goes to processResponse: the configured Response or If
 * items are packed by the pack methods and wrapped in start byte, BCD length, end byte and a zero
 * trailer. Both directions read transMap, so serverInit must run before process.
 */
package net.mirevel.ecss.tlv;

import com.brinofen.exception.HiException;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hiexpression.HiExpFactory;
import com.brinofen.hiexpression.HiExpression;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiConvHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.mirevel.ecss.util.TdCommonUtil;
import net.mirevel.ecss.util.TdStringUtil;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class TdPrePosTlvCCA implements IHandler,IServerInitListener{

	Logger log = Logger.getLogger("Tlv.trc");	

	/**
	 * Width in bytes of the MAC header that precedes the start byte in a request. With 33, the
	 * start byte is at offset 33, the BCD length at 34–35 and the body from 36. Nothing else
	 * assigns it, so the headlen > 0 branch in processRequest always runs.
	 */
	private int headlen = 33;
	/**
	 * Path of the TLV configuration that serverInit parses. The empty default is not null, so it
	 * passes serverInit's null check and reaches the parser.
	 */
	private String tagcfg = "";
	/**
	 * Maps each transaction code to its settings map, which holds server, service and Request,
	 * Response or If lists. It stays null until serverInit fills it.
	 */
	private Map transMap;
	
	public void setTAGCFG(String tagcfg) {
		this.tagcfg = tagcfg;
	}	

	@Override
	public void process(HiMessageContext ctx) throws HiException {
		// SCH must have at least two characters, or substring throws. Only a value starting with
		// lower-case "rq" is unpacked as a request; any other value is packed as a response.
		HiMessage msg = ctx.getCurrentMsg();
		String rq_or_rp = msg.getHeadItem("SCH");
		if (rq_or_rp.substring(0, 2).equals("rq")) {
			processRequest(msg);
		} else {
			processResponse(msg);
		}
	}

	@Override
	public void serverInit(ServerEvent event) throws HiException {
		// Only a null path is rejected here. A path that parses to no transactions fails below, so
		// the handler never starts with an empty transMap.
		if (tagcfg != null) {
			TdTlvCFGParse parse = new TdTlvCFGParse();
			parse.setCFG(tagcfg);
			parse.process();
			transMap = parse.getTrans();
			if ((transMap == null) || (transMap.size() == 0)) {
				log.error("参数CFG配置错误");	
				throw new HiException("参数CFG配置错误");
			}
		} else {
			throw new HiException("参数CFG配置错误");
		}
		
	}
	/**
	 * 解EFT处理
	 * @param msg
	 * @throws HiException
	 */
	public void processRequest(HiMessage msg) throws HiException {
		String txncod;
		HiETF etf;
		// The body must arrive as a raw byte buffer; at the end it is replaced by the ETF tree.
		HiByteBuffer buffer = (HiByteBuffer) msg.getBody();
		int x = 0;

		if (headlen > 0) {
			// The MAC header is kept only as hex text; processResponse does not write it back.
			msg.setHeadItem("MACHEADER", new String(Hex.encodeHex(subbyte(buffer,0,headlen))));
		}
		
		x = headlen; 
		msg.addHeadItem("POSSTX", new String(Hex.encodeHex(subbyte(buffer,x,1))));// index>=0

		x += 1;
	
		// Two BCD bytes give four decimal digits, e.g. 0x01 0x20 -> "0120" -> 120. toInt yields 0
		// for text it cannot parse.
		int mlen = NumberUtils.toInt(HiConvHelper.bcd2AscStr(subbyte(buffer,x,2)));// bcd index>0 
		msg.addHeadItem("POSLEN", String.valueOf(mlen));

		x += 2;
		// The transaction code is the first three body bytes and is not stepped over. The slice
		// handed to processReqTlv starts at the same offset, so the Request items are read from
		// these three bytes onward.
		txncod = new String(subbyte(buffer,x, 3));// ascii index>0

		etf = processReqTlv(new HiByteBuffer(subbyte(buffer,x, mlen)), txncod, msg);

		// ETX and LRC follow the body; with mlen 120 they sit at offsets 156 and 157, so a frame
		// shorter than 158 bytes fails in subbyte. The LRC is only recorded as hex.
		x += mlen;
		msg.addHeadItem("POSETX", new String(Hex.encodeHex(subbyte(buffer,x,1))));
		
		x += 1;
		msg.addHeadItem("POSLRC", new String(Hex.encodeHex(subbyte(buffer,x,1))));// ascii

		msg.setBody(etf);
	}

	/**
	 * 打包处理
	 * @param msg
	 * @throws HiException
	 */
	public void processResponse(HiMessage msg) throws HiException {
		HiETF etf = msg.getETFBody();
		// processReqTlv sets STC to the configured service name on the request side; here its
		// current value is the transMap key.
		String txncod = msg.getHeadItem("STC");
		byte[] stx = null;
		byte[] etx = null;

		try {
			// These are the hex strings processRequest stored. Bad hex is rethrown as HiException.
			stx = Hex.decodeHex(msg.getHeadItem("POSSTX").toCharArray());
			etx = Hex.decodeHex(msg.getHeadItem("POSETX").toCharArray());
		} catch (DecoderException e) {
			throw new HiException(e.toString());
		}
		HiByteBuffer sendbuf = new HiByteBuffer(stx);
		HiByteBuffer mess = processRspTlv(txncod, etf); 
		
		//*******计算报文长度************/
		String mlen = StringUtils.leftPad(String.valueOf(mess.length()), 4, '0');
		if (log.isInfoEnabled())
			log.info("mlen=>" + mlen);
		HiByteBuffer newBuf = new HiByteBuffer(HiConvHelper.ascStr2Bcd(mlen));
		newBuf.append(mess.getBytes());
		newBuf.append(etx);
		// The frame is STX, two length bytes, body, ETX, then one zero byte where the request
		// carried its LRC.
		sendbuf.append(newBuf.getBytes());
		sendbuf.append(new byte[1]);
		msg.setBody(sendbuf);

		mess = null;
		mlen = null;
		sendbuf = null;

	}
    /**
     * 根据交易码解TLV包
     * @param data
     * @param txntyp
     * @param msg
     * @return
     * @throws HiException
     */
	private HiETF processReqTlv(HiByteBuffer data, String txntyp,
			HiMessage msg) throws HiException {

        HiETF etfBody = HiETFFactory.createXmlETF();
		HiETF etfnode = null;
		// An unconfigured code stops here, before STC or SDT are changed.
		Map  tranMap  = (Map)transMap.get(txntyp); 
		if (tranMap == null)
			throw new HiException("交易码[" + txntyp + "]未配置");
        String  server =(String)tranMap.get("server");
        String  service=(String)tranMap.get("service");
       
        // STC and SDT are overwritten with the configured service and server names.
        msg.setHeadItem("STC", service);
        msg.setHeadItem("SDT", server);
       
        List list = (List) tranMap.get("Request");
        int i = 0;
        int x = 0;
	    TdTlvTyp tlvtyp = null;
	    TdTlvItem item = null;
	    TdTlvTagItem tag = null;
		// x is the cursor inside the body slice, and each unpack call returns it advanced past
		// what it read, so list order must match byte order. Entries of any other type are skipped
		// without moving the cursor, and bytes left after the last item are ignored.
		for (i = 0; i < list.size(); i++)
		{
			tlvtyp = (TdTlvTyp)list.get(i);
			if(tlvtyp.getTlvTyp().equals("TlvItem"))
			{
				item = (TdTlvItem)list.get(i);
		        etfnode = etfBody.addNode(item.etf_nam);
				x = unpackEtfTlvItem(item,data,x,etfnode);
			}else if(tlvtyp.getTlvTyp().equals("TlvTagItem")){
				tag = (TdTlvTagItem)list.get(i);
		        etfnode = etfBody.addNode(tag.etf_nam);
				x = unpackEtfTagTlvItem(tag,data,x,etfnode);
			}
		}
		tlvtyp = null;
		item = null;
		tag = null;
		return etfBody;
	}
    /**
     * 解TLV_CFG.XML中数据节点
     * @param item
     * @param data
     * @param startx
     * @throws HiException 
     */
	private int unpackEtfTlvItem(TdTlvItem item, HiByteBuffer data, int startx,HiETF etfnode) throws HiException {
		// length is the byte count either way; BCD bytes are read back as their digits, as packTlvItem packs them.
		int datlen = item.length;

		// BCD turns each byte into two digits, e.g. 0x20 0x10 -> "2010". Other fields are decoded
		// with the platform default charset.
		if (item.encode_typ.equalsIgnoreCase("bcd"))
			etfnode.setValue(HiConvHelper.bcd2AscStr(subbyte(data, startx, datlen)));
		else
			etfnode.setValue(new String(subbyte(data, startx, datlen)));
		// A non-blank expression replaces the raw value. getExpValue gets this single node as its
		// body, so the expression sees only that node.
		if((item.expression!= null)&&(!item.expression.trim().equals("")))
			etfnode.setValue(getExpValue(item.expression,etfnode)); 
		startx+=datlen;
		return startx;
	}
    /**
     * 解TLV_CFG.XML中扩展域
     * 支持ASCII编码数据，固定字节长度，8583格式数据
     * @param tag
     * @param data
     * @param startx
     * @throws HiException 
     */
	private int unpackEtfTagTlvItem(TdTlvTagItem tag, HiByteBuffer data, int startx,HiETF etfnode) throws HiException {
		int datlen = 0; 
		// The width of the tag name is stepped over without comparing the bytes to it.
		startx += tag.tag_nam.length();
		// dat_Len is the width of the length field in bytes: BCD gives 2×dat_Len digits, otherwise
		// dat_Len ASCII digits go to parseInt, which throws NumberFormatException on non-digits.
		// For example, tag FF01 with dat_Len 2 and BCD bytes 0x00 0x12 gives datlen 12, so the
		// cursor moves 4 + 2 + 12 = 18.
		if(tag.dat_typ.equals("8583")){
			// 数据域的长度
			if (tag.len_typ.equalsIgnoreCase("bcd"))
				datlen = NumberUtils.toInt(HiConvHelper.bcd2AscStr(subbyte(data,startx,tag.dat_Len)));
			else
				datlen = Integer.parseInt(new String(subbyte(data, startx, tag.dat_Len)));
			//8583数据处理
			startx += tag.dat_Len;
			// The whole 8583 block is kept on this node as hex text. With an 8583 config, the
			// block minus its first 7 bytes is also parsed into fields under the node's parent, so
			// datlen must be at least 7.
			etfnode.setValue(new String(Hex.encodeHex(subbyte(data, startx, datlen))));
			if(tag.cfg8583Root!=null)
				TdParse8583.parse8583(tag.cfg8583Root,data.subbyte(startx+7, datlen-7),etfnode.getParent());//tpdu
		}else if(tag.dat_typ.equalsIgnoreCase("fixed")){
			// 数据域的长度
			if (tag.len_typ.equalsIgnoreCase("bcd"))
				datlen = NumberUtils.toInt(HiConvHelper.bcd2AscStr(subbyte(data,startx,tag.dat_Len)));
			else
				datlen = Integer.parseInt(new String(subbyte(data, startx, tag.dat_Len)));
			
			startx += tag.dat_Len;
			//取数据域
			etfnode.setValue(new String(subbyte(data, startx, datlen)));
		}
		// For any other dat_typ, datlen stays 0 and only the tag name width is consumed; the
		// length field is not stepped over.
		startx += datlen;
		return startx;
	}

	private byte[] subbyte(HiByteBuffer data, int start, int len) throws HiException {
		// The test is written as start > length − len so that large values cannot overflow a sum.
		// For example, length 10, start 8, len 3 fails because 8 > 7.
		if (start < 0 || len < 0 || start > data.length() - len)
			throw new HiException("报文长度错误");
		return data.subbyte(start, len);
	}

	/**
	 * 根绝交易码打包TLV数据
	 * @param txntyp
	 * @param etf
	 * @return
	 * @throws HiException
	 */
	private HiByteBuffer processRspTlv(String txntyp, HiETF etf) throws HiException {
		  HiByteBuffer buf = new HiByteBuffer(6);	
		  Map tranMap  = (Map)transMap.get(txntyp); 
	      List list    = (List)tranMap.get("Response");
	      // Response takes precedence over If. With neither, the buffer stays empty and the frame
	      // carries length 0000.
	      if(list==null){//没有发现Response 查找If
	    	  list =(List) tranMap.get("If");
	    	  if(list!=null)
	    		  processRspTlvIf(buf,list,etf);
	      }else{
	    	 processRspTlvNoIf(buf,list,etf);
	      }

		return buf;
	}
    /**
     * 存在<If>标签
     * @param buf
     * @param list
     * @param etf
     * @throws HiException 
     */
	@SuppressWarnings("unchecked")
	private void processRspTlvIf(HiByteBuffer buf, List list, HiETF etf) throws HiException {
		String condition;
		boolean ok;
		// Every condition is tested, not just until the first match, so several If blocks can each
		// append their SubNode items in list order.
		for(int i=0;i<list.size();i++)
		{
			Map ifmap = (Map)list.get(i);
			condition = (String)ifmap.get("condition");
			ok = isReturnTrue(condition,etf);
			System.out.println(condition + " = " + ok);
			if(ok)
			{
			   List sublst = (List)ifmap.get("SubNode"); 
			   processRspTlvNoIf(buf,sublst,etf);
			}
		}
	}
    /**
     * 不存在<If>标签
     * @param buf
     * @param list
     * @param etf
     * @throws HiException 
     */
	@SuppressWarnings("unchecked")
	private void processRspTlvNoIf(HiByteBuffer buf, List list, HiETF etf) throws HiException {
        int i = 0;
		TdTlvTyp tlvtyp = null;
		TdTlvItem item = null;
		TdTlvTagItem tag = null;
		// Items are packed and appended in list order; entries of other types add nothing.
		for (i = 0; i < list.size(); i++)
		{
			tlvtyp = (TdTlvTyp)list.get(i);
			if(tlvtyp.getTlvTyp().equals("TlvItem")){
			    item = (TdTlvItem)list.get(i);
				buf.append(packTlvItem(item,etf));
			}else if(tlvtyp.getTlvTyp().equals("TlvTagItem")){
				tag = (TdTlvTagItem)list.get(i);
				buf.append(packTagTlvItem(tag,etf));
			}				
		}
	}
	/**
	 * 打包TLV_CFG.XML中<Item>节点
	 * 支持ASCII编码数据包括BCD编码
	 * @param item  配置需要打包数据
	 * @param etf   发送前置的数据
	 * @return		编码数据
	 * @throws HiException
	 */
	private byte[] packTlvItem(TdTlvItem item,HiETF etf) throws HiException{
		byte[] ret=null;
		if((item==null)||(item.etf_nam==null)){
			throw new HiException("TLV_CFG->Response->Items配置错误");
		}else{ 
   			// The node is looked up by its trimmed, upper-cased name. The expression result below
   			// is written back under etf_nam as configured.
   			String etfnode = etf.getChildValue(item.etf_nam.trim().toUpperCase());
			// A missing node falls back to the configured value, except for 8583 items, which
			// tlvPack8583 handles even when the node is absent. The default is fitted to length
			// bytes: "AB" with length 4 becomes "AB  " and a longer value is cut. A negative
			// length leaves it unchanged, and a missing default raises HiException.
			if((etfnode==null)&&!item.dat_typ.equals("8583")){ //8583扩展域 不需要
				String defstr = item.value;
				if(defstr != null){
					if(item.length<0)
						defstr = item.value;
					else if(defstr.getBytes().length < item.length )
						defstr=TdStringUtil.rightPad(defstr, item.length, ' ');
					else if(defstr.getBytes().length > item.length )
						defstr=TdStringUtil.subbyte(defstr, 0, item.length);
					return defstr.getBytes();
				}
				throw new HiException("节点["+item.etf_nam+"]必须存在");
			}else{
				if(item.dat_typ.equals("8583")){
					return tlvPack8583(item,etf);
				}else{// 普通数据字段
					// The expression result replaces the value and is stored back in the response
					// ETF, so later items and later If conditions see it.
					if((item.expression!= null)&&(!item.expression.trim().equals("")))
					{   
						etfnode = getExpValue(item.expression,etf);
						System.out.println(etfnode);
						etf.setChildValue(item.etf_nam, etfnode); 
					}
						
					String enctyp = item.encode_typ.toUpperCase();
					String tmpstr = etfnode;
					// BCD packs two digits per byte and zero-fills an odd count on the left: "123"
					// -> "0123" -> 0x01 0x23. ISO-8859-1 keeps one character per byte, so length
					// counts bytes.
					if(enctyp.equals("BCD")){
						if(etfnode.length()%2!=0)
							etfnode = "0" + etfnode;
						tmpstr = new String(HiConvHelper.ascStr2Bcd(etfnode), StandardCharsets.ISO_8859_1);
					}
						
					// The value is cut to length or padded with spaces: on the right for left
					// alignment, otherwise on the left. For non-BCD text the count is in
					// characters, and getBytes uses the platform charset, so non-ASCII text can
					// produce more bytes than length.
					if(tmpstr.length() >= item.length ) 
						tmpstr = tmpstr.substring(0, item.length);
					else if(tmpstr.length() < item.length )
					{
						if(item.align_mode.equalsIgnoreCase("left"))
							tmpstr = TdStringUtil.rightPad(tmpstr, item.length, ' ');
						else
							tmpstr = TdStringUtil.leftPad(tmpstr, item.length, ' ');
					}
						
					// BCD bytes go back through ISO-8859-1 unchanged, one byte a character.
					ret= enctyp.equals("BCD") ? tmpstr.getBytes(StandardCharsets.ISO_8859_1) : tmpstr.getBytes(); 
				}
			}
		}
		return ret;
	}
	/**
	 * 打包8583
	 * @param item
	 * @param etf
	 * @return
	 * @throws HiException
	 */
	private byte[] tlvPack8583(TdTlvItem item,HiETF etf) throws HiException { 
		byte[] ret = null;
		// With a pack8583 config, the message is built from ETF fields; otherwise the node is
		// taken as ready-made hex.
		if(item.pack8583!=null)
		{
		    ret = packTlv8583(item.pack8583,etf);
		}else{
			String etfnode = etf.getChildValue(item.etf_nam.trim().toUpperCase());
			if(StringUtils.isNotBlank(etfnode)){// 不必为BCD编码
				try {
					if(log.isDebugEnabled())
						log.debug("8583节点"+item.etf_nam.trim().toUpperCase()+"值为:"+etfnode);
					// 奇数长度补0
					if(etfnode.length() % 2 != 0)
						etfnode = etfnode + "0";

					// For example "ABC" becomes "ABC0" and decodes to 0xAB 0xC0. Any failure is
					// rethrown as HiException.
					ret = Hex.decodeHex(etfnode.toCharArray());
					
				} catch (Exception e) {
					throw new HiException("十六进制转换成ASC编码失败");
				}
			}else
			{
				// A blank or missing node sends the configured value's bytes directly, without hex
				// decoding.
				ret = item.value.getBytes();
			}
		} 
		
		return ret;
	}

	/**
	 * 扩展标签数据打包
	 * @param tag
	 * @param etf
	 * @return
	 * @throws HiException
	 */
	private byte[] packTagTlvItem(TdTlvTagItem tag,HiETF etf) throws HiException{
		if((tag==null)||(tag.etf_nam==null)||(tag.etf_nam.trim().equals("")))
				throw new HiException(" Response->Tags配置错误");

		// Unlike packTlvItem, the node is looked up by etf_nam exactly as configured, without
		// trimming or upper-casing.
		String etfnode = etf.getChildValue(tag.etf_nam);
	   if(etfnode == null)
	   {	
		    if(tag.value == null) 
		    	throw new HiException(" Response->Tags["+tag.etf_nam+"]节点不存在");
	        etfnode = tag.value;	
	   }
	   
		// tag + len + data
		HiByteBuffer datbuf = new HiByteBuffer(tag.tag_nam.getBytes());
		
		// The length counts the value's bytes in the platform charset, zero-padded to dat_Len
		// digits. For example, "HELLO" with dat_Len 4 gives "0005", sent as 0x00 0x05 for BCD or
		// as four ASCII digits otherwise.
		String slen = String.valueOf(etfnode.getBytes().length);
		// The comparison is case-sensitive, so only "BCD" in upper case selects BCD here.
		if(tag.len_typ.equals("BCD")){
			slen = TdStringUtil.leftPad(slen, tag.dat_Len, '0');
			datbuf.append(HiConvHelper.ascStr2Bcd(slen));
		}else{
			slen = TdStringUtil.leftPad(slen, tag.dat_Len, '0');
			datbuf.append(slen.getBytes());
		}
		
		// Only 8583 and fixed data append the value; any other dat_typ emits the tag and length
		// with no data.
		if(tag.dat_typ.equals("8583")){
			datbuf.append(etfnode.getBytes());
		}else if(tag.dat_typ.equalsIgnoreCase("fixed")){
			datbuf.append(etfnode.getBytes());
		}
		return datbuf.getBytes(); 
	}	

	/**
	 * 根绝配置8583属性打包
	 * @param tlv8583
	 * @param etf
	 * @return 
	 */
	private byte[] packTlv8583(TdTlvPack8583 tlv8583, HiETF etf)throws HiException { 
		// A separate context carries the 8583 config under 8583_CFG_NODE and a message whose body
		// is the response ETF. It is installed as the current context through HiContext before the
		// packer runs. The packed bytes are read back from the PlainText head item that is seeded
		// here.
		HiMessageContext ctx = new HiMessageContext();
		ctx.setProperty("8583_CFG_NODE", tlv8583.cfgRoot);
		HiMessage msg = new HiMessage();
		msg.setHeadItem("PlainText", new HiByteBuffer(8));
		ctx.setCurrentMsg(msg);
		msg.setBody(etf);
		HiContext.setCurrentContext(ctx);
	    TdPack8583 pack8583 = new TdPack8583();
		pack8583.setType_code(tlv8583.type_code);
		pack8583.setMust_fields(tlv8583.must_fields);
		pack8583.setOpt_fields(tlv8583.opt_fields);
		pack8583.setBitmap_len(tlv8583.bitmap_len);
		// The settings are copied from the configuration, then loadAfter and doProcess run in that
		// order, as in test2.
		pack8583.loadAfter();
	    pack8583.doProcess(ctx);
		return ((HiByteBuffer)msg.getObjectHeadItem("PlainText")).getBytes();
	}
	public static void main(String[] args)throws Exception { 
		test1();
	}
	/**
	 * 测试响应打包
	 * @throws Exception
	 */
	public static void test1()throws Exception { 
        // A sample response ETF for transaction R02; the layout comes from conf/TLV_CFG.XML under
        // the working directory.
        String etf = "<ROOT><TXNTYP>R02</TXNTYP><THDCOD>00000000</THDCOD><PHONENO></PHONENO><TRATYP>POS</TRATYP><ECS_COD>00</ECS_COD><DATA8583>600073000002003038048000c0801568000000000000005800019614385909170000003230303037303035333031313130313533313130303031313536000630313030303000123030303030313030303139361121f4ef67630610</DATA8583><MSGID>0200</MSGID><PROCOD>680000</PROCOD><CTXNAT>000000000058</CTXNAT><CSEQNO>000196</CSEQNO><CTXNTM>143903</CTXNTM><CTXNDT>0917</CTXNDT><INMOD>000</INMOD><POSCND>00</POSCND><TERMID>20007005</TERMID><MERCID>301110153110001</MERCID><CCYCOD>156</CCYCOD><RSVDAT>010000</RSVDAT><SWTDAT>000001000196</SWTDAT><F64>0000000000000000</F64><TXN_CD>R02</TXN_CD><APP_CLS>006</APP_CLS><BR_NO>110999</BR_NO><TRANWAY>08</TRANWAY><TXNTIM>20100917143903</TXNTIM><RSP_CD>000000</RSP_CD><SYS_ID>F00001</SYS_ID><ACC_DT>20100830</ACC_DT><BUS_TYP>JDPOS</BUS_TYP><MST_CHK>1</MST_CHK><ITG_TYP>0</ITG_TYP><TXN_TYP>N</TXN_TYP><FRSP_CD>000000</FRSP_CD><RECV8583></RECV8583><APPTYPE>04</APPTYPE><PAYTYPE>RMB</PAYTYPE><CPSCOD>00</CPSCOD><LOG_NO>10083090002947</LOG_NO><TMSTIM>0917143903</TMSTIM><SREFNO>083090002947</SREFNO><BATNO>000001</BATNO><BILLNO>000196</BILLNO><TXNAMT>000000000058</TXNAMT><CCTXNAT>000000000058</CCTXNAT><PAYCOUNT>01</PAYCOUNT><RTXNCD>015201</RTXNCD><TRANCODE>000021</TRANCODE><TLOG_NO>87654321457         </TLOG_NO><TRSP_CD>000000</TRSP_CD><TRSP_MSG>确认成功                                </TRSP_MSG><PAYNO>123456789012345                 </PAYNO><CHKCODE>88888888</CHKCODE><DTTXNAT>000000012300</DTTXNAT><DCTXNAT>000000004500</DCTXNAT><DRTXNAT>000000004500</DRTXNAT><REMARK>remark                                                                                                                  </REMARK><MSG_CD>000000</MSG_CD><MSG_TYP>N</MSG_TYP><TTXN_STS>S</TTXN_STS><TXN_STS>S</TXN_STS></ROOT>";
        HiETF root = HiETFFactory.createETF(etf);
        TdPrePosTlvCCA test = new TdPrePosTlvCCA();
        System.out.println(System.getProperty("user.dir")+"/conf/TLV_CFG.XML");
        // A slash is put before the working-directory path. serverInit does not use its event, so
        // null is passed.
        test.setTAGCFG("/"+System.getProperty("user.dir")+"/conf/TLV_CFG.XML");
        test.serverInit(null); 
 
    	HiMessage msg = new HiMessage();
    	msg.setHeadItem("STC", "R02");
    	msg.setHeadItem("POSSTX", "02");
    	msg.setHeadItem("POSETX", "03");
    	msg.setBody(root); 
    	// POSSTX and POSETX are set as hex, the form processRequest stores, so the printed frame
    	// starts 02 and ends 03 00.
    	test.processResponse(msg);
		System.out.println(TdCommonUtil.getHexStr(((HiByteBuffer)msg.getBody()).getBytes()));
		System.out.println("completed ");
	}
	
	public static void test2() throws HiException, MalformedURLException{

        String etf = "<ROOT><F64>1234567EF</F64><SRCACT>123456789</SRCACT><PROCOD>000000</PROCOD><CTXNAT>000000001000</CTXNAT><RECV8583>1234</RECV8583><CTXNAT1>000000000000</CTXNAT1><TXNTYP>I02</TXNTYP><INSCNO>00000000</INSCNO><PHONENO>               </PHONENO><TRATYP>POS</TRATYP><FRSP_CD>00</FRSP_CD><TRSP_CD>M1</TRSP_CD><MERCID>301110153110001</MERCID><TERMID>20007005</TERMID><PAYNO>1234567890</PAYNO><CSEQNO>000005</CSEQNO><OPRNO>      </OPRNO><OPRPWD>      </OPRPWD><CONFLG>T</CONFLG><TXN_CD>I02</TXN_CD><APP_CLS>006</APP_CLS><BR_NO>110999</BR_NO><SYS_ID>F00001</SYS_ID><ACC_DT>20100830</ACC_DT><BUS_TYP>JDPOS</BUS_TYP><MST_CHK>1</MST_CHK><ITG_TYP>0</ITG_TYP><TXN_TYP>N</TXN_TYP><BRNO>110999</BRNO><TRANCODE>000010</TRANCODE><ACQCOD>03011000</ACQCOD><TRANWAY>POS</TRANWAY><CTXNDT>20100910</CTXNDT><CTXNTM>170946</CTXNTM><LOG_NO>10083090002591</LOG_NO><RTXNCD>020501</RTXNCD><TTXN_STS>T</TTXN_STS><CHKCODE>00</CHKCODE></ROOT>";
        HiETF root = HiETFFactory.createETF(etf);
        TdPrePosTlvCCA test = new TdPrePosTlvCCA();
        System.out.println(System.getProperty("user.dir")+"/conf/TLV_CFG.XML");
        test.setTAGCFG("/"+System.getProperty("user.dir")+"/conf/TLV_CFG.XML");
        test.serverInit(null); 
 
    	HiMessage msg = new HiMessage();
    	msg.setHeadItem("STC", "I02");
    	msg.setHeadItem("POSSTX", "02");
    	msg.setHeadItem("POSETX", "03");
    	msg.setBody(root); 
    	test.processResponse(msg);
		System.out.println(TdCommonUtil.getHexStr(((HiByteBuffer)msg.getBody()).getBytes()));
		System.out.println("completed ");


		// This part packs an 0820 message directly, with fields 2, 3 and 4 required and 64
		// optional, using the same context setup as packTlv8583.
		URL fileUrl = new File(System.getProperty("user.dir")+"/conf/P8583_CFG.XML").toURL();
		SAXReader saxReader = new SAXReader();
		Element cfgRoot;
		try {
			cfgRoot =  saxReader.read(fileUrl).getRootElement();
		}catch(DocumentException e) {
			throw new HiException("213319", fileUrl.getFile(), e);
		} 
	    HiMessageContext ctx = new HiMessageContext();
	    ctx.setProperty("8583_CFG_NODE", cfgRoot);
	    msg = new HiMessage();
	    msg.setHeadItem("PlainText", new HiByteBuffer(8));
	    ctx.setCurrentMsg(msg); 
	    HiETF newroot = HiETFFactory.createETF("<ROOT><F64>1234567EF</F64><SRCACT>123456789</SRCACT><PROCOD>000000</PROCOD><CTXNAT>000000001000</CTXNAT></ROOT>");
	    msg.setBody(newroot);
	    HiContext.setCurrentContext(ctx);
	    TdPack8583 pack8583 = new TdPack8583();
	    pack8583.setType_code("0820");
	    pack8583.setMust_fields("2|3|4");
	    pack8583.setOpt_fields("64");
	    pack8583.setBitmap_len("64");
	    pack8583.loadAfter();
	    pack8583.doProcess(ctx);	 
	    HiByteBuffer tmpbuf = (HiByteBuffer)msg.getObjectHeadItem("PlainText");
	    System.out.println(TdCommonUtil.getHexStr(tmpbuf.getBytes())); 
	}
	/*************************************************************************************
	 * XOR calculation in order to lrc number
	 ************************************************************************************/ 	
	  public int calculateLRC(int[]buf){
		  // XORs all elements, e.g. {0x02, 0x03} -> 0x01; an empty array gives 0.
		  int ret = 0;
		  for(int i=0;i<buf.length;i++){
			  ret ^= buf[i];
		  }		  
		  return ret;
	  }  
	  public String getExpValue(String expression,HiETF etf) throws HiException{
		    // Evaluates the expression with etf as the body of a new message and context, so it
		    // sees only that tree and none of the head items of the message being handled.
		    HiExpression exp = HiExpFactory.createExp(expression);	    
		    HiMessageContext ctx = new HiMessageContext();  
		    HiMessage msg  = new HiMessage();  
		    msg.setBody(etf);
		    ctx.setCurrentMsg(msg);
		    return  exp.getValue(ctx);
		}
		public boolean isReturnTrue(String condition,HiETF etf)throws HiException
		{  
		    // Uses the same setup as getExpValue, but builds a condition expression and returns
		    // its truth value; processRspTlvIf uses it for If blocks.
		    HiExpression exp = HiExpFactory.createIfExp(condition);	    
		    HiMessageContext ctx = new HiMessageContext();  
		    HiMessage msg  = new HiMessage();  
		    msg.setBody(etf);
		    ctx.setCurrentMsg(msg);
		    return  exp.isReturnTrue(ctx);
		}
}
