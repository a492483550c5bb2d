/*
 * Exposes each operation as a method that takes HiATLParam arguments and a HiMessageContext,
 * passes the arguments to a CypSrv client, and writes the outcome into the current message's ETF
 * body. The client is held in cp. Either constructor creates it from a host string and a port
 * string, and initHkIpAndPort can replace it later. Every operation method reads cp, so one of
 * these must have succeeded first. When the client's RetData code is 1, a method sets RSP_CD to
 * 000000, RSP_MSG and RetStr, and returns 0. Otherwise it sets RSP_CD to 999999 with a failure
 * message and returns 2. RtSignIn, RtSignOut and Rt8583DesUpdateKey first check required arguments
 * and return 1 if one is blank.
 */
package net.mirevel.ecss.lib;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessageContext;
import com.hkrt.cyp.bean.RetData;
import com.hkrt.cyp.service.CypSrv;

import net.mirevel.ecss.util.TdBuscfgHelper;

public class TdDataEncrypt {

	/**
	 * Shared by all operation methods. It is set by the constructors and overwritten by
	 * initHkIpAndPort, so any call made after initHkIpAndPort uses the new address.
	 */
	private CypSrv cp;
	
	/**
	 * Reads HK_IP and HK_PORT through TdBuscfgHelper. A port that is not a decimal integer makes
	 * Integer.parseInt throw NumberFormatException, so no instance is created.
	 */
	public TdDataEncrypt() throws HiException {
		
		
		String ip = TdBuscfgHelper.getBCFG("HK_IP");
		
		String port = TdBuscfgHelper.getBCFG("HK_PORT");
		
		cp = new CypSrv(ip, Integer.parseInt(port));
	}
	
	/**
	 * Same client setup, but the caller supplies the address. The port must parse as a decimal
	 * int, e.g. "8000" becomes 8000.
	 */
	public TdDataEncrypt(String ip, String port) throws HiException {
		cp = new CypSrv(ip, Integer.parseInt(port));
	}
	
	/**
	 * 终端会话建立签到
	 * @param args HiATLParam
	 * 			KeyNo、TermId、KeyVer
	 * @param ctx HiMessageContext
	 * @return int 
	 *             0 成功
	 *             1 参数错误
	 *             2 交易失败
	 * @throws HiException
	 */
	public int RtSignIn(HiATLParam args, HiMessageContext ctx) throws HiException {

		// Response fields are written into this body, so the caller reads RSP_CD, RSP_MSG and
		// RetStr from the same message after the call returns.
		HiETF root = ctx.getCurrentMsg().getETFBody();
		String KeyNo = args.get("KeyNo");
		String TermId = args.get("TermId");
		String KeyVer = args.get("KeyVer");
	
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		
		// Checks run in the order KeyNo, TermId, KeyVer and stop at the first blank one, so
		// RSP_MSG names only that parameter. Because of trim(), a value of only spaces counts as
		// blank.
		if (KeyNo == null || KeyNo.trim().equals("")) {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "参数keyNo不允许为空");
			return 1;
		}
		
		if (TermId == null || TermId.trim().equals("")) {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "参数TermId不允许为空");
			return 1;
		}
		
		if (KeyVer == null || KeyVer.trim().equals("")) {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "参数KeyVer不允许为空");
			return 1;
		}
		
		// Success is a RetData code of exactly 1. Any other code, e.g. 0 or -1, takes the failure
		// branch, which logs the code and RetStr but writes no RetStr into the body.
		RetData retdat = cp.RtSignIn(KeyNo, TermId, KeyVer);
        if (retdat.getRetCode() == 1) {
        	root.setChildValue("RSP_CD", "000000");
        	root.setChildValue("RSP_MSG", "交易成功");
        	root.setChildValue("RetStr", retdat.getRetStr());
        } else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "签到失败");
			log.error("签到失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}

	/**
	 * 终端会话签退
	 * @param args HiATLParam
	 * 			TermId： 终端号
	 * @param ctx HiMessageContext
	 * @return int 
	 *             0 成功
	 *             1 参数错误
	 *             2 交易失败
	 * @throws HiException
	 */
	public int RtSignOut(HiATLParam args, HiMessageContext ctx) throws HiException {
		
		HiETF root = ctx.getCurrentMsg().getETFBody();
		
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		
		String TermId = args.get("TermId");
		
		if (TermId == null || TermId.trim().equals("")) {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "参数TermId不允许为空");
			log.error("参数TermId不允许为空");
			return 1;
		}
		// Only TermId is required here, and its untrimmed value is what gets passed to the client.
		RetData retdat = cp.RtSignOut(TermId);
		if (retdat.getRetCode() == 1) {
        	root.setChildValue("RSP_CD", "000000");
        	root.setChildValue("RSP_MSG", "交易成功");
        	log.info("签退成功");
        	root.setChildValue("RetStr", retdat.getRetStr());
        } else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "签退失败");
			log.error("签退失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}

	/**
	 * 校验时间戳
	 * @param args HiATLParam
	 * 			TermId、Timestamp
	 * @param ctx HiMessageContext
	 * @return int
	 *             0 成功
	 *             2 交易失败
	 * @throws HiException
	 */
	public int RtChkTimestamp(HiATLParam args, HiMessageContext ctx) throws HiException {

		HiETF root = ctx.getCurrentMsg().getETFBody();

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String termId = args.get("TermId");

		String timestamp = args.get("Timestamp");

		// TermId and Timestamp go to the client without a blank check, so this method itself can
		// only return 0 or 2.
		RetData retdat = cp.RtChkTimestamp(termId,timestamp);
		if (retdat.getRetCode() == 1) {
			root.setChildValue("RSP_CD", "000000");
			root.setChildValue("RSP_MSG", "交易成功");
			log.info("校验时间戳成功");
			root.setChildValue("RetStr", retdat.getRetStr());
		} else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "校验时间戳失败");
			log.error("校验时间戳失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}


	/**
	 * 校验MAC
	 * @param args HiATLParam
	 * 			TermId、CipherText、Mac
	 * @param ctx HiMessageContext
	 * @return int
	 *             0 成功
	 *             2 交易失败
	 * @throws HiException
	 */
	public int RtChkMac(HiATLParam args, HiMessageContext ctx) throws HiException {

		HiETF root = ctx.getCurrentMsg().getETFBody();

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String termId = args.get("TermId");

		String cipherText = args.get("CipherText");

		String Mac = args.get("Mac");

		// Keyed on TermId, unlike checkMac, which uses vPosId and a numeric flag.
		RetData retdat = cp.RtChkMac(termId,cipherText,Mac);
		if (retdat.getRetCode() == 1) {
			root.setChildValue("RSP_CD", "000000");
			root.setChildValue("RSP_MSG", "交易成功");
			log.info("校验MAC成功");
			root.setChildValue("RetStr", retdat.getRetStr());
		} else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "校验MAC失败");
			log.error("校验MAC失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}

	/**
	 * 解密
	 * @param args HiATLParam
	 * 			TermId、CipherText
	 * @param ctx HiMessageContext
	 * @return int
	 *             0 成功
	 *             2 交易失败
	 * @throws HiException
	 */
	public int RtDecypt(HiATLParam args, HiMessageContext ctx) throws HiException {

		HiETF root = ctx.getCurrentMsg().getETFBody();

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String termId = args.get("TermId");

		String cipherText = args.get("CipherText");

		// On success, RetStr holds the string the client returned, not the input CipherText.
		RetData retdat = cp.RtDecypt(termId,cipherText);
		if (retdat.getRetCode() == 1) {
			root.setChildValue("RSP_CD", "000000");
			root.setChildValue("RSP_MSG", "交易成功");
			log.info("解密成功");
			root.setChildValue("RetStr", retdat.getRetStr());
		} else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "解密失败");
			log.error("解密失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}

	/**
	 * MAC计算
	 * @param args HiATLParam
	 * 			vPosId、flag、src
	 * @param ctx HiMessageContext
	 * @return int
	 *             0 成功
	 *             2 交易失败
	 * @throws HiException
	 */
	public int calculateMac(HiATLParam args, HiMessageContext ctx) throws HiException {

		HiETF root = ctx.getCurrentMsg().getETFBody();

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String vPosId = args.get("vPosId");

		String sflag = args.get("flag");

		String src = args.get("src");

		// flag arrives as a string and must hold a decimal int, e.g. "1" becomes 1. A null or
		// non-numeric flag makes Integer.parseInt throw NumberFormatException before any response
		// field is set.
		RetData retdat = cp.calculateMac(vPosId,Integer.parseInt(sflag),src);
		if (retdat.getRetCode() == 1) {
			root.setChildValue("RSP_CD", "000000");
			root.setChildValue("RSP_MSG", "交易成功");
			log.info("MAC计算成功");
			root.setChildValue("RetStr", retdat.getRetStr());
		} else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "MAC计算失败");
			log.error("MAC计算失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}

	/**
	 * 校验MAC
	 * @param args HiATLParam
	 * 			vPosId、flag、src、mac
	 * @param ctx HiMessageContext
	 * @return int
	 *             0 成功
	 *             2 交易失败
	 * @throws HiException
	 */
	public int checkMac(HiATLParam args, HiMessageContext ctx) throws HiException {

		HiETF root = ctx.getCurrentMsg().getETFBody();

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String vPosId = args.get("vPosId");

		String sflag = args.get("flag");

		String src = args.get("src");

		String mac = args.get("mac");

		// Parses flag the same way as calculateMac, and passes the extra mac argument last.
		RetData retdat = cp.checkMac(vPosId,Integer.parseInt(sflag),src,mac);
		if (retdat.getRetCode() == 1) {
			root.setChildValue("RSP_CD", "000000");
			root.setChildValue("RSP_MSG", "交易成功");
			log.info("校验MAC成功");
			root.setChildValue("RetStr", retdat.getRetStr());
		} else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "校验MAC失败");
			log.error("校验MAC失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}

	/**
	 * 计算pinblock
	 * @param args HiATLParam
	 * 			TermId、vPosId、flag、pin、cardNo
	 * @param ctx HiMessageContext
	 * @return int
	 *             0 成功
	 *             2 交易失败
	 * @throws HiException
	 */
	public int calculatePinblock(HiATLParam args, HiMessageContext ctx) throws HiException {

		HiETF root = ctx.getCurrentMsg().getETFBody();

		Logger log = HiLog.getLogger(ctx.getCurrentMsg());

		String termid = args.get("TermId");

		String vPosId = args.get("vPosId");

		String sflag = args.get("flag");

		String pin = args.get("pin");

		String cardNo = args.get("cardNo");

		// Forwards TermId and vPosId, then the parsed flag, pin and cardNo, in that order.
		RetData retdat = cp.calculatePinblock(termid, vPosId,Integer.parseInt(sflag),pin,cardNo);
		if (retdat.getRetCode() == 1) {
			root.setChildValue("RSP_CD", "000000");
			root.setChildValue("RSP_MSG", "交易成功");
			log.info("计算pinblock成功");
			root.setChildValue("RetStr", retdat.getRetStr());
		} else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "计算pinblock失败");
			log.error("计算pinblock失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}
	
	/**
	 * 密钥更新
	 * @param args HiATLParam
	 * 			vPosId、updTyp、macKey、pinKey
	 * 			updTyp为1或3时macKey必填，为2或3时pinKey必填
	 * @param ctx HiMessageContext
	 * @return int
	 *             0 成功
	 *             1 参数错误
	 *             2 交易失败
	 * @throws HiException
	 */
	public int Rt8583DesUpdateKey(HiATLParam args, HiMessageContext ctx) throws HiException {
		
		HiETF root = ctx.getCurrentMsg().getETFBody();
		
		Logger log = HiLog.getLogger(ctx.getCurrentMsg());
		
		String vPosId = args.get("vPosId");
		
		String updTyp = args.get("updTyp");
		
		String macKey = args.get("macKey");
		
		String pinKey = args.get("pinKey");
		
		// vPosId and updTyp are checked first, because the key checks below call equals on updTyp
		// and need it to be non-null.
		if (vPosId == null || vPosId.trim().equals("")) {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "参数vPosId不允许为空");
			log.error("参数vPosId不允许为空");
			return 1;
		} 
		
		if (updTyp == null || updTyp.trim().equals("")) {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "参数updTyp不允许为空");
			log.error("参数updTyp不允许为空");
			return 1;
		}
		
		// updTyp "1" or "3" needs macKey, and "2" or "3" needs pinKey, so "3" requires both. For
		// example, updTyp "2" with an empty macKey passes, since only pinKey is checked for it.
		if ((updTyp.equals("1") || updTyp.equals("3")) && (macKey == null || macKey.trim().equals(""))) {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "更新mac key时，参数macKey不允许为空");
			log.error("更新mac key时，参数macKey不允许为空");
			return 1;
		}
		
		if ((updTyp.equals("2") || updTyp.equals("3")) && (pinKey == null || pinKey.trim().equals(""))) {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "更新pin key时，参数pinKey不允许为空");
			log.error("更新pin key时，参数pinKey不允许为空");
			return 1;
		}
		
		// updTyp is parsed only after the checks. A value outside 1 to 3, such as "4", reaches the
		// client as 4, while a non-numeric one throws NumberFormatException.
		RetData retdat = cp.Rt8583DesUpdateKey(vPosId,Integer.parseInt(updTyp),macKey,pinKey);
        if (retdat.getRetCode() == 1) {
        	root.setChildValue("RSP_CD", "000000");
        	root.setChildValue("RSP_MSG", "交易成功");
        	log.info("密钥更新成功");
        	root.setChildValue("RetStr", retdat.getRetStr());
        } else {
			root.setChildValue("RSP_CD", "999999");
			root.setChildValue("RSP_MSG", "密钥更新失败");
			log.error("密钥更新失败:["+retdat.getRetCode()+":"+retdat.getRetStr()+"]");
			return 2;
		}

		return 0;
	}
	
	/**
	 * Rebuilds cp from HK_IP and HK_PORT read through the context instead of TdBuscfgHelper. It
	 * throws HiException when either value is null or blank, and in that case, or when the port
	 * fails to parse, the previous client in cp is kept.
	 */
	public void initHkIpAndPort(HiMessageContext ctx) throws HiException {
		
		String hk_ip = ctx.getBCFG("HK_IP");
		
		String port = ctx.getBCFG("HK_PORT");
		
		if (hk_ip == null || hk_ip.trim().equals("")) {
			throw new HiException("从etc/BUSCFG.XML获取HK_IP参数失败");
		}
		
		if (port == null || port.trim().equals("")) {
			throw new HiException("从etc/BUSCFG.XML获取HK_PORT参数失败");
		}
		
		this.cp = new CypSrv(hk_ip, Integer.parseInt(port));
	}
}
