/*
 * Downloads an app update APK in a bound service, resumes partial downloads and shows the progress
 * in a notification. onBind reads the download URL and version from the intent and fixes the final
 * .apk and temporary .tmp paths. A client then calls DownloadBinder.start, which shows the
 * notification and starts the download on background threads. The download thread appends to the
 * .tmp file and posts whole-percent progress to mHandler on the main thread. On completion the
 * handler renames the file, starts the installer and reports to the callback, so addCallback must
 * be called before a download can finish or fail.
 */
package com.obnolio.xiaoxuntong.bj.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.Engine;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.UpdateAppVersionDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadService extends Service {
	private Engine app;
	/**
	 * 通知栏 当前通知的id
	 */
	private static final int NOTIFY_ID = 0;

	private UpdateAppVersionDialog.ICallbackResult callback;
	/**
	 * apk的下载地址
	 */
	private String apkUrl = "";

	private Thread downLoadThread;
	// 标记服务是否已经被销毁了
	private boolean serviceIsDestroy = false;

	// 设置下载apk的存储位置
	private static final String savePath = Util.getAppDir();
	// 下载后apk完整文件路径
	private static String appFileName;
	// 下载时apk临时文件名
	private static String tempFileName;
	/**
	 * Whole percent from 0 to 100. It is written by the download thread and read through
	 * getProgress.
	 */
	private int progress;
	/**
	 * Set by cancel(), and also by the download thread when it finishes or fails. The read loop
	 * checks it after each chunk is written.
	 */
	private boolean canceled;
	// 文件总大小及已经下载的大小
	private long appSize = -1;
	private long downloadedSize = 0;
	private Context mContext = this;
	 
	Notification mNotification;
	// 通知管理
	private NotificationManager mNotificationManager;
	/**
	 * The last percent that was posted. A new message goes out only when progress has risen by at
	 * least one whole percent since then.
	 */
	private int lastRate = 0;

	public class DownloadBinder extends Binder {

		public void start() {
			// Repeated calls do nothing while the download thread is alive. The notification is
			// reset before the download starts.
			if (downLoadThread == null || !downLoadThread.isAlive()) {
				progress = 0;
				showNotification();
				new Thread() {
					public void run() {
						startDownload();
					};
				}.start();
			}
		}

		public void cancel() {
			canceled = true;
		}

		public int getProgress() {
			return progress;
		}

		public boolean isCanceled() {
			return canceled;
		}

		public boolean serviceIsDestroy() {
			return serviceIsDestroy;
		}

		public void cancelNotification() {
			mHandler.sendEmptyMessage(CANCEL_NOTIFICATION);
		}

		public void addCallback(UpdateAppVersionDialog.ICallbackResult callback) {
			DownloadService.this.callback = callback;
		}
	}

	private DownloadBinder binder;

	@Override
	public IBinder onBind(Intent intent) {
		
		apkUrl = intent.getStringExtra("upgradeURL");
		// The version is reduced to its last path segment before it goes into the file names. For
		// example, "x\\y/2.1" becomes "2.1", which gives jxt_teacher_v_2.1.apk and
		// jxt_teacher_v_2.1.tmp.
		String version = fileNamePart(intent.getStringExtra("version"));
		String prefix;
		if(app.isTeacherVersion()){
			prefix="jxt_teacher_v_";
		}else{
			prefix="jxt_parent_v_";
		}
		appFileName = savePath + prefix + version + ".apk";
		tempFileName = savePath +  prefix + version + ".tmp";
		
		AppLogger.i("是否执行了 onBind");
		return binder;
	}

	/**
	 * Backslashes are turned into forward slashes first, so File.getName drops directory parts
	 * written in either style. A null version passes through as null.
	 */
	private static String fileNamePart(String value) {
		if (value == null) {
			return null;
		}
		return new File(value.replace('\\', '/')).getName();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AppLogger.i("downloadservice ondestroy");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		AppLogger.i("downloadservice onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		AppLogger.i("downloadservice onRebind");
	}

	@Override
	public void onCreate() {
		 super.onCreate();
		 binder = new DownloadBinder();
		 mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		 app = Engine.getInstance();
	}

	// 通知栏消息
	/**
	 * 更新通知栏上的进度条状态
	 */
	private static final int DOWNLOAD_START_NOTIFY = 1;
	/**
	 * 隐藏掉进度条的通知栏 下载完成后调用
	 */
	private static final int DOWNLOAD_FINISH_NOTIFY = 0;
	private static final int CANCEL_NOTIFICATION = 2;
	/**
	 * SD卡空间不足
	 */
	private static final int FREESPACE_IS_ENOUGH_NOTIFY = 4;
	/**
	 * 下载包出错
	 */
	private static final int GET_PACK_ERROR_NOTIFY = 5;

	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case DOWNLOAD_FINISH_NOTIFY:
				lastRate = 0;
				mNotificationManager.cancel(NOTIFY_ID);
				
				// The download is kept in the .tmp file until this point. Only a fully downloaded
				// file gets the .apk name that installApk looks for.
				File tempFile = new File(tempFileName);
				File updateFile = new File(appFileName);
				if(tempFile.exists()){
					tempFile.renameTo(updateFile);
					tempFile.delete();
				}
				
				callback.OnBackResult("finish");
				installApk();
				break;
			case DOWNLOAD_START_NOTIFY:
				// 更新状态栏上的下载进度信息
				int rate = msg.arg1;
				// Below 100 percent, only the text and bar of the custom layout change. At 100,
				// the layout is replaced by a plain completion message whose tap reopens the
				// current activity's class with completed=yes, and then the service stops itself.
				if (rate < 100) {
					RemoteViews contentview = mNotification.contentView;
					contentview.setTextViewText(R.id.tv_progress, rate + "%");
					contentview.setProgressBar(R.id.progressbar, 100, rate, false);

				} else {
					// 下载完毕后变换通知形式
					AppLogger.i("下载完毕!!!!!!!!!!!");
					mNotification.contentView = null;
					Intent intent = new Intent(mContext, app.getCurActivity().getClass());
					intent.putExtra("completed", "yes");
					PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
							PendingIntent.FLAG_UPDATE_CURRENT);
					mNotification.setLatestEventInfo(mContext, "下载完成", "文件已下载完毕", contentIntent);
					serviceIsDestroy = true;
					stopSelf();// 停掉服务自身
				}
				mNotificationManager.notify(NOTIFY_ID, mNotification);
				break;
			case CANCEL_NOTIFICATION:
				mNotificationManager.cancel(NOTIFY_ID);
				break;

			case FREESPACE_IS_ENOUGH_NOTIFY:
				mNotificationManager.cancel(NOTIFY_ID);
				callback.OnBackResult("finish");
				Toast.makeText(mContext, R.string.update_sdcard_full, Toast.LENGTH_SHORT).show();
				break;
			case GET_PACK_ERROR_NOTIFY:
				mNotificationManager.cancel(NOTIFY_ID);
				callback.OnBackResult("finish");
				Toast.makeText(mContext, R.string.update_get_pack_error, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	private void startDownload() {
		canceled = false;
		// isDownLoadBefore must run before downloadApk, because it sets downloadedSize from the
		// length of the .tmp file, and that value decides the Range request.
		isDownLoadBefore();
		downloadApk();
	}

	@SuppressWarnings("deprecation")
	private void showNotification() {

		mNotification = new Notification(R.drawable.update_package_download, "开始下载", System.currentTimeMillis());

		mNotification.flags = Notification.FLAG_ONGOING_EVENT; // 持续显示
		// 设置进度条
		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification_layout);
		contentView.setTextViewText(R.id.name, mContext.getString(R.string.app_download_update_package));// 通知的名字
		mNotification.contentView = contentView;
		// 将通知显示到状态栏
		mNotificationManager.notify(NOTIFY_ID, mNotification);

	}

	private void downloadApk() {

		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();
	}

	/**
	 * 下载的线程
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			
			try {
				// 下载链接
				AppLogger.i("apkUrl=:" + apkUrl);
				URL url = new URL(apkUrl);

				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setRequestProperty("User-Agent", "PacificHttpClient");
				AppLogger.i("downloadedSize:" + downloadedSize);
				// This resumes from the bytes already on disk. For example, 300000 stored bytes
				// send "bytes=300000-".
				if (downloadedSize > 0) {
					// 设置范围，格式为Range：bytes=x-y;
					conn.setRequestProperty("RANGE", "bytes=" + downloadedSize + "-");
				}

				conn.setConnectTimeout(10000); // 设置超时响应时间
				conn.setReadTimeout(20000);
				conn.connect(); // 和远程资源建立实际的连接，并没有实际获取数据
				// A Content-Range such as "bytes 300000-999999/1000000" is split on "/", so
				// appSize becomes 1000000, the full size. Without this header the server sent the
				// whole file, so the offset and percent are reset to zero and the size comes from
				// Content-Length.
				if (conn.getHeaderFields().containsKey("Content-Range")) {
					String str = conn.getHeaderField("Content-Range");

					String[] split = str.split("/");

					appSize = Long.parseLong(split[1].trim());
				} else {

					// 服务器不支持断点下载
					downloadedSize = 0;
					lastRate = 0;
					// 通过Content-Length来获取文件大小
					appSize = Long.parseLong(conn.getHeaderField("Content-Length"));
				}
				// A .tmp file that already holds the full size skips the transfer and goes
				// straight to the finish handling.
				if (downloadedSize >= appSize) {
					// 应用程序已经下载完毕
					mHandler.sendEmptyMessage(DOWNLOAD_FINISH_NOTIFY);
					canceled = true;
				} else {
					// For a ranged response the content length is only the remaining bytes, and
					// that is what is compared with the free space.
					int length = conn.getContentLength();
					long availableSize = Util.getAvailaleSize();
					if (length > availableSize) {
						// SD卡空间不足
						mHandler.sendEmptyMessage(FREESPACE_IS_ENOUGH_NOTIFY);
					} else {

						// 输入流
						InputStream is = conn.getInputStream();
						// "rwd" mode writes file content to storage synchronously. Seeking to the
						// old length makes the new bytes follow the ones already stored.
						RandomAccessFile threadFile = new RandomAccessFile(tempFileName, "rwd");
						// 直接定位指针到需要下载的位置
						threadFile.seek(downloadedSize);
						long count = downloadedSize;
						AppLogger.i("********* count = downloadedSize:" + downloadedSize);
						int numread;// 本次读取的字节数
						byte[] buf = new byte[8 * 1024];
						while (true) {
							numread = is.read(buf);
							// 加上上次下载的文件大小
							count += numread;

							// The percent is taken over the whole file, including earlier bytes.
							// For example, 500000 of 1000000 gives 50.
							progress = (int) (((float) count / appSize) * 100);

							Message msg = mHandler.obtainMessage();
							msg.what = DOWNLOAD_START_NOTIFY;
							msg.arg1 = progress;

							// 用消息将下载信息传给进度条 ,如果是不足1%的位数直接截取
							if (progress >= lastRate + 1) {
								mHandler.sendMessage(msg);
								lastRate = progress;
								
								if(callback!=null){
									callback.OnBackResult(progress);
								}
							}

							// 判断是否下载完毕或用户停止下载
							if (numread <= 0) {
								// 下载完成，隐藏
								mHandler.sendEmptyMessage(DOWNLOAD_FINISH_NOTIFY);
								canceled = true;
								break;
							}
							// 写入文件
							threadFile.write(buf, 0, numread);
							// A cancel is noticed only after the current chunk is written. The
							// bytes written stay in the .tmp file, so the next start resumes from
							// there.
							if (canceled) {
								break;
							}

						}
						threadFile.close();
						is.close();

					}
				}

			} catch (MalformedURLException e) {
				mHandler.sendEmptyMessage(GET_PACK_ERROR_NOTIFY);
				canceled = true;
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(GET_PACK_ERROR_NOTIFY);
				canceled = true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				mHandler.sendEmptyMessage(GET_PACK_ERROR_NOTIFY);
				canceled = true;
			}
		}
	};

	/**
	 * 安装下载后的apk文件
	 */
	private void installApk() {

		// The installer opens only if the renamed APK exists. FLAG_ACTIVITY_NEW_TASK is needed
		// because the activity is started from a service context.
		File apkfile = new File(appFileName);
		if (!apkfile.exists()) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		i.setDataAndType(Uri.parse("file://" + apkfile.toString()), "application/vnd.android.package-archive");

		mContext.startActivity(i);
		callback.OnBackResult("finish");

	}

	/**
	 * 检测新版本是否已经下载过
	 */
	private void isDownLoadBefore() {
		// Creates the save directory and an empty .tmp file when they are missing, so that a file
		// length is always available. On an IOException, downloadedSize keeps its earlier value.
		try {
			File file = new File(savePath);
			if (!file.exists()) {
				file.mkdirs();
			}
			File appFile = new File(tempFileName);
			if (!appFile.exists()) {

				appFile.createNewFile();// 创建新文件
			}
			downloadedSize = appFile.length();
			AppLogger.i("********* downloadedSize:" + downloadedSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
