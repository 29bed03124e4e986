/*
 * Shows a promotional image in a dialog sized to the screen and records when the user leaves it.
 * The constructor inflates the layout, loads the image from the given file and wires the click
 * handlers before the dialog is shown, so onCreate only attaches the view and resizes the window.
 * Closing through the close button, the image or the back key stamps today's date into the current
 * user's info and saves it. Tapping the image also hands the stored url to the Engine so it opens
 * a web detail page.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obnolio.xiaoxuntong.bj.Engine;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.def.STATE_DEF;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;

import java.util.Date;

/**
 * 广告图片过程, 需要点击才退出
 * 
 */
public class AdvertisementDialog extends Dialog implements
		DialogInterface.OnDismissListener {
	private View view;
	private LayoutInflater inf;

	private ImageView body_iv;
	private ImageView close_btn_iv;

	private Context mContext;

	private Engine engine;

	/**
	 * fileName is the local image path handed to ImageTool; url is the link opened when the image
	 * is tapped.
	 */
	private String fileName = null;
	private String url = null;

	public AdvertisementDialog(Context context, String pFileName, String pUrl) {
		super(context);
		mContext = context;
		getContext().setTheme(R.style.dialog_no_black);
		inf = LayoutInflater.from(context);
		// Inflated in the constructor rather than in onCreate so that initView and initListener
		// can already find the child views here.
		view = inf.inflate(R.layout.advertisement_dailog, null); // 绑定xml布局

		fileName = pFileName;
		url = pUrl;
		engine = Engine.getInstance();
		initView();
		initListener();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(view);

		// 获得WindowManager对象
		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// 获得Display对象
		Display display = windowManager.getDefaultDisplay();
		// 获得LayoutParams对象
		android.view.WindowManager.LayoutParams p = getWindow()
				.getAttributes();
		// 按屏幕宽高设置对话框大小
		p.width = (int) (display.getWidth() * 0.80);
		// The window is 80% of the screen width and 75% of its height, truncated by the int casts;
		// a 1080x1920 display gives 864x1440.
		p.height = (int) (display.getHeight() * 0.75);
		getWindow().setAttributes(p);
	}

	private void initView() {
		// If the image cannot be loaded, the ImageView keeps whatever the layout gives it and the
		// dialog still shows.
		Bitmap bitmap = ImageTool.load(fileName,512);
		body_iv = (ImageView) view.findViewById(R.id.body_iv);
		if (bitmap != null)
			body_iv.setImageBitmap(bitmap);

		close_btn_iv = (ImageView) view.findViewById(R.id.close_btn_iv);
	}

	private void initListener() {
		this.close_btn_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveAdTime();
				AdvertisementDialog.this.dismiss();
			}
		});

		this.body_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The page parameters are stored on the Engine before the state change so the web
				// detail state finds them already set.
				if (engine != null) {
					WebContentParam param = new WebContentParam();
					param.url = AdvertisementDialog.this.url;
					param.pageTitle = "活动详情";
					param.encryptParam = true;
					engine.setWebContentParam(param);
					engine.setState(STATE_DEF.MS_STATE_WEB_DETAIL);
				}

				// Saving before dismiss means the date is written whichever control closes the
				// dialog.
				saveAdTime();
				AdvertisementDialog.this.dismiss();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// The default handling cancels the dialog if it is cancelable; the date is then saved just
		// as in the click paths.
		super.onBackPressed();
		AppLogger.i("XXT", "onBackPressed() ");
		saveAdTime();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Only logs today's date in yyyyMMdd form; nothing is stored here.
		String time = Util.DateToString(new Date(), "yyyyMMdd");
		AppLogger.i("XXT", "onDismiss... time=" + time);
	}

	/**
	 * Writes today's date as an eight-digit yyyyMMdd string into the current user's ad_time, then
	 * persists the user info through the shared database handle.
	 */
	private void saveAdTime() {
		AppLogger.i("XXT", "saveAdTime() ");
		UserManager.getInstance().getUserInfo()
				.setAd_time(Util.DateToString(new Date(), "yyyyMMdd"));
		UserManager.getInstance().getUserInfo()
				.saveUserInfo(MSsqlite.getDb(), false);
	}

}
