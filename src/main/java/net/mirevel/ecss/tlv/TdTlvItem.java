package net.mirevel.ecss.tlv;

/**
 * TLV 类型 - Item 
 * 
 * 
 */
public class TdTlvItem  implements TdTlvTyp 
{
	/**
	 * The parser overwrites these defaults and stores lowercase asc and left when encode_typ or
	 * align_mode is blank.
	 */
	public String 	etf_nam = ""; 		//ECSS节点名
	public int 		length = 0;			//结果数据长度 
	public String 	align_mode = "LEFT";//对齐方式 LEFT|RIGHT
	public char 	fill_asc = ' ';		//填充ASC码 ' ' '0' 
	
	public String dat_typ = "fixed"; //取值规则 fixed|8583
	public String encode_typ = "ASC"; // BCD|ASC 编码方式
	
	public String value = null;			// 固定值
	public String expression = "";
	
	public TdTlvPack8583 pack8583 = null;
	
	public String getTlvTyp(){
		return "TlvItem";
	}
}
