/*
 * Downloads one URL over HTTP on a worker thread and streams the body into a local file,
 * optionally through ImageTool.addKey when the encode flag is set. A caller builds the thread with
 * the target path and URL, and optionally a Context and a finish listener, then starts it. On a
 * 200 response the file is written and closed, and then the listener gets the file name. If a
 * Context was also given, a broadcast follows. Any other status, or an exception, gives no
 * callback.
 */
package com.obnolio.xiaoxuntong.bj.service;

import android.content.Context;
import android.content.Intent;

import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class MediaDownloadThread extends Thread {
	/**
	 * Action of the broadcast sent after a successful download, carrying DATA_CHANGE under the
	 * "msg" extra; it goes out only when both a listener and a Context are set.
	 */
	public static final String ACTION = "com.obnolio.xiaoxuntong.bj.action.RECV_MSG";

	private String uri;
	private String fileName;
	private Context context;

	public interface DownloadFinishListener {
		public void onDownloadFinish(String strFileName);
	}

	/**
	 * Stays null unless the listener constructor is used; with no listener, the Context broadcast
	 * is skipped as well.
	 */
	private DownloadFinishListener finishListener = null;
	private boolean isEncode;

	public MediaDownloadThread(String fileName, String uri, Context context,
			DownloadFinishListener finishListener, boolean isEncode) {
		this(fileName, uri, context, isEncode);
		this.finishListener = finishListener;
	}

	public MediaDownloadThread(String fileName, String uri, Context context,
			boolean isEncode) {
		this.uri = uri;
		this.fileName = fileName;
		this.context = context;
		this.isEncode = isEncode;
	}

	/**
	 * Without a Context no broadcast can follow, even if a listener is added.
	 */
	public MediaDownloadThread(String fileName, String uri, boolean isEncode) {
		this(fileName, uri, null, isEncode);
	}

	@Override
	public void run() {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			HttpGet httpRequest = new HttpGet(uri);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse httpResponse = httpclient.execute(httpRequest);
			// Any non-200 status skips the whole write, so the file is not created and nothing is
			// notified.
			if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();
				File file = new File(fileName);
				AppLogger.i("XXT", "*** is.available()=" + is.available());
				AppLogger.i("XXT", "*** fileName=" + fileName);
				AppLogger.i("XXT", "*** file.exists()=" + file.exists()
						+ ", file.length=" + file.length());
				// Returns false if the file already exists; the FileOutputStream opened next
				// truncates it in either case.
				file.createNewFile();
				fos = new FileOutputStream(file);
				if (isEncode) {
					// The cast requires addKey to hand back a FileOutputStream; from here on all
					// writes, flush and close go through it.
					fos = (FileOutputStream) ImageTool.addKey(fos);
				}
				byte[] b = new byte[8 * 1024];
				while (true) {
					int len = is.read(b);
					// read gives -1 only at end of stream; each pass copies 0 to 8192 bytes.
					if (len < 0) {
						break;
					}
					fos.write(b, 0, len);
				}
				fos.flush();
				fos.close();
				// Nulled after closing so the finally block does not close the streams a second
				// time.
				fos = null;
				is.close();
				is = null;
				if (finishListener != null) {
					// Runs on this download thread, not on the UI thread.
					finishListener.onDownloadFinish(fileName);
					if (context != null) {
						Intent intent = new Intent();
						intent.setAction(ACTION);
						intent.putExtra("msg",
								SERVICE_MSG_DEF.DATA_CHANGE);
						context.sendBroadcast(intent);
					}
				}
			}
		} catch (Exception e) {
			// Failures are only printed; the listener is not told.
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
				if (is != null) {
					is.close();
					is = null;
				}
			} catch (Exception e2) {
			}
		}
	}
}
