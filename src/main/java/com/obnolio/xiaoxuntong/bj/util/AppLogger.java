/*
 * Thin static wrappers over android.util.Log at the debug, error, info, verbose and warn levels; i
 * and v also have single-argument forms that log under the fixed TAG.
 */
package com.obnolio.xiaoxuntong.bj.util;

import android.util.Log;

/**
 * 日志输出, 交给 android.util.Log; 单参数的形式使用默认 TAG
 */
public class AppLogger {
	private static final String TAG = "Microschool";

	public static void d(String tag, String msg) {
		// String.valueOf turns a null message into the text "null" before it reaches Log.
		Log.d(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		i(TAG, msg);
	}

	public static void v(String tag, String msg) {
		Log.v(tag, String.valueOf(msg));
	}

	public static void v(String msg) {
		v(TAG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}
}
