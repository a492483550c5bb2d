/*
 * Wires a listener and three handlers into a server named PRESVR, starts it, and then blocks so
 * the JVM keeps running until shutdown. The handlers are registered in the order counter, TLV
 * codec, script. The script reads ETF fields such as CTXNAT and CSEQNO that the TLV handler must
 * already have placed in the body.
 */
package net.mirevel.example;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.protocol.tcp.TdAsynListener;
import com.brinofen.pubinterface.IHandler;

import net.mirevel.ecss.handler.TdTransCounter;
import net.mirevel.ecss.tlv.TdPrePosTlvCCA;

/**
 * 示例：代替主机服务器装配并启动一个前置服务。TdAsynListener在回环地址的指定端口上接收
 * 带2字节长度前缀的POS TLV报文，TdTransCounter计数，TdPrePosTlvCCA按conf/TLV_CFG.XML解包、打包，
 * 中间一步代替交易脚本填写应答字段。用法: EcssExample 端口
 */
public class EcssExample {

	public static void main(String[] args) throws Exception {
		// args[0] is required; a missing or non-numeric port ends main with an exception before
		// anything starts.
		int port = Integer.parseInt(args[0]);
		final HiDefaultServer server = new HiDefaultServer("PRESVR");
		TdAsynListener listener = new TdAsynListener();
		listener.setPort(port);
		server.addComponent(listener);
		server.addHandler(new TdTransCounter());
		TdPrePosTlvCCA tlv = new TdPrePosTlvCCA();
		tlv.setTAGCFG("conf/TLV_CFG.XML");
		server.addHandler(tlv);
		server.addHandler(new IHandler() {
			// 交易脚本：请求阶段填写应答字段
			public void process(HiMessageContext ctx) {
				HiMessage msg = ctx.getCurrentMsg();
				// Only request-phase messages are filled; any other SCH value, including a missing
				// one, passes through untouched.
				if (!"rq".equals(msg.getHeadItem("SCH")))
					return;
				HiETF etf = msg.getETFBody();
				etf.setChildValue("RSP_CD", "000000");
				etf.setChildValue("TXNAMT", etf.getChildValue("CTXNAT"));
				// The reference number is six zeros followed by the client sequence number, e.g.
				// CSEQNO 123456 gives 000000123456.
				etf.setChildValue("SREFNO", "000000" + etf.getChildValue("CSEQNO"));
				etf.setChildValue("BATNO", "000001");
			}
		});
		server.start();
		// The hook is registered after start, so stop runs on JVM shutdown; a stop failure is only
		// printed.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				try {
					server.stop();
				} catch (HiException e) {
					e.printStackTrace();
				}
			}
		});
		System.out.println("PRESVR listening on 127.0.0.1:" + port);
		// Joining the current thread never returns, which keeps main blocked while the server's
		// own threads handle traffic.
		Thread.currentThread().join();
	}
}
