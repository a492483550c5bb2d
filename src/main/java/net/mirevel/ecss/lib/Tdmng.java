/*
 * Management actions that run against the current message: starting or stopping named servers
 * through external commands, copying per-transaction log and monitor switches into groups of the
 * message body, and setting those switches for a comma-separated list of codes. Each action
 * returns 0 on success and 1 on a failure it logs. Invalid ON_OFF or TCODE values in StartServer
 * raise an application exception instead. Switch state is read and written through
 * HiRegisterService. main1 repeats the group loop of GetTransLogSwitch against a fixed body.
 */
package net.mirevel.ecss.lib;

import com.brinofen.atc.common.HiArgUtils;
import com.brinofen.exception.HiAppException;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.HiLog;
import com.brinofen.hilog4j.Logger;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.register.HiRegisterService;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 监控管理相关动作
 */

public class Tdmng {
	
	/**
	 * 启动或关闭Server
	 * @Method: StartServer
	 * root["ON_OFF"] "1"启动 "0"关闭
	 * root["TCODE"] 服务名,可有多个
	 * @return
	 */
	public int StartServer(HiATLParam argsMap, HiMessageContext ctx) throws HiException{
	    HiMessage msg = ctx.getCurrentMsg();
	    HiETF root=msg.getETFBody();
	    
	    Logger log = HiLog.getLogger(msg);
		String on_off = HiArgUtils.getStringNotNull(root, "ON_OFF");
		// Only "1" (start) and "0" (stop) are accepted; any other value raises error 220026 naming
		// ON_OFF before any server is touched.
		if(!StringUtils.equals(on_off, "1") && !StringUtils.equals(on_off, "0")){
			throw new HiAppException(-1, "220026","ON_OFF");
		}

		// TCODE nodes are handled in order and the loop returns 1 at the first failure, so servers
		// earlier in the list keep their new state and later ones are not attempted; with no TCODE
		// nodes nothing runs and 0 is returned.
		List ls = root.getChildNodes("TCODE");
		String code = null;
		HiETF node;
		for(int i=0; i < ls.size(); ++i){
			node = (HiETF)ls.get(i);
			code = node.getValue();
			
			// An empty code throws only when the loop reaches it, after earlier codes have already
			// been started or stopped.
			if(StringUtils.isEmpty(code)){
				throw new HiAppException(-1, "220026","TCODE");
			}
			
			if(StringUtils.equals(on_off, "1")){
			    try {
			        // 命令的输出交给本进程的标准输出，管道不会写满；退出码非0即启动失败
			        Process process = new ProcessBuilder(new String[] { "hiboot", "-s", code }).inheritIO().start();
			        if (process.waitFor() != 0) {
			        	log.error("启动服务:["+code+"]失败");
			        	return 1;
			        }
			    } catch (Exception e) {
			    	// A launch failure or an interrupt while waiting is logged and reported as 1,
			    	// the same as a non-zero exit.
			    	log.error("startServer Exception");
			    	log.error(e);
			    	return 1;
			    }
			
			if(log.isInfoEnabled())
				log.info("启动服务:["+code+"]成功");
			}
			else{
		        try {
			   	   // The stop branch mirrors the start branch with hishutdown and blocks until the
			   	   // command exits.
			   	   Process process=new ProcessBuilder(new String[] { "hishutdown", "-s", code }).inheritIO().start();
			       if (process.waitFor() != 0) {
			    	   log.error("关闭服务:["+code+"]失败");
			    	   return 1;
			       }
		        }catch (Exception e) {
			  	   log.error("shutdownServer Exception");
			  	   log.error(e);
			  	   return 1;
		        }
		        
		        if(log.isInfoEnabled()){
		        	log.info("关闭服务:["+code+"]成功");
		        	}
			}
		}
		// Reached only when every listed code succeeded.
		return 0;
	}
    
	/**
	 * 获得交易的日志及监控状态
	 * @Method: GetTransLogSwitch
	 * args["GrpNam"]
	 * args["GrpNum"]
	 * @return
	 */
	public int GetTransLogSwitch(HiATLParam args, HiMessageContext ctx)
			throws HiException {

		HiMessage msg = ctx.getCurrentMsg();
		HiETF root = msg.getETFBody();
		Logger log = HiLog.getLogger(msg);

		// Group name and count come from the call arguments, not the body, and select body nodes
		// named GrpNam_1 to GrpNam_N.
		String logGrpNam = args.get("GrpNam");
		String logGrpNum = args.get("GrpNum");
		if (StringUtils.isEmpty(logGrpNam)) {
			log.error("GrpNam为空");
			return 1;
		}

		if (StringUtils.isEmpty(logGrpNum)) {
			log.error("GrpNum为空");
			return 1;
		}

		HiETF grp = null;
		String txncd = null;
		String logSwitch = null;
		boolean monSwitch = false;
		// A non-numeric count throws NumberFormatException; with GrpNam REC and GrpNum 2 the loop
		// visits REC_1 and REC_2.
		int num = Integer.parseInt(logGrpNum);
		for (int i = 1; i <= num; ++i) {
			grp = root.getChildNode(logGrpNam + "_" + i);
			// Missing groups are skipped, so gaps in the numbering are allowed.
			if (grp == null)
				continue;

			txncd = grp.getChildValue("TXN_CD");
			// A group with an empty TXN_CD is left unchanged; otherwise it gets LOG_SWTICH with
			// the registry's log switch string and MON_SWTICH as "1" or "0".
			if (!StringUtils.isEmpty(txncd)) {
				logSwitch = HiRegisterService.getLogSwitch(txncd);
				monSwitch = HiRegisterService.getMonSwitch(txncd);
				grp.setChildValue("LOG_SWTICH", logSwitch);
				grp.setChildValue("MON_SWTICH", monSwitch ? "1" : "0");
			}
		}

		//返回成功
		return 0;
	}
	

	/**
	 * 设置日志或监控状态
	 * @Method: SwitchTransLogAndMon
	 * args["ON_OFF"] "1"打开 "0"关闭
	 * args["LOG_MON"] "log"日志  "mon"监控
	 * args["TXN_LIST"] 交易码列表 以逗号分隔
	 * @return
	 */
	public int SwitchTransLogAndMon(HiATLParam args, HiMessageContext ctx) throws HiException{
        HiMessage msg = ctx.getCurrentMsg();
	    Logger log = HiLog.getLogger(msg);
	    
	    String on_off=args.get("ON_OFF");
	    String log_mon=args.get("LOG_MON");
	    String txnlist=args.get("TXN_LIST");
	    
	    // All three arguments must be non-blank; a blank one is logged and returns 1 before any
	    // switch changes.
	    if (StringUtils.isBlank(txnlist)){
	    	log.error("交易码不能为空");
	    	return 1;
	    }
	    
	    if (StringUtils.isBlank(on_off)){
	    	log.error("ON_OFF开关选项不能为空");
	    	return 1;
	    }
	    if (StringUtils.isBlank(log_mon)){
	    	log.error("日志监控选项不能为空");
	    	return 1;
	    }
	    
	    // Codes are split on commas without trimming, so "A, B" passes " B" with its leading
	    // space.
	    String[] list=txnlist.split(",");
	    
	    // LOG_MON is matched case-insensitively; any value other than log or mon changes nothing
	    // but still returns 0.
	    if(log_mon.equalsIgnoreCase("log")){
	    	for(int i=0;i<list.length;i++){
	    		// The log switch is stored as the raw ON_OFF string, while the monitor switch
	    		// below is turned into a boolean.
	    		HiRegisterService.setLogSwitch(list[i],on_off);
	    	}
	    }else if(log_mon.equalsIgnoreCase("mon")){
	    	for(int i=0;i<list.length;i++){
	    		// Only a value that parses to 1 enables monitoring; a non-numeric ON_OFF throws
	    		// NumberFormatException on the first code, before any switch is set.
	    		HiRegisterService.setMonSwitch(list[i], Integer.parseInt(on_off) == 1);
	    	}
	    }
	    
	    return 0;
	}
	

	/**
	 * Unlike GetTransLogSwitch, a missing group prints "error" here; both TXN_CD values in the
	 * built-in body are empty, so no registry lookup happens.
	 */
	public static void main1(String[] args) throws HiException{
	    System.out.println("hello world");
	    HiETF root=HiETFFactory.createETF("<ROOT><REC_1><TXN_CD></TXN_CD></REC_1><REC_2><TXN_CD></TXN_CD></REC_2></ROOT>");
		String logGrpNam = "REC";
		String logGrpNum = "2";
		

		HiETF grp = null;
		String txncd = null;
		String logSwitch = null;
		boolean monSwitch = false;
		int num = Integer.parseInt(logGrpNum);
		for (int i = 1; i <= num; ++i) {
			grp = root.getChildNode(logGrpNam + "_" + i);
            if(grp==null){
            	System.out.println("error");
            }else{
			txncd = grp.getChildValue("TXN_CD");
			if (!StringUtils.isEmpty(txncd)) {
				logSwitch = HiRegisterService.getLogSwitch(txncd);
				monSwitch = HiRegisterService.getMonSwitch(txncd);
				grp.setChildValue("LOG_SWTICH", logSwitch);
				grp.setChildValue("MON_SWTICH", monSwitch ? "1" : "0");
				System.out.println(logSwitch + monSwitch);
			}
			}
		}

	}

}
