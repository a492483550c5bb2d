/*
 * Hand-run checks for library pieces: a message-bundle and locale printout, an elapsed-time
 * comparison, TLV packing of R02 and I02 responses with TdPrePosTlvCCA, 8583 packing with
 * TdPack8583, a sign-in call on TdDataEncrypt and a URI include/exclude matcher. Each test builds
 * its own HiMessage and context by hand. The TLV and 8583 tests read TLV_CFG.XML and P8583_CFG.XML
 * from conf under the working directory. main runs the time check and test3, then ends the JVM
 * with System.exit.
 */
package net.mirevel.ecss.test;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiStringManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import net.mirevel.ecss.lib.TdDataEncrypt;
import net.mirevel.ecss.tlv.TdPack8583;
import net.mirevel.ecss.tlv.TdPrePosTlvCCA;
import net.mirevel.ecss.util.TdCommonUtil;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class Test {
	/**
	 * Message bundle for this package in the default locale; main1 reads key test.06 from it.
	 */
	public final static HiStringManager sm = HiStringManager
	.getManager("net.mirevel.ecss.test", Locale.getDefault());

public static void main1(String args[]){
    
    String info=sm.getString("test.06");
    
    System.out.println(info);
    
    System.out.println("国家(内部)："+Locale.getDefault().getCountry());
    System.out.println("语言(内部)："+Locale.getDefault().getLanguage());
    System.out.println("国家(显示)："+Locale.getDefault().getDisplayCountry());
    System.out.println("语言(显示)："+Locale.getDefault().getDisplayLanguage());
    System.out.println(Locale.getDefault().toString());
    // The exception is caught at once and its stack trace printed.
    try {
		throw new HiException("hello.world");
	} catch (HiException e) {
		e.printStackTrace();
	}
}


	public static void main(String args[]) throws Exception{
		
		String timeout="1";
		
		// The creation time is set 3000 ms in the past, so the elapsed 3 seconds, after integer
		// division, is at least the 1-second timeout and "timeout" prints.
		long cretime=System.currentTimeMillis()-3000;
		long curtime=System.currentTimeMillis();
		
		System.out.println(curtime);
		System.out.println(cretime);
		
		if((curtime-cretime)/1000 >= Integer.parseInt(timeout)){
			System.out.println("timeout");
		}else{
			System.out.println("not out");
		}
		
		test3();
		System.exit(0);
		
		
		if (Pattern.matches("/html/[/a-zA-Z_0-9.]*.jsp|[/a-zA-Z_0-9.]*.dow", "/html/html.jsp")) {
			System.out.println("match");
		}else{
			System.out.println("not match");
		}
		
		
	}
	/**
	 * 测试R02响应报文的TLV打包
	 */
	public static void test1() throws Exception{
		// The R02 response body includes a DATA8583 hex field; after processResponse the body is
		// read as a HiByteBuffer and printed as hex.
		String etf="<ROOT><TXNTYP>R02</TXNTYP><THDCOD>00000000</THDCOD><PHONENO></PHONENO><TRATYP>POS</TRATYP><ECS_COD>00</ECS_COD><DATA8583>600073000002003038048000c0801568000000000000005800019614385909170000003230303037303035333031313130313533313130303031313536000630313030303000123030303030313030303139361121f4ef67630610</DATA8583><MSGID>0200</MSGID><PROCOD>680000</PROCOD><CTXNAT>000000000058</CTXNAT><CSEQNO>000196</CSEQNO><CTXNTM>143903</CTXNTM><CTXNDT>0917</CTXNDT><INMOD>000</INMOD><POSCND>00</POSCND><TERMID>20007005</TERMID><MERCID>301110153110001</MERCID><CCYCOD>156</CCYCOD><RSVDAT>010000</RSVDAT><SWTDAT>000001000196</SWTDAT><F64>0000000000000000</F64><TXN_CD>R02</TXN_CD><APP_CLS>006</APP_CLS><BR_NO>110999</BR_NO><TRANWAY>08</TRANWAY><TXNTIM>20100917143903</TXNTIM><RSP_CD>000000</RSP_CD><SYS_ID>F00001</SYS_ID><ACC_DT>20100830</ACC_DT><BUS_TYP>JDPOS</BUS_TYP><MST_CHK>1</MST_CHK><ITG_TYP>0</ITG_TYP><TXN_TYP>N</TXN_TYP><FRSP_CD>000000</FRSP_CD><RECV8583></RECV8583><APPTYPE>04</APPTYPE><PAYTYPE>RMB</PAYTYPE><CPSCOD>00</CPSCOD><LOG_NO>10083090002947</LOG_NO><TMSTIM>0917143903</TMSTIM><SREFNO>083090002947</SREFNO><BATNO>000001</BATNO><BILLNO>000196</BILLNO><TXNAMT>000000000058</TXNAMT><CCTXNAT>000000000058</CCTXNAT><PAYCOUNT>01</PAYCOUNT><RTXNCD>015201</RTXNCD><TRANCODE>000021</TRANCODE><TLOG_NO>87654321457         </TLOG_NO><TRSP_CD>000000</TRSP_CD><TRSP_MSG>确认成功                                </TRSP_MSG><PAYNO>123456789012345                 </PAYNO><CHKCODE>88888888</CHKCODE><DTTXNAT>000000012300</DTTXNAT><DCTXNAT>000000004500</DCTXNAT><DRTXNAT>000000004500</DRTXNAT><REMARK>remark                                                                                                                  </REMARK><MSG_CD>000000</MSG_CD><MSG_TYP>N</MSG_TYP><TTXN_STS>S</TTXN_STS><TXN_STS>S</TXN_STS></ROOT>";
		HiETF root=HiETFFactory.createETF(etf);
  
		
		TdPrePosTlvCCA test=new TdPrePosTlvCCA();
		System.out.println(System.getProperty("user.dir")+"/conf/TLV_CFG.XML");
		// The path gets an extra leading slash before the working directory; setTAGCFG runs before
		// serverInit, which is called with a null event.
		test.setTAGCFG("/"+System.getProperty("user.dir")+"/conf/TLV_CFG.XML");
		test.serverInit(null);
		HiMessage msg=new HiMessage();
		// Header items STC, POSSTX and POSETX are set before processResponse reads the message.
		msg.setHeadItem("STC", "R02");
		msg.setHeadItem("POSSTX", "02");
		msg.setHeadItem("POSETX", "03");
		msg.setBody(root);
		test.processResponse(msg);
		System.out.println(TdCommonUtil.getHexStr(((HiByteBuffer) msg.getBody()).getBytes()));
		System.out.println("completed ");
		
	}
	
	/** 
	 * 测试I02响应报文的TLV打包及8583打包
	 */
	public static void test2() throws HiException, MalformedURLException{
		String etf="<ROOT><F64>1234567EF</F64><SRCACT>123456789</SRCACT><PROCOD>000000</PROCOD><CTXNAT>000000001000</CTXNAT><RECV8583>1234</RECV8583><CTXNAT1>000000000000</CTXNAT1><TXNTYP>I02</TXNTYP><INSCNO>00000000</INSCNO><PHONENO>               </PHONENO><TRATYP>POS</TRATYP><FRSP_CD>00</FRSP_CD><TRSP_CD>M1</TRSP_CD><MERCID>301110153110001</MERCID><TERMID>20007005</TERMID><PAYNO>1234567890</PAYNO><CSEQNO>000005</CSEQNO><OPRNO>      </OPRNO><OPRPWD>      </OPRPWD><CONFLG>T</CONFLG><TXN_CD>I02</TXN_CD><APP_CLS>006</APP_CLS><BR_NO>110999</BR_NO><SYS_ID>F00001</SYS_ID><ACC_DT>20100830</ACC_DT><BUS_TYP>JDPOS</BUS_TYP><MST_CHK>1</MST_CHK><ITG_TYP>0</ITG_TYP><TXN_TYP>N</TXN_TYP><BRNO>110999</BRNO><TRANCODE>000010</TRANCODE><ACQCOD>03011000</ACQCOD><TRANWAY>POS</TRANWAY><CTXNDT>20100910</CTXNDT><CTXNTM>170946</CTXNTM><LOG_NO>10083090002591</LOG_NO><RTXNCD>020501</RTXNCD><TTXN_STS>T</TTXN_STS><CHKCODE>00</CHKCODE></ROOT>";
		HiETF root=HiETFFactory.createETF(etf);
		
		TdPrePosTlvCCA test=new TdPrePosTlvCCA();
		System.out.println(System.getProperty("user.dir")+"/conf/TLV_CFG.XML");
		test.setTAGCFG("/"+System.getProperty("user.dir")+"/conf/TLV_CFG.XML");
		test.serverInit(null);
		HiMessage msg=new HiMessage();
		msg.setHeadItem("STC", "I02");
		msg.setHeadItem("POSSTX", "02");
		msg.setHeadItem("POSETX", "03");
		msg.setBody(root);
		test.processResponse(msg);
		System.out.println(TdCommonUtil.getHexStr(((HiByteBuffer) msg.getBody()).getBytes()));
		System.out.println("completed ");
		
		
		// The 8583 config root goes into the context under 8583_CFG_NODE; a parse failure becomes
		// HiException 213319 carrying the file path.
		URL fileUrl = new File(System.getProperty("user.dir") + "/conf/P8583_CFG.XML").toURL();
        SAXReader saxReader = new SAXReader();

        Element cfgRoot;
		try {
			cfgRoot = saxReader.read(fileUrl).getRootElement();
		} catch (DocumentException e) {
			throw new HiException("213319", fileUrl.getFile(), e);
		}
		
        HiMessageContext ctx=new HiMessageContext();
        ctx.setProperty("8583_CFG_NODE", cfgRoot);
        //配置好上下文环境
		msg = new HiMessage();
        // PlainText starts as a new HiByteBuffer(8) and is read back after doProcess to print the
        // packed bytes.
        msg.setHeadItem("PlainText", new HiByteBuffer(8));
        ctx.setCurrentMsg(msg);
		HiETF newroot=HiETFFactory.createETF("<ROOT><F64>1234567EF</F64><SRCACT>123456789</SRCACT><PROCOD>000000</PROCOD><CTXNAT>000000001000</CTXNAT></ROOT>");
		msg.setBody(newroot);
		// The context is registered as the current context as well as being passed to doProcess.
		HiContext.setCurrentContext(ctx);
		
		TdPack8583 pack8583=new TdPack8583();
		// Packs type 0820 with mandatory fields 2, 3 and 4, optional field 64 and bitmap length
		// 64; loadAfter runs after the setters.
		pack8583.setType_code("0820");
		pack8583.setMust_fields("2|3|4");
		pack8583.setOpt_fields("64");
		pack8583.setBitmap_len("64");
		pack8583.loadAfter();
		pack8583.doProcess(ctx);
		HiByteBuffer tmpbuf=(HiByteBuffer)msg.getObjectHeadItem("PlainText");
		System.out.println(TdCommonUtil.getHexStr(tmpbuf.getBytes()));
	}
	
	
	public static void test3() throws HiException{
		// Builds TdDataEncrypt for a fixed host and port, calls RtSignIn with key number 0, a
		// terminal id and a key version on an empty body, and prints the return code.
		TdDataEncrypt test=new TdDataEncrypt("203.0.113.10","6666");
		HiATLParam args = new HiATLParam();
	    HiMessageContext ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setBody(HiETFFactory.createETF("<ROOT></ROOT>"));
		args.put("KeyNo", "0");
		args.put("TermId", "0501010000000005");
		args.put("KeyVer", "7cee77713634cb0b");
		ctx.setCurrentMsg(msg);
		int ret=test.RtSignIn(args, ctx);
		System.out.println("ret="+ret);
		
	}
	
	
	/**
	 * Includes are checked first, and each entry is compiled as a regex and found anywhere in the
	 * uri. "/html/200040.dow" returns true through the include, "/a/200040.dow" returns false, and
	 * a uri matching neither also returns false. The dot in /200040.dow matches any character.
	 */
	public static boolean checkRequestURIInFilterList(String uri){
		boolean result=false;
		
		ArrayList excludeURLList = new ArrayList();
		ArrayList includeURLList = new ArrayList();
		
		includeURLList.add("/html");
		excludeURLList.add("/200040.dow");


		for(int i=0; i < includeURLList.size(); ++i){

			String tmp = (String)includeURLList.get(i);
			Pattern p = Pattern.compile(tmp);
			if(p.matcher(uri).find()){
				return true;
			}
		}

		for(int i=0; i < excludeURLList.size(); ++i){
			String tmp = (String)excludeURLList.get(i);
			Pattern p = Pattern.compile(tmp);
			if(p.matcher(uri).find()){
				return false;
			}
		}

		return result;
	}


}
