/*
 * Converts pixels in both directions between ARGB ints and BGRA byte arrays. Each int becomes four
 * bytes, lowest byte first, so on valid input each method undoes the other. Bad input gives an
 * empty array rather than an exception.
 */
package com.obnolio.fastmem;

/**
 * 像素格式转换，供 util/ImageTool 的 WebP 编解码使用：
 * ARGB 整型像素（Bitmap.getPixels 的格式）与 libwebp 的 BGRA 字节序（每像素 4 字节：B, G, R, A）互转。
 * 失败（参数为 null 或长度不对）时返回空数组。
 */
public class FastMem {

	/**
	 * ARGB 像素转 BGRA 字节
	 */
	public static byte[] ints2Bytes(int[] pixels) {
		if (pixels == null) {
			return new byte[0];
		}
		// Four bytes per pixel. For example, 0x80FF4020 is written as 0x20, 0x40, 0xFF, 0x80,
		// which is blue, green, red, alpha.
		byte[] out = new byte[pixels.length << 2];
		for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
			int c = pixels[i];
			out[j] = (byte) c;				// B
			out[j + 1] = (byte) (c >>> 8);	// G
			out[j + 2] = (byte) (c >>> 16);	// R
			out[j + 3] = (byte) (c >>> 24);	// A
		}
		return out;
	}

	/**
	 * BGRA 字节转 ARGB 像素
	 */
	public static int[] bytes2Ints(byte[] bytes) {
		// A length that is not a multiple of 4 cannot form whole pixels, so it is treated like
		// null.
		if (bytes == null || (bytes.length & 3) != 0) {
			return new int[0];
		}
		int[] out = new int[bytes.length >>> 2];
		for (int i = 0, j = 0; i < out.length; i++, j += 4) {
			// Masking each byte with 0xFF stops sign extension, so a byte such as 0x80 adds only
			// its own eight bits.
			out[i] = (bytes[j] & 0xFF)
					| ((bytes[j + 1] & 0xFF) << 8)
					| ((bytes[j + 2] & 0xFF) << 16)
					| ((bytes[j + 3] & 0xFF) << 24);
		}
		return out;
	}
}
