/*
 * Encrypts text with AES in CBC mode with PKCS5 padding and returns lowercase hex. getInstance
 * keeps one shared instance and rebuilds it whenever the key or IV string differs from the last
 * one, so alternating between two pairs recreates the object on each switch. The constructor
 * parses both hex strings up front, so a malformed key or IV throws IllegalArgumentException from
 * getInstance rather than from encrypt.
 */
package com.obnolio.xiaoxuntong.bj.util;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加密（AES/CBC/PKCS5Padding），用于网页地址中的 "/sid/" 参数。
 * 密钥和向量都是 32 个十六进制字符（16 字节）；结果为小写十六进制字符串，可直接放在 URL 路径里。
 */
public class AspireAes {
	private static AspireAes instance;

	private final String keyHex;
	private final String ivHex;
	private final SecretKeySpec key;
	private final IvParameterSpec iv;

	private AspireAes(String keyHex, String ivHex) {
		this.keyHex = keyHex;
		this.ivHex = ivHex;
		this.key = new SecretKeySpec(hexToBytes(keyHex), "AES");
		this.iv = new IvParameterSpec(hexToBytes(ivHex));
	}

	/**
	 * 取使用该密钥和向量的实例（同样的密钥和向量共用一个实例）
	 * @param key 32 个十六进制字符
	 * @param iv 32 个十六进制字符
	 */
	public static synchronized AspireAes getInstance(String key, String iv) {
		// A null key or iv fails equals, so construction is attempted and hexToBytes throws.
		if (instance == null || !instance.keyHex.equals(key) || !instance.ivHex.equals(iv)) {
			instance = new AspireAes(key, iv);
		}
		return instance;
	}

	/**
	 * 加密 UTF-8 文本
	 * @return 密文的十六进制字符串；失败时返回 ""
	 */
	public String encrypt(String text) {
		if (text == null) {
			return "";
		}
		try {
			// A new Cipher is made on every call, so concurrent calls on the shared instance share
			// no cipher state. Padding makes the output whole 16-byte blocks: 5 bytes of text give
			// 16 bytes (32 hex characters), and 16 bytes give 32 bytes (64 hex characters).
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			return bytesToHex(cipher.doFinal(text.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}

	private static byte[] hexToBytes(String hex) {
		// Exactly 32 characters, i.e. 16 bytes, are accepted; any other length, including 64, is
		// rejected.
		if (hex == null || hex.length() != 32) {
			throw new IllegalArgumentException("key and iv must be 32 hex characters");
		}
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			// Character.digit returns -1 for a non-hex character, which is rejected here; upper-
			// and lower-case digits are both accepted.
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("key and iv must be 32 hex characters");
			}
			// The high nibble comes first: "a5" gives (10 << 4) | 5 = 0xA5, which is -91 as a
			// signed byte.
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	private static String bytesToHex(byte[] b) {
		char[] digits = "0123456789abcdef".toCharArray();
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte x : b) {
			// Masking after the shift undoes sign extension. For byte 0xA5 (-91), -91 >> 4 is -6,
			// and -6 & 0xF is 10, giving 'a'; the low nibble gives 5, so the pair is "a5".
			sb.append(digits[(x >> 4) & 0xF]).append(digits[x & 0xF]);
		}
		return sb.toString();
	}
}
