/*
 * Listens for changes to the SMS store and forwards each one as a MSG_SMS_CHANGED message to the
 * given Handler. The receiver then decides what to read.
 */
package com.obnolio.xiaoxuntong.bj.login;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

/**
 * 监听短信库的变化。每次变化向给定的 Handler 发送 what = 1，
 * 由 SmsService 读取最新短信中的验证码。
 */
public class SmsContentObserver extends ContentObserver {

	/** 短信库发生变化 */
	public static final int MSG_SMS_CHANGED = 1;

	private Handler handler;

	public SmsContentObserver(Handler handler) {
		// Passing the Handler to super makes onChange run on that Handler's thread.
		super(handler);
		this.handler = handler;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		if (handler != null) {
			// obtainMessage reuses pooled Message objects instead of allocating a new one for each
			// change.
			Message msg = handler.obtainMessage(MSG_SMS_CHANGED);
			handler.sendMessage(msg);
		}
	}
}
