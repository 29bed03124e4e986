/*
 * Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent (third-party, not served by
 * the registries we use). Nothing is collected or sent: each call is only logged.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + name(context));
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + name(context));
	}

	public static void updateOnlineConfig(Context context) {
		Log.d(TAG, "updateOnlineConfig " + name(context));
	}

	private static String name(Context context) {
		return context == null ? "null" : context.getClass().getName();
	}
}
