/*
 * Watches the SMS store for a short time to pick up a verification code from one fixed sender and
 * hand it to a subclass. onCreate registers an observer that posts to smshandler, then starts a
 * countdown. On each handled message the newest inbox SMS from that sender is read, and four
 * characters after "验证码:" go to sendResult. If no code arrives, the countdown stops the service
 * after about a minute.
 */
package com.obnolio.xiaoxuntong.bj.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.obnolio.xiaoxuntong.bj.login.SmsContentObserver;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SmsService extends Service {

	private static final String SMS_INBOX_URI = "content://sms/inbox";
	private final String SMS_URI = "content://sms/";
	private SmsContentObserver observer;
	private Timer timer;
	private TimerTask task;
	private Handler handler;
	private long time = 20;
	private String VerificatioCode;

	/**
	 * Only messages with what == 1 read the inbox; other codes are ignored.
	 */
	private Handler smshandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				String smsBody = getSmsInfo(getApplicationContext(),
						"1065000000");
				if (smsBody != null) {
					if (smsBody.contains("验证码")) {
						String simpleStr = "验证码:";
						int Pos = smsBody.indexOf(simpleStr);
						int position = Pos + simpleStr.length();
						// 取"验证码:"之后的4位
						if (Pos >= 0 && position + 4 <= smsBody.length()) {
							VerificatioCode = smsBody
									.substring(position, position + 4);
							sendResult(VerificatioCode, 1);
						}
					}
				}

				break;
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AppLogger.i("dcc", "sms service start");
		observer = new SmsContentObserver(smshandler);
		getContentResolver().registerContentObserver(Uri.parse(SMS_URI), true,
				observer);
		getSMS();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * Resets the countdown to 20 and builds the handler that tears the service down on message
	 * 1001.
	 */
	private void getSMS() {
		time = 20;
		timer = new Timer();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1001:
					if (null != observer) {
						getContentResolver().unregisterContentObserver(
								observer);
					}

					if (task != null) {
						task.cancel();
					}
					// Cancels the timer thread as well as the task, so no further ticks fire
					// before stopSelf.
					timer.cancel();
					stopSelf();
					break;

				default:
					break;
				}
			}
		};

		// 延迟1秒开始计时，之后每隔3秒递减一次，计数为0时停止服务
		smshandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				task = new TimerTask() {
					@Override
					public void run() {
						// Checks before decrementing, so 1001 is sent on the 21st tick. With the
						// task scheduled 1 s after start and ticking every 3 s, that is about 61
						// s.
						if (time == 0) {
							Message message = new Message();
							message.what = 1001;
							handler.sendMessage(message);
						}
						time--;
					}
				};
				// First tick runs immediately, then every 3000 ms.
				timer.schedule(task, 0, 3000);
			}
		}, 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (observer != null) {
			getContentResolver().unregisterContentObserver(observer);
		}
		if (task != null) {
			task.cancel();
		}
	}

	/**
	 * Queries only the newest inbox row from the given address, ordered by date descending, and
	 * returns an empty string when there is no match.
	 */
	public static String getSmsInfo(Context context, String number) {

		String smsBody = "";
		ContentResolver cr = context.getContentResolver();
		Uri uriSms = Uri.parse(SMS_INBOX_URI);
		Cursor c = cr.query(
				uriSms,
				new String[] { "_id", "address", "body", "read" },
				"address=? ",
				new String[] { number }, "date desc");
		if (c != null && c.moveToNext()) {
			smsBody = c.getString(c.getColumnIndex("body"));
			c.close();
		}
		return smsBody;
	}
	
	/**
	 * The code is passed as error; subclasses decide where it goes.
	 */
	protected abstract void sendResult(String error,int id);
}
