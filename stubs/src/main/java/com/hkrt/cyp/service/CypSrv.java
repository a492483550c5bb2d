package com.hkrt.cyp.service;

import com.hkrt.cyp.bean.RetData;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the encryption machine (a device) and its client: it computes in-process with
 * javax.crypto and opens no connection, so the address it is given is only kept. It keeps each
 * terminal's state the way the machine does: the session key of a signed-in terminal, and the MAC
 * and PIN keys loaded for a terminal (a test key until one is loaded). Keys and data are hex text;
 * keys are double-length 3DES keys.
 */
public class CypSrv {
	private static final String TEST_KEY = "0123456789ABCDEFFEDCBA9876543210";
	private static final Map sessions = Collections.synchronizedMap(new HashMap());
	private static final Map macKeys = new ConcurrentHashMap();
	private static final Map pinKeys = new ConcurrentHashMap();
	private final String ip;
	private final int port;

	public CypSrv(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	/** Opens the terminal's session and answers its new session key. */
	public RetData RtSignIn(String keyNo, String termId, String keyVer) {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		sessions.put(termId, hex(key));
		return ok(hex(key));
	}

	public RetData RtSignOut(String termId) {
		if (sessions.remove(termId) == null)
			return notSignedIn(termId);
		return ok(termId);
	}

	/** A signed-in terminal's timestamp, yyyyMMddHHmmss, passes. */
	public RetData RtChkTimestamp(String termId, String timestamp) {
		if (!sessions.containsKey(termId))
			return notSignedIn(termId);
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setLenient(false);
		try {
			if (timestamp == null || timestamp.length() != 14)
				throw new ParseException(timestamp, 0);
			fmt.parse(timestamp);
		} catch (ParseException e) {
			return new RetData(-1, "时间戳格式错误:" + timestamp);
		}
		return ok(timestamp);
	}

	/** The MAC of cipherText under the terminal's session key. */
	public RetData RtChkMac(String termId, String cipherText, String mac) {
		String key = (String) sessions.get(termId);
		if (key == null)
			return notSignedIn(termId);
		return compareMac(key, 1, cipherText, mac);
	}

	/** Decrypts under the terminal's session key. */
	public RetData RtDecypt(String termId, String cipherText) {
		String key = (String) sessions.get(termId);
		if (key == null)
			return notSignedIn(termId);
		try {
			return ok(hex(des3(Cipher.DECRYPT_MODE, key, unhex(cipherText))));
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** flag 1: ANSI X9.19 MAC under the double-length key; any other flag: X9.9 under its left half. */
	public RetData calculateMac(String vPosId, int flag, String src) {
		try {
			return ok(mac(key(macKeys, vPosId), flag, src));
		} catch (Exception e) {
			return fail(e);
		}
	}

	public RetData checkMac(String vPosId, int flag, String src, String mac) {
		if (vPosId == null)
			return notSignedIn(vPosId);
		return compareMac(key(macKeys, vPosId), flag, src, mac);
	}

	/** ISO 9564 format 0 PIN block, encrypted under the terminal's PIN key. */
	public RetData calculatePinblock(String termId, String vPosId, int flag, String pin, String cardNo) {
		try {
			if (pin == null || !pin.matches("\\d{4,12}") || cardNo == null || !cardNo.matches("\\d{13,19}"))
				throw new IllegalArgumentException("PIN或卡号格式错误");
			StringBuilder block = new StringBuilder("0").append(Integer.toHexString(pin.length())).append(pin);
			while (block.length() < 16)
				block.append('F');
			byte[] pinField = unhex(block.toString());
			byte[] panField = unhex("0000" + cardNo.substring(cardNo.length() - 13, cardNo.length() - 1));
			for (int i = 0; i < 8; i++)
				pinField[i] ^= panField[i];
			return ok(hex(des3(Cipher.ENCRYPT_MODE, key(pinKeys, vPosId), pinField)));
		} catch (Exception e) {
			return fail(e);
		}
	}

	/** updTyp 1 loads the MAC key, 2 the PIN key, 3 both. */
	public RetData Rt8583DesUpdateKey(String vPosId, int updTyp, String macKey, String pinKey) {
		if (updTyp < 1 || updTyp > 3)
			return new RetData(-1, "更新类型错误:" + updTyp);
		if (updTyp != 2 && !isKey(macKey) || updTyp != 1 && !isKey(pinKey))
			return new RetData(-1, "密钥须为32位十六进制");
		if (updTyp != 2)
			macKeys.put(vPosId, macKey);
		if (updTyp != 1)
			pinKeys.put(vPosId, pinKey);
		return ok(vPosId);
	}

	private RetData compareMac(String key, int flag, String src, String mac) {
		try {
			if (mac(key, flag, src).equalsIgnoreCase(mac))
				return ok(mac);
			return new RetData(-1, "MAC校验不符");
		} catch (Exception e) {
			return fail(e);
		}
	}

	private static String mac(String key, int flag, String src) throws GeneralSecurityException {
		byte[] data = unhex(src);
		byte[] k = unhex(key);
		byte[] left = new byte[8];
		System.arraycopy(k, 0, left, 0, 8);
		Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i += 8) {
			for (int j = 0; j < 8 && i + j < data.length; j++)
				block[j] ^= data[i + j];
			block = des.doFinal(block);
		}
		if (flag == 1) {
			byte[] right = new byte[8];
			System.arraycopy(k, 8, right, 0, 8);
			des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(right, "DES"));
			block = des.doFinal(block);
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(left, "DES"));
			block = des.doFinal(block);
		}
		return hex(block);
	}

	private static byte[] des3(int mode, String key, byte[] data) throws GeneralSecurityException {
		byte[] k = unhex(key);
		byte[] k3 = new byte[24];
		System.arraycopy(k, 0, k3, 0, 16);
		System.arraycopy(k, 0, k3, 16, 8);
		Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
		cipher.init(mode, new SecretKeySpec(k3, "DESede"));
		return cipher.doFinal(data);
	}

	private static boolean isKey(String key) {
		return key != null && key.matches("[0-9A-Fa-f]{32}");
	}

	private static String key(Map keys, String vPosId) {
		String key = (String) keys.get(vPosId);
		return key == null ? TEST_KEY : key;
	}

	private static String hex(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++)
			sb.append(String.format("%02X", data[i] & 0xff));
		return sb.toString();
	}

	/** Hex text to bytes. */
	private static byte[] unhex(String hex) {
		if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
			throw new IllegalArgumentException("十六进制数据错误:" + hex);
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	private static RetData ok(String str) {
		return new RetData(1, str);
	}

	private static RetData notSignedIn(String termId) {
		return new RetData(-1, "终端[" + termId + "]未签到");
	}

	private static RetData fail(Exception e) {
		return new RetData(-1, e.getMessage());
	}
}
