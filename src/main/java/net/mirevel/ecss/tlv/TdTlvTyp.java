/*
 * Lets tag and item configs share one list, told apart by getTlvTyp.
 */
package net.mirevel.ecss.tlv;

/**
 * TLV类型(TAG ITEM)接口
 * 
 */
public interface TdTlvTyp {
	String getTlvTyp();
}
