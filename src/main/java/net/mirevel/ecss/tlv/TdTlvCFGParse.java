/*
 * Loads a TLV conversion config XML with dom4j into transMap, keyed by each transaction's code
 * attribute. For each transaction it stores the server (falling back to the root's server), the
 * service, a Request list built from Tags and Items blocks, and either a Response list or an If
 * list of condition and SubNode maps. Tags become TdTlvTagItem objects and items become TdTlvItem
 * objects, with 8583 layouts obtained through TdParse8583.get8583CFG. Callers set the path with
 * setCFG or setCFG2, call process, then read getTrans.
 */
package net.mirevel.ecss.tlv;

import com.brinofen.exception.HiException;
import com.brinofen.util.HiStringManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 
 * 文件描述：TLV配置文件TLV_CFG.XML配置文件转换基类，业务调用核心transMap域
 * 
 */
public class TdTlvCFGParse {

	public static final HiStringManager sm = HiStringManager.getManager();
	
	/**
	 * Maps transaction code to that transaction's settings map; entries are added without
	 * clearing, so a repeated code, or a second process call, replaces the earlier entry for that
	 * code.
	 */
	private Map transMap = new HashMap();
	private String tlv_cfg = "" ;
	/**
	 * Root-level server attribute, used as the default for transactions that give none.
	 */
	private String Server = null;
	
	/**
	 * 设置配置文件路径，如果传入路径为相对路径，则以HOME目录补全
	 * @param cfg
	 */
	public void setCFG(String cfg){
		// Example: conf/TLV_CFG.XML with HOME set to /home/app becomes /home/app/conf/TLV_CFG.XML,
		// while a path starting with / is kept as given.
		if (!cfg.startsWith("/")){
			cfg =System.getenv("HOME")+"/"+cfg;
		}	
		this.tlv_cfg=cfg;
	}
	
	/**
	 * 设置配置文件路径，按传入路径原样使用
	 * @param cfg
	 */
	public void setCFG2(String cfg){		
		this.tlv_cfg=cfg;
	}

	/**
	 * Returns the field itself, so callers see entries added by later process calls.
	 */
	public Map getTrans(){
		return this.transMap;
	}
	
	/**
	 * 处理配置文件
	 * @throws HiException
	 */
	public void process() throws HiException{	
		SAXReader saxReader = new SAXReader();
		Document document;
		try {
			// Parse failures come back as DocumentException and are reported below as 006905 with
			// the path.
			document = saxReader.read(new File(tlv_cfg));
			
			Element root = document.getRootElement();
			
			Server = root.attributeValue("server");
			// A blank or absent root server aborts the whole load before any transaction is read.
			if( Server == null  || Server.trim().equals("")){ // 全局配置错误
				throw new HiException("006904", "Application", "Server");
			}
			// Every direct child of the root is treated as a transaction, whatever its element
			// name.
			Iterator iter = root.elementIterator();
			Map  tranMap = null;
			while(iter.hasNext()){
				// A fresh map per transaction, so no two transactions share settings.
				tranMap = new HashMap();
				Element tran = (Element) iter.next();
				String code = tran.attributeValue("code");
				String svr = tran.attributeValue("server");
				if(code == null || code.trim().equals("")){ // 交易码 未配置
					throw new HiException("006904", "Transaction", "code");
				}
				if( svr == null  || svr.trim().equals("") )
					svr = this.Server;
				
				tranMap.put("server",svr);
				
				
				String svr_ota =tran.attributeValue("service");
				if( svr_ota == null  || svr_ota.trim().equals("")){ // 交易 目标服务 未配置
					throw new HiException("006904", "Transaction", "service");
				}
				tranMap.put("service",svr_ota);
				
				// Request and Response are both required; element returns only the first child of
				// that name.
				Element request  = tran.element("Request");
				if( request == null  ){ // 交易 Request 未配置
					throw new HiException("006901", "Request");
				}
				List	list = new ArrayList();
				if( request.selectNodes("If") != null && request.selectNodes("If").size() > 0 ){//TODO IFREQ
					List listIf = request.selectNodes("If");
					for(int i=0;i<listIf.size();i++){
						
					}
				}else{
					// Each child of Request must be Tags or Items; entries from all such blocks
					// are appended to one list in document order, and any other element name fails
					// with 006903.
					Iterator iter2 = request.elementIterator();
					while(iter2.hasNext()){
						Element reqobj = (Element) iter2.next();
						String reqNam = reqobj.getName();
						if(reqNam.equals("Tags")){
							this.getReqTagList(list,reqobj);
						}else if( reqNam.equals("Items")){
							this.getReqItemList(list,reqobj);
						}else{
							throw new HiException("006903", "Request" ); // Request 配置不正确
						}
					}
					tranMap.put("Request",list);
				}
				
				
				list = null;
				Element response  = tran.element("Response");
				if( response == null  ){ // 交易 Response 未配置
					throw new HiException("006901", "Response" );
				}
				// When Response holds If children, each If becomes a map with its condition and a
				// SubNode list, stored under key If instead of Response, and children of Response
				// other than If are then not read.
				List rspIflist = response.selectNodes("If");
				if( rspIflist != null && rspIflist.size() > 0 ){
		        	List ifnodes = response.elements( "If" );
		        	Map ifmap = null;
		        	Element ei = null;
		        	list = new ArrayList();
		        	for(int i=0;i<ifnodes.size();i++){
		        		ei = (Element)ifnodes.get(i);
		        		ifmap = new HashMap();
		        		// The condition is stored as written and is null when the attribute is
		        		// absent.
		        		ifmap.put( "condition", ei.attributeValue( "condition") );
		        		List list2 =new ArrayList();
		        		this.getRspItems(ei,list2 );
		        		ifmap.put( "SubNode", list2);
		        		list2 = null;
		        		list.add(ifmap);
		        	}
		        	tranMap.put("If",list);
				}else{
					list = new ArrayList();
					// Without If, the Tags and Items directly under Response fill the list in
					// document order.
					this.getRspItems(response,list);
					tranMap.put("Response",list);
				}
				
				
				list = null;
				// A later transaction with the same code replaces the earlier one.
				this.transMap.put(code, tranMap);
			}
			
		} catch (DocumentException e) {
			throw new HiException("006905", tlv_cfg);
		}
		
	}
	
	/**
	 * 获取交易后置处理Tag或Item内容
	 * @param response
	 * @param list
	 * @throws HiException
	 */
	private void getRspItems(Element response, List list) throws HiException{
		// Shared by the plain Response path and each If branch; each child must be Tags or Items,
		// otherwise 006903 is thrown.
		Iterator iter = response.elementIterator();
		while(iter.hasNext()){
			Element rspobj = (Element) iter.next();
			String rspNam = rspobj.getName();
			System.out.println(rspNam);
			if(rspNam.equals("Tags")){
				this.getRspTagList(list,rspobj);
			}else if( rspNam.equals("Items")){
				this.getRspItemList(list,rspobj);
			}else{
				throw new HiException("006903", "Response" ); // Response 配置不正确
			}
		}
	}
	
	/**
	 * 取交易请求处理Tag标签并生成相应tag节点对象加入节点list
	 * @param list
	 * @param tags
	 * @throws HiException
	 */
	private void getReqTagList(List list, Element tags) throws HiException {
		if( tags == null )
			return;
		TdTlvTagItem tag = null;
		Element tagele = null;
		for( Iterator e = tags.elementIterator(); e.hasNext();){
			tagele = (Element)e.next();
			tag = new TdTlvTagItem();
			tag.tag_nam = tagele.attributeValue("tag_nam");
			tag.etf_nam = tagele.attributeValue("etf_nam");
			// Only a missing etf_nam fails; an empty value is accepted.
			if( tag.etf_nam == null ){
				throw new HiException("006902", "Tag", "etf_nam");
			}
			// Stored as given, so a missing attribute leaves len_typ null on the tag; a present
			// value must be asc or bcd in any letter case, and a blank one fails with 006902.
			tag.len_typ = tagele.attributeValue("len_typ");
			String ltyp = tag.len_typ;
			if( ltyp == null ){
				ltyp = "asc";
			}else { // 配置项检查
				if(  ltyp== null || ltyp.trim().equals("")){
					throw new HiException("006902", "Item", "len_typ");
				}
				if( ltyp == null && ltyp.trim().equals("")){
					throw new HiException("006902", "Item", "len_typ");
				}
				
				if( ltyp != null && !ltyp.equalsIgnoreCase("asc") &&  !ltyp.equalsIgnoreCase("bcd") ){
					throw new HiException("006906", "Item", "len_typ","bcd|asc");
				}
			}
			
			// A missing or non-numeric dat_Len makes Integer.parseInt throw NumberFormatException,
			// which is not a HiException.
			tag.dat_Len = Integer.parseInt(tagele.attributeValue("dat_Len"));
			
			tag.dat_typ = tagele.attributeValue("dat_typ");
			// && binds tighter than ||, so this reads as null OR (not 8583 AND not fixed AND not
			// deli); 8583 must match exactly while fixed and deli ignore case.
			if (tag.dat_typ == null || !tag.dat_typ.equals("8583")
					&& !tag.dat_typ.equalsIgnoreCase("fixed")
					&& !tag.dat_typ.equalsIgnoreCase("deli")) {
				throw new HiException("006906", "Item", "dat_typ","fixed|8583|deli");
			}
			
			// Only 8583 tags get a layout: a blank cfg8583 leaves cfg8583Root null, and a relative
			// path is resolved against HOME before get8583CFG is called.
			if(tag.dat_typ.equals("8583")){
				String cfg8583 = tagele.attributeValue("cfg8583");
				if( cfg8583 == null || cfg8583.trim().equals("")){
					tag.cfg8583Root = null;
				}else{
					if (!cfg8583.startsWith("/")) {
						cfg8583 = System.getenv("HOME") + "/" + cfg8583;
					}
					tag.cfg8583Root = TdParse8583.get8583CFG(cfg8583);
				}
			}
			
			list.add(tag);
		}
	}

	/**
	 * 取交易响应处理Tag标签并生成相应tag节点对象加入节点list
	 * @param list
	 * @param tags
	 * @throws HiException
	 */
	private void getRspTagList(List list, Element tags) throws HiException {
		if( tags == null )
			return;
		TdTlvTagItem tag = null;
		Element tagele = null;
		for( Iterator e = tags.elementIterator(); e.hasNext();){
			tagele =(Element)e.next();
			tag = new TdTlvTagItem();
			tag.tag_nam = tagele.attributeValue("tag_nam");
			tag.etf_nam = tagele.attributeValue("etf_nam");
			// Unlike request tags, response tags also take a fixed value, and a missing etf_nam is
			// reported as 006901 rather than 006902.
			tag.value = tagele.attributeValue("value");
			if( tag.etf_nam == null){
				throw new HiException("006901", "Tag", "etf_nam");
			}
			tag.len_typ = tagele.attributeValue("len_typ");
			String ltyp = tag.len_typ;
			if( ltyp == null ){
				ltyp = "asc";
			}else{
				if(  ltyp== null || ltyp.trim().equals("")){
					throw new HiException("006901", "Item", "etf_nam");
				}
				if( ltyp == null && ltyp.trim().equals("")){
					throw new HiException("006901", "Item", "len_typ");
				}
				
				if( ltyp != null && !ltyp.equalsIgnoreCase("asc") &&  !ltyp.equalsIgnoreCase("bcd") ){
					throw new HiException("006906", "Item", "len_typ","bcd|asc");
				}
			}
			
			
			// Same parsing as on the request side: dat_Len must be a valid int.
			tag.dat_Len = Integer.parseInt(tagele.attributeValue("dat_Len"));
			
			tag.dat_typ = tagele.attributeValue("dat_typ");
			if (tag.dat_typ == null || !tag.dat_typ.equals("8583")
					&& !tag.dat_typ.equalsIgnoreCase("fixed")
					&& !tag.dat_typ.equalsIgnoreCase("deli")) {
				throw new HiException("006906", "Item", "dat_typ","fixed|8583|deli");
			}
			if(tag.dat_typ.equals("8583")){
				String cfg8583 = tagele.attributeValue("cfg8583");
				if( cfg8583 == null || cfg8583.trim().equals("")){
					tag.cfg8583Root = null;
				}else{
					if (!cfg8583.startsWith("/")) {
						cfg8583 = System.getenv("HOME") + "/" + cfg8583;
					}
					tag.cfg8583Root = TdParse8583.get8583CFG(cfg8583);
				}
			}
			
			list.add(tag);
		}
	}

	/**
	 * 取交易请求处理Items标签块并生成相应item节点对象加入节点list
	 * @param list
	 * @param items
	 * @throws HiException
	 */
	private void getReqItemList(List list, Element items) throws HiException {
		// etf_nam and length are required, and a blank etf_nam is accepted here.
		// encode_typ defaults to asc and align_mode defaults to left.
		if( items == null )
			return;
		TdTlvItem item = null;
		Element itemele = null;
		for( Iterator e = items.elementIterator(); e.hasNext();){
			itemele = (Element)e.next();
			item = new TdTlvItem();
			
			item.etf_nam = itemele.attributeValue("etf_nam");
			item.dat_typ = itemele.attributeValue("dat_typ");
			item.expression = itemele.attributeValue("expression");
			if( item.etf_nam == null){
				throw new HiException("006901", "Item", "etf_nam");
			}
			String strlen = itemele.attributeValue("length");
			if( strlen == null ||  strlen.trim().equals("")){
				throw new HiException("006901", "Item", "length");
			}
			// A non-numeric length throws NumberFormatException; negative numbers are accepted
			// unchanged.
			item.length = Integer.parseInt(strlen);
			
			item.encode_typ = itemele.attributeValue("encode_typ");
			if( item.encode_typ == null ||  item.encode_typ.trim().equals("") ){
				item.encode_typ = "asc";
			}else{
				if(  item.encode_typ != null && item.encode_typ.trim().equals("")){
					throw new HiException("006901", "Item", "encode_typ");
				}
				// A non-blank encode_typ must be asc or bcd, ignoring case, else 006906.
				if( item.encode_typ != null && !item.encode_typ.equalsIgnoreCase("asc") &&  !item.encode_typ.equalsIgnoreCase("bcd") ){
					throw new HiException("006906", "Item", "encode_typ","bcd|asc");
				}
			}
			
			item.align_mode = itemele.attributeValue("align_mode");
			if( item.align_mode == null ||  item.align_mode.trim().equals("") ){
				item.align_mode = "left";
			}else{
				if(  item.align_mode != null && item.align_mode.trim().equals("")){
					throw new HiException("006901", "Item", "align_mode");
				}
				// A non-blank align_mode must be left or right, ignoring case.
				if( item.align_mode != null && !item.align_mode.equalsIgnoreCase("left") &&  !item.align_mode.equalsIgnoreCase("right") ){
					throw new HiException("006906", "Item", "align_mode","left|align");
				}
			}
				
			
			list.add(item);
		}
	}
	
	/**
	 * 取交易后置处理Items标签块并生成相应item节点对象加入节点list
	 * @param list
	 * @param items
	 * @throws HiException
	 */
	private void getRspItemList(List list, Element items) throws HiException {
		// Unlike the request items, a blank etf_nam is rejected here.
		if( items == null )
			return;
		TdTlvItem item = null;
		Element itemele = null;
		for( Iterator e = items.elementIterator(); e.hasNext();){
			itemele = (Element)e.next();
			item = new TdTlvItem();
			
			item.etf_nam = itemele.attributeValue("etf_nam");
			if( item.etf_nam == null ||  item.etf_nam.trim().equals("")){
				throw new HiException("006901", "Item", "etf_nam");
			}
			String strlen = itemele.attributeValue("length");
			if( strlen == null ||  strlen.trim().equals("")){
				throw new HiException("006901", "Item", "length");
			}
			item.length = Integer.parseInt(strlen);
			item.dat_typ = itemele.attributeValue("dat_typ");
			// value holds a fixed response value; giving one also rules out dynamic 8583 packing
			// below.
			item.value = itemele.attributeValue("value");
			item.expression = itemele.attributeValue("expression");

			item.encode_typ = itemele.attributeValue("encode_typ");
			if( item.encode_typ == null ||  item.encode_typ.trim().equals("") ){
				item.encode_typ = "asc";
			}else{
				if(  item.encode_typ != null && item.encode_typ.trim().equals("")){
					throw new HiException("006901", "Item", "encode_typ");
				}
				if( item.encode_typ != null && !item.encode_typ.equalsIgnoreCase("asc") &&  !item.encode_typ.equalsIgnoreCase("bcd") ){
					throw new HiException("006906", "Item", "encode_typ","bcd|asc");
				}
			}
			
			item.align_mode = itemele.attributeValue("align_mode");
			if( item.align_mode == null ||  item.align_mode.trim().equals("") ){
				item.align_mode = "left";
			}else{
				if(  item.align_mode != null && item.align_mode.trim().equals("")){
					throw new HiException("006901", "Item", "align_mode");
				}
				if( item.align_mode != null && !item.align_mode.equalsIgnoreCase("left") &&  !item.align_mode.equalsIgnoreCase("right") ){
					throw new HiException("006906", "Item", "align_mode","left|align");
				}
			}
			
			// By this point align_mode is always left or right, so fill_asc is read whenever
			// given, as a decimal character code: 48 gives '0' and 32 gives a space; otherwise the
			// space default stays.
			if( item.align_mode.equalsIgnoreCase("left") || item.align_mode.equalsIgnoreCase("right") ){
				if( itemele.attributeValue("fill_asc") != null && ! itemele.attributeValue("fill_asc").trim().equals("") )
					item.fill_asc = (char)Integer.parseInt( itemele.attributeValue("fill_asc") );
			}
			
			// A missing dat_typ becomes fixed; dynamic packing is set up only for dat_typ exactly
			// 8583 with length -1 and no value, e.g. length="-1" dat_typ="8583".
			if( item.dat_typ == null ){
				item.dat_typ = "fixed";
			}else if( item.dat_typ != null && item.dat_typ.equals("8583") && strlen.trim().equals("-1") && item.value == null ){// 动态8583
				this.processTlv8583(item,itemele);
			}
			list.add(item);
		}
	}

	/**
	 * Without a Pack8583 child the item keeps a null pack8583. cfg8583, type_code and must_fields
	 * must be non-blank; opt_fields and bitmap_len pass through as given, so an absent bitmap_len
	 * becomes null rather than the class default of 64.
	 */
	private void processTlv8583(TdTlvItem item, Element ele) throws HiException {
		Element pack8583 = ele.element("Pack8583");
		if( pack8583 == null )
			return;
		String cfg8583 = pack8583.attributeValue("cfg8583");
		String type_code = pack8583.attributeValue("type_code");
		String must_fields = pack8583.attributeValue("must_fields");
		String opt_fields = pack8583.attributeValue("opt_fields");
		String bitmap_len = pack8583.attributeValue("bitmap_len");
		
		if (StringUtils.isBlank(cfg8583)) throw new HiException("006901", "Pack8583", "cfg8583");
		// Resolved against HOME only after the blank check, so a blank path is never prefixed.
		if (!cfg8583.startsWith("/")) cfg8583 = System.getenv("HOME") + "/" + cfg8583;
		if (StringUtils.isBlank(type_code)) throw new HiException("006901", "Pack8583", "type_code");
		if (StringUtils.isBlank(must_fields)) throw new HiException("006901", "Pack8583", "must_fields");
		
		item.pack8583 = new TdTlvPack8583(type_code,must_fields,opt_fields,TdParse8583.get8583CFG(cfg8583),bitmap_len);
	}

	/**
	 * TLV配置文件测试过程
	 * @param args
	 */
	public static void main(String[] args) {
		// Standalone check: reads conf/TLV_CFG.XML under the working directory through setCFG2, so
		// HOME plays no part, and prints any HiException.
		TdTlvCFGParse parse = new TdTlvCFGParse();
		parse.setCFG2( System.getProperty("user.dir") + "/conf/TLV_CFG.XML");
		
		try {
			parse.process();
		} catch (HiException e) {
			e.printStackTrace();
		}
	}

}
