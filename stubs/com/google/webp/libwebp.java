/*
 * Stand-in for Google's libwebp JNI binding com.google.webp.libwebp (a native library, not served by
 * the registries we use). The three calls util/ImageTool makes are handed on to Android's own WebP
 * codec: BitmapFactory to decode, Bitmap.compress(WEBP / WEBP_LOSSLESS) to encode. Pixels travel as
 * BGRA bytes (4 per pixel), as with the native binding.
 */
package com.google.webp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import java.io.ByteArrayOutputStream;

public class libwebp {

	/**
	 * Decodes WebP data to BGRA pixels; width and height go into width[0] and height[0].
	 * Returns null when the data cannot be decoded.
	 */
	public static byte[] WebPDecodeBGRA(byte[] data, long data_size, int[] width, int[] height) {
		if (data == null || data_size <= 0 || data_size > data.length) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// BitmapFactory decodes any format Android supports, so JPEG or PNG bytes decode here too,
		// unlike libwebp, whose WebPDecodeBGRA returns null for data that is not WebP.
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, (int) data_size, options);
		if (bitmap == null) {
			return null;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		bitmap.recycle();
		if (width != null && width.length > 0) {
			width[0] = w;
		}
		if (height != null && height.length > 0) {
			height[0] = h;
		}
		byte[] out = new byte[pixels.length * 4];
		for (int i = 0, j = 0; i < pixels.length; i++, j += 4) {
			int c = pixels[i];
			out[j] = (byte) c;
			out[j + 1] = (byte) (c >>> 8);
			out[j + 2] = (byte) (c >>> 16);
			out[j + 3] = (byte) (c >>> 24);
		}
		return out;
	}

	/** Lossy encode of BGRA pixels, quality 0..100. Returns null on bad input or failure. */
	public static byte[] WebPEncodeBGRA(byte[] bgra, int width, int height, int stride, float quality_factor) {
		// The float quality is truncated to an int (75.9 becomes 75), whereas libwebp uses the
		// fraction.
		int quality = Math.max(0, Math.min(100, (int) quality_factor));
		return encode(bgra, width, height, stride, Bitmap.CompressFormat.WEBP, quality);
	}

	/** Lossless encode of BGRA pixels. Returns null on bad input or failure. */
	public static byte[] WebPEncodeLosslessBGRA(byte[] bgra, int width, int height, int stride) {
		if (Build.VERSION.SDK_INT >= 30) {
			return encode(bgra, width, height, stride, Bitmap.CompressFormat.WEBP_LOSSLESS, 100);
		}
		// Before API 30 Android's WEBP format at quality 100 is the closest to lossless.
		return encode(bgra, width, height, stride, Bitmap.CompressFormat.WEBP, 100);
	}

	private static byte[] encode(byte[] bgra, int width, int height, int stride,
			Bitmap.CompressFormat format, int quality) {
		if (bgra == null || width <= 0 || height <= 0 || stride < width * 4
				|| (long) stride * (height - 1) + width * 4L > bgra.length) {
			return null;
		}
		int[] pixels = new int[width * height];
		for (int y = 0; y < height; y++) {
			int j = y * stride;
			for (int x = 0; x < width; x++, j += 4) {
				pixels[y * width + x] = (bgra[j] & 0xFF)
						| ((bgra[j + 1] & 0xFF) << 8)
						| ((bgra[j + 2] & 0xFF) << 16)
						| ((bgra[j + 3] & 0xFF) << 24);
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean ok = bitmap.compress(format, quality, out);
		bitmap.recycle();
		return ok ? out.toByteArray() : null;
	}
}
