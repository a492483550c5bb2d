/*
 * Exercises TdDataEncrypt's ATL functions: terminal sign-in, timestamp check, decryption and MAC
 * check under the session key, and sign-out. It also covers key loading, MAC and PIN block
 * calculation, parameter checks and reading the HSM address from configuration. Each call writes
 * RSP_CD, RSP_MSG and, on success, RetStr into the current ETF body, so body() gives every call a
 * fresh context. A return of 0 means success, 1 a blank parameter and 2 a failed operation.
 */
package net.mirevel.ecss.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiETFFactory;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.mirevel.ecss.util.TdCommonUtil;

import org.junit.Test;

public class TdDataEncryptTest {
	/**
	 * Both keys are 32 hex characters, a double-length triple DES key.
	 */
	static final String MAC_KEY = "00112233445566778899AABBCCDDEEFF";
	static final String PIN_KEY = "FEDCBA98765432100123456789ABCDEF";

	private HiMessageContext ctx;

	/** ATL arguments from name, value pairs. */
	static HiATLParam args(String... kv) {
		HiATLParam args = new HiATLParam();
		// Names and values alternate; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2)
			args.put(kv[i], kv[i + 1]);
		return args;
	}

	private HiETF body() throws HiException {
		ctx = new HiMessageContext();
		HiMessage msg = new HiMessage();
		msg.setBody(HiETFFactory.createETF("<ROOT/>"));
		ctx.setCurrentMsg(msg);
		return msg.getETFBody();
	}

	private void assertOk(int ret, HiETF root) {
		// The response message serves as the assertion message, so a failure shows why the call
		// was refused.
		assertEquals(root.getChildValue("RSP_MSG"), 0, ret);
		assertEquals("000000", root.getChildValue("RSP_CD"));
		assertEquals("交易成功", root.getChildValue("RSP_MSG"));
	}

	private void assertFailed(int expected, String msg, int ret, HiETF root) {
		assertEquals(expected, ret);
		assertEquals("999999", root.getChildValue("RSP_CD"));
		assertEquals(msg, root.getChildValue("RSP_MSG"));
	}

	@Test
	public void sessionFunctions() throws HiException {
		TdDataEncrypt enc = new TdDataEncrypt();
		HiETF root = body();
		assertOk(enc.RtSignIn(args("KeyNo", "0", "TermId", "T1", "KeyVer", "01"), ctx), root);
		String sessionKey = root.getChildValue("RetStr");
		// The session key comes back as 32 hex characters, the same size as the loaded keys below.
		assertEquals(32, sessionKey.length());

		root = body();
		assertOk(enc.RtChkTimestamp(args("TermId", "T1", "Timestamp", "20261217120000"), ctx), root);
		root = body();
		// Only the digits-only timestamp form is accepted; a dashed form fails with 2.
		assertFailed(2, "校验时间戳失败", enc.RtChkTimestamp(args("TermId", "T1", "Timestamp", "2026-12-17"), ctx), root);

		root = body();
		String cipher = "0123456789ABCDEF";
		assertOk(enc.RtDecypt(args("TermId", "T1", "CipherText", cipher), ctx), root);
		// Encrypting the returned plain text with the session key must give back the cipher text,
		// which shows RtDecypt used that key.
		assertEquals(cipher, TdCommonUtil.getHexStr(des3(Cipher.ENCRYPT_MODE, sessionKey, TdCommonUtil.hex2byte(root.getChildValue("RetStr")))).toUpperCase());

		// the session key, loaded as a terminal's MAC key, gives the MAC that RtChkMac expects
		root = body();
		// updTyp 1 loads only a MAC key, as the parameter checks in the next test also show.
		enc.Rt8583DesUpdateKey(args("vPosId", "S1", "updTyp", "1", "macKey", sessionKey), ctx);
		enc.calculateMac(args("vPosId", "S1", "flag", "1", "src", cipher), ctx);
		String mac = root.getChildValue("RetStr");
		root = body();
		assertOk(enc.RtChkMac(args("TermId", "T1", "CipherText", cipher, "Mac", mac), ctx), root);
		root = body();
		assertFailed(2, "校验MAC失败", enc.RtChkMac(args("TermId", "T1", "CipherText", cipher, "Mac", "0000000000000000"), ctx), root);

		root = body();
		assertOk(enc.RtSignOut(args("TermId", "T1"), ctx), root);
		root = body();
		// A second sign-out fails because the session is already gone, and the decryption after it
		// fails for the same reason.
		assertFailed(2, "签退失败", enc.RtSignOut(args("TermId", "T1"), ctx), root);
		root = body();
		assertFailed(2, "解密失败", enc.RtDecypt(args("TermId", "T1", "CipherText", cipher), ctx), root);
	}

	@Test
	public void blankParametersAreRefused() throws HiException {
		TdDataEncrypt enc = new TdDataEncrypt("127.0.0.1", "6666");
		HiETF root = body();
		// KeyNo is checked first even though TermId is blank here too; a value of only whitespace
		// counts as blank.
		assertFailed(1, "参数keyNo不允许为空", enc.RtSignIn(args("TermId", " ", "KeyVer", ""), ctx), root);
		assertFailed(1, "参数TermId不允许为空", enc.RtSignIn(args("KeyNo", "0", "TermId", " "), ctx), root);
		assertFailed(1, "参数KeyVer不允许为空", enc.RtSignIn(args("KeyNo", "0", "TermId", "T1"), ctx), root);
		assertFailed(1, "参数TermId不允许为空", enc.RtSignOut(args(), ctx), root);
		assertFailed(1, "参数vPosId不允许为空", enc.Rt8583DesUpdateKey(args("updTyp", "1"), ctx), root);
		assertFailed(1, "参数updTyp不允许为空", enc.Rt8583DesUpdateKey(args("vPosId", "P1"), ctx), root);
		// updTyp 3 needs both keys, and updTyp 2 needs the PIN key.
		assertFailed(1, "更新mac key时，参数macKey不允许为空", enc.Rt8583DesUpdateKey(args("vPosId", "P1", "updTyp", "3", "pinKey", PIN_KEY), ctx), root);
		assertFailed(1, "更新pin key时，参数pinKey不允许为空", enc.Rt8583DesUpdateKey(args("vPosId", "P1", "updTyp", "2", "macKey", MAC_KEY), ctx), root);
	}

	@Test
	public void macAndPinblockUnderLoadedKeys() throws Exception {
		TdDataEncrypt enc = new TdDataEncrypt();
		HiETF root = body();
		assertOk(enc.Rt8583DesUpdateKey(args("vPosId", "P2", "updTyp", "3", "macKey", MAC_KEY, "pinKey", PIN_KEY), ctx), root);

		String src = "0200303804800000000000000000000101";
		root = body();
		assertOk(enc.calculateMac(args("vPosId", "P2", "flag", "1", "src", src), ctx), root);
		String mac = root.getChildValue("RetStr");
		assertEquals(16, mac.length());
		root = body();
		assertOk(enc.checkMac(args("vPosId", "P2", "flag", "1", "src", src, "mac", mac), ctx), root);
		root = body();
		// Changing one digit of the source must make the MAC check fail.
		assertFailed(2, "校验MAC失败", enc.checkMac(args("vPosId", "P2", "flag", "1", "src", "1" + src.substring(1), "mac", mac), ctx), root);

		root = body();
		assertOk(enc.calculatePinblock(args("TermId", "T2", "vPosId", "P2", "flag", "1", "pin", "123456", "cardNo", "6225880112345678"), ctx), root);
		byte[] block = des3(Cipher.DECRYPT_MODE, PIN_KEY, TdCommonUtil.hex2byte(root.getChildValue("RetStr")));
		// 06123456FFFFFFFF xor 0000588011234567 (the 12 rightmost PAN digits before the check digit)
		assertEquals("06126cd6eedcba98", TdCommonUtil.getHexStr(block));

		root = body();
		// A 4-character key is refused with 2 rather than 1, since it is present but cannot serve
		// as a key.
		assertFailed(2, "密钥更新失败", enc.Rt8583DesUpdateKey(args("vPosId", "P2", "updTyp", "1", "macKey", "1234"), ctx), root);
	}

	@Test
	public void hsmAddressComesFromBuscfg() throws HiException {
		body();
		// With the default context no exception is expected; the second context supplies HK_IP but
		// returns null for HK_PORT.
		new TdDataEncrypt().initHkIpAndPort(ctx);
		HiMessageContext noPort = new HiMessageContext() {
			public String getBCFG(String key) {
				return key.equals("HK_IP") ? "127.0.0.1" : null;
			}
		};
		try {
			new TdDataEncrypt().initHkIpAndPort(noPort);
			fail();
		} catch (HiException e) {
			assertEquals("从etc/BUSCFG.XML获取HK_PORT参数失败", e.getMessage());
		}
	}

	static byte[] des3(int mode, String key, byte[] data) throws HiException {
		try {
			// The 24-byte key is K1K2K1, with the first 8 bytes appended again to the 16-byte key;
			// NoPadding means the data must be a multiple of 8 bytes.
			byte[] k = TdCommonUtil.hex2byte(key + key.substring(0, 16));
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new HiException(e);
		}
	}
}
