/*
 * Encrypts and decrypts a whole byte array as one XXTEA block: the bytes become little-endian
 * 32-bit words, and all of them are mixed in place under a 16-byte key. encrypt pads with zero
 * bytes to a multiple of 4 and to at least 8, then converts to words, runs the rounds and converts
 * back. decrypt applies the same length rules and runs the same rounds backwards with the same key
 * words. The caller must keep the plain length, because the zero padding can't be told apart from
 * data.
 */
package com.obnolio.xxtea;

/**
 * XXTEA（Corrected Block TEA）加解密，用于 socket 帧（net/MessageEncoder、MessageDecoder）。
 * 数据按小端序拆成 32 位字；密钥取前 16 字节，不足 16 字节时补 0。
 * encrypt 先把数据补 0 到整字且至少 2 个字（XXTEA 的最小块），补齐的字节数由调用者记录；
 * decrypt 返回含补齐字节的明文，由调用者截掉。
 */
public class XXTEAToolkit {
	private static final int DELTA = 0x9E3779B9;

	/**
	 * 加密
	 * @param data 明文
	 * @param key 密钥
	 * @return 密文，长度为 4 的倍数且不小于 8；data 或 key 为 null 时返回 null
	 */
	public static byte[] encrypt(byte[] data, byte[] key) {
		if (data == null || key == null) {
			return null;
		}
		// 补齐到 4 的倍数，且至少 8 字节
		int len = (data.length + 3) & ~3;
		if (len < 8) {
			len = 8;
		}
		byte[] padded = new byte[len];
		System.arraycopy(data, 0, padded, 0, data.length);
		int[] v = toInts(padded);
		encryptBlock(v, toKey(key));
		return toBytes(v);
	}

	/**
	 * 解密
	 * @param data 密文，长度须为 4 的倍数且不小于 8
	 * @param key 密钥
	 * @return 明文（含加密时补齐的字节）；参数不合法时返回 null
	 */
	public static byte[] decrypt(byte[] data, byte[] key) {
		// encrypt never produces any other length, and such a length would leave a partial word or
		// fewer than two words.
		if (data == null || key == null || data.length < 8 || (data.length & 3) != 0) {
			return null;
		}
		int[] v = toInts(data);
		decryptBlock(v, toKey(key));
		return toBytes(v);
	}

	private static void encryptBlock(int[] v, int[] k) {
		int n = v.length;
		// Fewer words get more rounds: 2 words give 6+26 = 32 rounds, 4 words give 19, and from 53
		// words on only 6.
		int rounds = 6 + 52 / n;
		int sum = 0;
		int z = v[n - 1];
		int y;
		while (rounds-- > 0) {
			sum += DELTA;
			int e = (sum >>> 2) & 3;
			int p;
			for (p = 0; p < n - 1; p++) {
				y = v[p + 1];
				// Each word is changed using its right neighbour (y) and the word just updated
				// (z); the last word wraps round to v[0] below, with p left at n-1 for its key
				// index.
				z = v[p] += mx(sum, y, z, p, e, k);
			}
			y = v[0];
			z = v[n - 1] += mx(sum, y, z, p, e, k);
		}
	}

	private static void decryptBlock(int[] v, int[] k) {
		int n = v.length;
		int rounds = 6 + 52 / n;
		// Starts from the sum that encrypt reached after its last round, with int overflow
		// wrapping the same way. Stepping back by DELTA after each round gives every round the
		// same sum and key index it had in encrypt.
		int sum = rounds * DELTA;
		int y = v[0];
		int z;
		while (rounds-- > 0) {
			int e = (sum >>> 2) & 3;
			int p;
			for (p = n - 1; p > 0; p--) {
				z = v[p - 1];
				// Words are undone from last to second, the reverse of encrypt; v[0] follows with
				// p left at 0 and z taken from the restored last word.
				y = v[p] -= mx(sum, y, z, p, e, k);
			}
			z = v[n - 1];
			y = v[0] -= mx(sum, y, z, p, e, k);
			sum -= DELTA;
		}
	}

	private static int mx(int sum, int y, int z, int p, int e, int[] k) {
		// The key word is picked by (p & 3) ^ e, where e is bits 2–3 of sum, so the order in which
		// key words are used changes from round to round.
		return (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4)))
				^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
	}

	/** 密钥转成 4 个字，不足 16 字节补 0，多出的忽略 */
	private static int[] toKey(byte[] key) {
		byte[] k = new byte[16];
		// Keys longer than 16 bytes are cut at 16.
		System.arraycopy(key, 0, k, 0, Math.min(key.length, 16));
		return toInts(k);
	}

	/** 小端序：长度须为 4 的倍数 */
	private static int[] toInts(byte[] b) {
		// Any bytes past the last full word would be dropped; here the callers always pass a
		// multiple of 4 (padded data, checked data, or the 16-byte key).
		int[] v = new int[b.length >>> 2];
		for (int i = 0; i < v.length; i++) {
			int j = i << 2;
			// b[j] is the lowest byte; the & 0xFF keeps negative bytes from sign-extending over
			// the higher bits.
			v[i] = (b[j] & 0xFF) | ((b[j + 1] & 0xFF) << 8)
					| ((b[j + 2] & 0xFF) << 16) | ((b[j + 3] & 0xFF) << 24);
		}
		return v;
	}

	private static byte[] toBytes(int[] v) {
		byte[] b = new byte[v.length << 2];
		for (int i = 0; i < v.length; i++) {
			int j = i << 2;
			b[j] = (byte) v[i];
			b[j + 1] = (byte) (v[i] >>> 8);
			b[j + 2] = (byte) (v[i] >>> 16);
			b[j + 3] = (byte) (v[i] >>> 24);
		}
		return b;
	}
}
