/*
 * Shows an upgrade prompt built from one of two server protocol objects and runs the download that
 * follows. Each constructor inflates the layout and stores its protocol, then initView picks
 * forced or optional mode and the text, and initListener wires the buttons. OK either starts and
 * binds the teacher or parent download service with version and URL extras, or, without SD
 * storage, opens the URL in another app. Once bound, the service reports through callback:
 * percentages go via mHandler to the progress button, and "finish" dismisses the dialog. Cancel
 * records a count and date in VersionCheckInfo.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolio.microschool.protocol.ClientUpgradeCheckProtocol;
import com.obnolio.microschool.protocol.NewVersionCheckProtocol;
import com.obnolio.xiaoxuntong.bj.Engine;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.service.DownloadService;
import com.obnolio.xiaoxuntong.bj.service.DownloadServiceParent;
import com.obnolio.xiaoxuntong.bj.service.DownloadServiceTeacher;
import com.obnolio.xiaoxuntong.bj.setting.VersionCheckInfo;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.Date;

/**
 * 
 * 方法描述：从服务器上反回来的信息中获取升级信息
 * 
 **/
public class UpdateAppVersionDialog extends Dialog {
	private Context mContext;

	private Button btn_ok;

	private Button btn_cancel;

	private TextView version_update_context;

	private LinearLayout function_btn_layout;

	private View adjust_view_1;

	private View adjust_view_2;

	private Button tv_progress;

	/**
	 * Null until the download service connects; onKeyDown checks it before cancelling.
	 */
	private DownloadService.DownloadBinder binder;

	private LayoutInflater inf;

	private View view;

	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected.
	 */
	private boolean isBinded;

	/**
	 * True only through the ClientUpgradeCheckProtocol constructor; with upgradeType 1 it makes
	 * the upgrade forced.
	 */
	private boolean isAutoCheck = false;

	private NewVersionCheckProtocol newVersionCheckProtocol;

	private ClientUpgradeCheckProtocol clientUpgradeCheckProtocol;

	public UpdateAppVersionDialog(Context context) {
		super(context);
		this.mContext = context;
		getContext().setTheme(R.style.dialog_no_black);
		inf = LayoutInflater.from(mContext);
		view = inf.inflate(R.layout.widget_version_dailog, null);
		initView();
		initListener();
	}

	public UpdateAppVersionDialog(Context context,
			ClientUpgradeCheckProtocol clientUpgradeCheckProtocol) {
		super(context);
		this.mContext = context;
		getContext().setTheme(R.style.dialog_no_black);
		inf = LayoutInflater.from(mContext);
		view = inf.inflate(R.layout.widget_version_dailog, null);
		// Both fields must be set before initView, which reads them to choose the mode and the
		// text.
		this.clientUpgradeCheckProtocol = clientUpgradeCheckProtocol;
		isAutoCheck = true;
		initView();
		initListener();

	}

	public UpdateAppVersionDialog(Context context,
			NewVersionCheckProtocol newVersionCheckProtocol) {
		super(context);
		this.mContext = context;
		getContext().setTheme(R.style.dialog_no_black);
		inf = LayoutInflater.from(mContext);
		view = inf.inflate(R.layout.widget_version_dailog, null);
		this.newVersionCheckProtocol = newVersionCheckProtocol;
		isAutoCheck = false;
		initView();
		initListener();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(view);
		// 设置窗口大小
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// The dialog takes 85% of the display width, e.g. 1080 px gives 918 px.
		lp.width = (int) (display.getWidth() * 0.85);
		getWindow().setAttributes(lp);
	}

	private void initView() {
		btn_ok = (Button) view.findViewById(R.id.btn_ok);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		function_btn_layout = (LinearLayout) view.findViewById(R.id.function_btn_layout);
		tv_progress = (Button) view.findViewById(R.id.tv_progress);
		tv_progress.setVisibility(View.GONE);
		version_update_context = (TextView) view.findViewById(R.id.version_update_context);
		adjust_view_1 = view.findViewById(R.id.adjust_view_1);
		adjust_view_2 = view.findViewById(R.id.adjust_view_2);

		// Forced mode: the dialog can't be cancelled, the cancel button is hidden, OK shrinks to
		// its content and is centred, and the two adjust views are shown.
		if (isAutoCheck && clientUpgradeCheckProtocol != null && clientUpgradeCheckProtocol.upgradeType == 1) {
			setCancelable(false);
			setCanceledOnTouchOutside(false);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) btn_ok.getLayoutParams();
			lp.weight = 0;
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
			btn_ok.setLayoutParams(lp);
			btn_cancel.setVisibility(View.GONE);
			adjust_view_1.setVisibility(View.VISIBLE);
			adjust_view_2.setVisibility(View.VISIBLE);
		} else {
			setCanceledOnTouchOutside(false);// 点击dialog外部不关闭
			btn_cancel.setVisibility(View.VISIBLE);
			adjust_view_1.setVisibility(View.GONE);
			adjust_view_2.setVisibility(View.GONE);
		}
		// newVersionCheckProtocol wins if both are set; the plain constructor sets neither, so the
		// layout's own text stays.
		if (newVersionCheckProtocol != null) {
			version_update_context.setText(newVersionCheckProtocol.upgradeText);
		} else if (clientUpgradeCheckProtocol != null) {
			version_update_context.setText(clientUpgradeCheckProtocol.upgradeText);
		}
	}

	private void initListener() {
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				startDowndloadAction();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each cancel adds one to the stored count and records today as yyyy-MM-dd, saved
				// before the dialog closes.
				int count = VersionCheckInfo.getInstance().getCancelCount();
				VersionCheckInfo.getInstance().setCancelCount(count + 1);
				String dateStr = Util.DateToString(new Date(), "yyyy-MM-dd");
				VersionCheckInfo.getInstance().setCancelDateStr(dateStr);
				VersionCheckInfo.getInstance().saveData();
				dismiss();
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key gets special handling; other keys go to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		// The back key stops a running download and its notification before the forced-upgrade
		// check.
		if (binder != null) {
			binder.cancel();
			binder.cancelNotification();
		}
		// In forced mode back ends the whole process, so the app can't be used without upgrading;
		// otherwise the dialog closes.
		if (isAutoCheck && clientUpgradeCheckProtocol != null && clientUpgradeCheckProtocol.upgradeType == 1
				&& keyCode == KeyEvent.KEYCODE_BACK) {
			// 升级主动退出
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			dismiss();
			return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	/**
	 * 
	 * 方法描述：开始下载
	 * 
	 **/
	public void startDowndloadAction() {
		// With SD storage the buttons give way to the progress button, and the service class
		// depends on whether Engine reports the teacher build.
		if (Util.checkSDExists()) {
			function_btn_layout.setVisibility(View.GONE);
			tv_progress.setVisibility(View.VISIBLE);

			Intent intent;
			if (Engine.getInstance().isTeacherVersion()) {
				intent = new Intent(mContext, DownloadServiceTeacher.class);
			} else {
				intent = new Intent(mContext, DownloadServiceParent.class);
			}
			if (newVersionCheckProtocol != null) {
				intent.putExtra("version", newVersionCheckProtocol.lastVesionNum);
				intent.putExtra("upgradeURL", newVersionCheckProtocol.upgradeURL);
			} else if (clientUpgradeCheckProtocol != null) {
				intent.putExtra("version", clientUpgradeCheckProtocol.lastVesionNum);
				intent.putExtra("upgradeURL", clientUpgradeCheckProtocol.upgradeURL);
			}
			// Starting before binding keeps the service running as a started service even after
			// the dialog unbinds.
			mContext.startService(intent);
			mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
		} else {
			// Without SD storage the upgrade URL is handed to whatever activity handles
			// ACTION_VIEW, and the dialog closes.
			Uri uri = null;
			if (newVersionCheckProtocol != null) {
				uri = Uri.parse(newVersionCheckProtocol.upgradeURL);
			} else if (clientUpgradeCheckProtocol != null) {
				uri = Uri.parse(clientUpgradeCheckProtocol.upgradeURL);
			}
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
			dismiss();
		}

	}

	ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBinded = false;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The callback is added before start so this dialog receives the download's reports
			// from the beginning.
			binder = (DownloadService.DownloadBinder) service;
			isBinded = true;
			binder.addCallback(callback);
			binder.start();
		}
	};

	private ICallbackResult callback = new ICallbackResult() {
		@Override
		public void OnBackResult(Object s) {
			// The service sends either the string "finish" or an Integer percentage; the number
			// travels as the message's what value.
			if ("finish".equals(s)) {
				dismiss();
			} else {
				int size = (Integer) s;
				mHandler.sendEmptyMessage(size);
			}
		}
	};

	/**
	 * The no-argument Handler runs on the looper of the thread that built the dialog, so the text
	 * is set there; e.g. 42 shows as the update_getting_updatepack text plus "42%".
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tv_progress.setText(mContext.getResources().getString(R.string.update_getting_updatepack) + msg.what + "%");
		}
	};

	/**
	 * Callback through which the download service reports progress or completion to this dialog.
	 */
	public interface ICallbackResult {
		public void OnBackResult(Object o);
	}

}
