/*
 * Holds one item's dynamic 8583 packing settings: type code, bar-separated required and optional
 * field lists, bitmap length and the layout root, filled in by TdTlvCFGParse.processTlv8583.
 */
package net.mirevel.ecss.tlv;

import org.dom4j.Element;

/**
 * TLV 8583 组包配置
 * 
 */
public class TdTlvPack8583 {

	public Element cfgRoot = null;  // 8583 配置文件根节点 

	public String type_code  = null;     // 8583 交易码
	public String must_fields  = null;   // 必存字段列表|分割
	public String opt_fields  = null;    // 可选字段列表|分割
	public String bitmap_len = "64"; 
	
	public TdTlvPack8583() {

	}
	
	public TdTlvPack8583(String type_code, String must_fields, String opt_fields, Element cfgRoot, String bitmap_len) {
		this.type_code = type_code;
		this.must_fields = must_fields;
		this.opt_fields = opt_fields;
		this.cfgRoot = cfgRoot;
		this.bitmap_len = bitmap_len;
	}

}
