package net.mirevel.ecss.tlv;

import org.dom4j.Element;

/**
 * TLV 类型 - TagItem
 * 
 * 
 */
public class TdTlvTagItem implements TdTlvTyp {
	public String tag_nam = ""; // TAG
	public String etf_nam = ""; // ECSS节点
	public String len_typ = "asc"; // TAG 长度编码方式 ASC | BCD

	public int dat_Len = 0; // 数据取值最大长度

	public String dat_typ = "fixed"; // 取值规则 fixed | 8583 | deli

	public Element cfg8583Root = null; // 8583 配置文件根节点

	public String value = null; // 固定值

	/**
	 * The returned name tells tag entries apart from TdTlvItem entries in a shared list.
	 */
	public String getTlvTyp() {
		return "TlvTagItem";
	}
}
