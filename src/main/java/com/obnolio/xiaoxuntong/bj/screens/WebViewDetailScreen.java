/*
 * A screen that hosts a single WebView for a web page chosen by the engine's web-content
 * parameters, with a top bar for back, close and a refresh menu. The WebView is built once in
 * onCreateView, attached to the root layout in onResume and detached in onPause, and temporarily
 * replaced by a full-screen view when a page plays video. File inputs on the page open a bottom
 * popup offering camera or album. The chosen image comes back through onActivityResult into the
 * pending upload callback. Every path (pick, cancel, error) ends by answering that callback once
 * and clearing it.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.AspireAes;
import com.obnolio.xiaoxuntong.bj.util.FileUtils;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.io.File;

/**
 * Relies on the ScreenBase engine for the current activity, navigation, activity results and the
 * page parameters (url, title, encryptParam, stackFlag).
 */
public class WebViewDetailScreen extends ScreenBase {

	private WebView webView = null;
	private WebSettings webSettings = null;

	/**
	 * Upload callback handed over by the WebView; non-null only while a file choice is pending,
	 * and it must be answered exactly once, with null meaning the choice was cancelled.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private final static int FILECHOOSER_RESULTCODE = 1;
	private final static int CAMERA_CAPTURE_RESULTCODE = 2;
	private PopupWindow popupWindow = null;
	private View popupLayout = null;
	private static final int BTN_ACTION_NONE = 0;
	private static final int BTN_ACTION_CAMERA = 1;
	private static final int BTN_ACTION_ALBUM = 2;
	/**
	 * Records which popup button started an external pick; the popup's dismiss listener cancels
	 * the upload only while this is still BTN_ACTION_NONE.
	 */
	private int actionBtnFlag = BTN_ACTION_NONE;
	private View rootView;
	private HTML5WebChromeClient webChromeClient = null;
	private ProgressBar web_process_bar;
	TopBar topbar;
	private PopupWindow toolPopupWindow = null;
	private View toolPopupLayout = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.growth_webview_detail, container,
				false);
		topbar = (TopBar) rootView.findViewById(R.id.top_bar);
		topbar.setMode(2);
		// Shows the caller-supplied title until onPageFinished replaces it with the page's own
		// title.
		topbar.getTilte().setText(engine.getWebContentParam().pageTitle);
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setBackgroundResource(
				R.drawable.title_btn_contact_detail);
		topbar.getRightBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showToolPopWindow();
			}
		});
		topbar.getLeftBtn().setVisibility(View.GONE);
		topbar.getWebBackBtn().setVisibility(View.VISIBLE);
		topbar.getWebBackBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBack();
			}
		});

		topbar.getWebCloseBtn().setVisibility(View.VISIBLE);
		topbar.getWebCloseBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onClose();
			}
		});
		web_process_bar = (ProgressBar) topbar
				.findViewById(R.id.web_process_bar);

		// The WebView is kept across view recreation and re-attached in onResume
		if (webView == null) {
			webView = new WebView(engine.getCurActivity());
			webSettings = webView.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptEnabled(true);
			if (engine.getWebContentParam().encryptParam)
				webView.loadUrl(engine.getWebContentParam().url
						+ getEncryptParam());
			else
				webView.loadUrl(engine.getWebContentParam().url);
			// Resets the flag so the encrypted suffix is one-shot: a later screen opened with the
			// same parameters loads the bare URL unless the flag is set again.
			engine.getWebContentParam().encryptParam = false;
			webView.setWebViewClient(new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Log.i("dcc", "url=" + url);
					// Returning false lets the WebView follow every link itself instead of handing
					// it to another app.
					return false;

				}

				@Override
				public void onPageFinished(WebView view, String url) {
					topbar.getTilte().setText(view.getTitle());
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
				}
			});
			webView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					AppLogger.i("dcc", "onTouch");
					webView.postInvalidate();
					// Returning false leaves the event unconsumed, so scrolling and taps still
					// reach the WebView after the redraw request.
					return false;
				}
			});
			webChromeClient = new HTML5WebChromeClient();
			webView.setWebChromeClient(webChromeClient);
			webView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent,
						String contentDisposition, String mimetype,
						long contentLength) {
					// Downloads are not handled in-app; the URL is passed to whatever activity
					// handles ACTION_VIEW for it.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		}

		return rootView;
	}

	@Override
	public void showInProgress(int text_id, boolean bIndeterminate,
			boolean bCancelable) {
		String text = getString(text_id);
		showInProgress(text, bIndeterminate, bCancelable);
	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onResume() {
		super.onResume();
		AppLogger.i("dcc","onResume");
		addWebView();
		if (webView != null) {
			webView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		AppLogger.i("dcc","onPause");
		// Leaving full-screen video first puts the WebView back in rootView, so the removeWebView
		// call below detaches it instead of leaving the video view attached.
		if (webChromeClient.isShowFullScreenVideo()) {
			webChromeClient.onHideCustomView();
		}
		removeWebView();
		if (webView != null) {
			webView.onPause();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppLogger.i("dcc", "onDetach()");
	}

	@Override
	public void onBack() {
		dismissPopupWindow();
		// Back unwinds in order: full-screen video, then page history, and only when neither
		// applies does it leave the screen.
		if (webChromeClient.isShowFullScreenVideo()) {
			webChromeClient.onHideCustomView();
		} else {
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				webView.onPause();
				// stackFlag picks how the engine leaves: back to the managed stack, or back to the
				// previous state.
				if (engine.getWebContentParam().stackFlag) {
					engine.managerBackToStack();
				} else {
					engine.backToLastState();
				}
			}
		}
	}

	/**
	 * Unlike onBack, it ignores page history and full-screen video and leaves the screen at once.
	 */
	public void onClose() {
		dismissPopupWindow();
		webView.onPause();
		if (engine.getWebContentParam().stackFlag) {
			engine.managerBackToStack();
		} else {
			engine.backToLastState();
		}

	}

	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Bridges page-driven events to the screen: file-input requests, full-screen video and load
	 * progress.
	 */
	private class HTML5WebChromeClient extends WebChromeClient {
		CustomViewCallback myCallback = null;
		/**
		 * Non-null only while a full-screen custom view is shown; isShowFullScreenVideo reads
		 * this.
		 */
		View myView = null;
		View myVideoProgressView = null;

		public void openFileChooser(ValueCallback<Uri> uploadMsg) {
			AppLogger.i("dcc", "3.0 *");
			mUploadMessage = uploadMsg;

			showUploadWindow();

		}

		public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
			AppLogger.i("dcc", "3.0");
			mUploadMessage = uploadMsg;

			showUploadWindow();

		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg,
				String acceptType, String capture) {
			AppLogger.i("dcc", "4.1");
			mUploadMessage = uploadMsg;

			showUploadWindow();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			AppLogger.i("dcc", "onShowCustomView view=" + view
					+ ", callback=" + callback);
			// If a callback is already held, it is told the custom view is hidden and cleared, and
			// the new view is not shown; myView stays set.
			if (myCallback != null) {
				myCallback.onCustomViewHidden();
				myCallback = null;
				return;
			} else {
				AppLogger.i("dcc", "onShowCustomView 0");
				AppLogger
						.i("dcc", " view.getHeight()= "
								+ view.getMeasuredHeight());
				// The parent is read before removeWebView, because getParent returns null once the
				// WebView is detached.
				ViewGroup parent = (ViewGroup) webView.getParent();

				// Swap the WebView for the full-screen video view
				removeWebView();
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.FILL_PARENT);
				lp.gravity = Gravity.CENTER_VERTICAL;
				parent.addView(view, lp);
				myView = view;
				myCallback = callback;
			}
		}

		@Override
		public void onHideCustomView() {
			AppLogger.i("dcc", "onHideCustomView");
			if (myView != null) {
				ViewGroup parent = (ViewGroup) myView.getParent();
				parent.removeView(myView);
				// Re-adding restores the WebView below the top bar in the place the video view
				// occupied.
				addWebView();
				myView = null;
				if (myCallback != null) {
					myCallback.onCustomViewHidden();
					myCallback = null;
				}
			}
		}

		@Override
		public View getVideoLoadingProgressView() {
			if (myVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater.from(engine
						.getCurActivity());
				myVideoProgressView = inflater.inflate(
						R.layout.video_loading_progress, null);
			}
			return myVideoProgressView;

		}

		public boolean isShowFullScreenVideo() {
			return myView != null;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			if (web_process_bar != null) {
				// The bar shows only while loading is strictly between 0 and 100; for example 45
				// shows it at 45, while 0 or 100 hide it.
				if (newProgress > 0 && newProgress < 100) {
					web_process_bar.setVisibility(View.VISIBLE);
				} else {
					web_process_bar.setVisibility(View.GONE);
				}
				web_process_bar.setProgress(newProgress);
			}
		}

	}

	/**
	 * The popup is built once and reused; later calls only re-show it if it is not already
	 * visible.
	 */
	public void showUploadWindow() {
		if (popupWindow != null) {
			if (!popupWindow.isShowing()) {
				popupWindow.showAtLocation(engine.getCurActivity().getWindow()
						.getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		} else {
			// Inflate the view from a predefined XML layout
			popupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(
					R.layout.upload_pop_window, null);
			Button cameraBtn = (Button) popupLayout
					.findViewById(R.id.camera_btn);
			cameraBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Util.checkSDExists()) {
						Toast.makeText(engine.getCurActivity(),
								getString(R.string.tip_sdcard_cannot_use),
								Toast.LENGTH_SHORT).show();
					} else {
						// The flag is set before dismissing so the dismiss listener sees a chosen
						// source and keeps the pending upload alive for onActivityResult.
						actionBtnFlag = BTN_ACTION_CAMERA;
						dismissPopupWindow();

						cameraCapturePhoto();
					}

				}

			});

			Button photosBtn = (Button) popupLayout
					.findViewById(R.id.photos_btn);
			photosBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Util.checkSDExists()) {
						Toast.makeText(engine.getCurActivity(),
								getString(R.string.tip_sdcard_cannot_use),
								Toast.LENGTH_SHORT).show();
					} else {
						actionBtnFlag = BTN_ACTION_ALBUM;
						dismissPopupWindow();
						getAlbumPhotoes();
					}
				}
			});

			Button cancleBtn = (Button) popupLayout
					.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

			popupWindow = new PopupWindow(engine.getCurActivity());
			popupWindow.setFocusable(true);
			// A non-null background lets a focusable PopupWindow close on outside touches and the
			// back key, which routes through the dismiss listener below.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setContentView(popupLayout);
			popupWindow.setWidth(LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			popupWindow.showAtLocation(engine.getCurActivity().getWindow()
					.getDecorView(), Gravity.BOTTOM, 0, 0);
			popupWindow.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss() {
					// Dismissed without choosing a source: cancel the pending upload
					if (actionBtnFlag == BTN_ACTION_NONE) {
						if (mUploadMessage != null) {
							mUploadMessage.onReceiveValue(null);
						}
						mUploadMessage = null;
					}
				}
			});
		}
	}

	/**
	 * Asks the camera to write to a new file from FileUtils and remembers its path in
	 * mCameraFilePath, since the result intent of a capture with EXTRA_OUTPUT is not relied on for
	 * the image.
	 */
	private void cameraCapturePhoto() {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		File file = FileUtils.getOutputMediaFile();
		// With no output file the upload is cancelled here, because no activity result will arrive
		// to answer it.
		if (file == null) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use),
					Toast.LENGTH_SHORT).show();
			mUploadMessage.onReceiveValue(null);
			mUploadMessage = null;
			return;
		}
		mCameraFilePath = file.getAbsolutePath();
		AppLogger.i("dcc", "mCameraFilePath=" + mCameraFilePath);
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(mCameraFilePath)));
		engine.startActivityForResult(cameraIntent, CAMERA_CAPTURE_RESULTCODE);
	}

	/**
	 * Static, so the path is shared by all instances; the album branch of onActivityResult also
	 * overwrites it with the resolved path of the picked image.
	 */
	static String mCameraFilePath;

	private void getAlbumPhotoes() {
		// Opens a chooser over apps that can return an openable image; the result arrives under
		// FILECHOOSER_RESULTCODE.
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		engine.startActivityForResult(
				Intent.createChooser(i, "File Chooser"),
				FILECHOOSER_RESULTCODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clearing the flag first means the next popup dismissal without a choice will again
		// cancel the upload.
		actionBtnFlag = BTN_ACTION_NONE;

		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) {
				return;
			}
			Uri result = null;
			// A cancelled or data-less result leaves result null, which is what is sent back to
			// the page.
			if (data != null && resultCode == Activity.RESULT_OK) {
				result = data.getData();
			}

			mCameraFilePath = engine.getUriPath(result);
			// A successful pick whose URI cannot be resolved to a path shows an error dialog and
			// answers null; a cancelled pick skips this check and answers null below.
			if (mCameraFilePath == null && resultCode == Activity.RESULT_OK) {
				new AlertDialog.Builder(engine.getCurActivity())
						.setTitle(R.string.tip)
						.setMessage(R.string.pic_error)
						.setPositiveButton(R.string.confirm, null).show();
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
				return;
			}
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		} else if (requestCode == CAMERA_CAPTURE_RESULTCODE) {
			if (null == mUploadMessage) {
				return;
			}

			if (resultCode != Activity.RESULT_OK) {
				mUploadMessage.onReceiveValue(null);
				mUploadMessage = null;
				return;
			}
			// The camera branch answers with a file URI for the path stored by cameraCapturePhoto.
			Uri result = Uri.fromFile(new File(mCameraFilePath));
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}

		// For any other request code the pending callback is dropped here without being answered.
		if (null != mUploadMessage) {
			mUploadMessage = null;
		}
	}

	private String getEncryptParam() {

		String key = "0123456789abcdef0123456789abcdef";
		String iv = "0123456789abcdef0123456789abcdef";
		// Builds an AspireAes instance from the fixed key and iv strings; encrypt turns the JSON
		// text into the string used in the URL.
		AspireAes aes = AspireAes.getInstance(key, iv);
		String role = "";
		// Role is "1" for the teacher build and "2" otherwise.
		if (engine.isTeacherVersion())
			role = "1";
		else
			role = "2";
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		String mobile = userInfo.getPhoneNumber();
		String uId = userInfo.getUserId() + "";
		// The JSON is assembled by string concatenation, so the values are inserted without
		// escaping; a missing avatar URL becomes an empty string.
		String param = "{\"province\":\"010\"," + "\"role\":\"" + role + "\", "
				+ "\"platform\":\"android\"," + "\"mobile\":\"" + mobile + "\","
				+ "\"uid\":\"" + uId + "\"," + "\"avatarurl\":\""
				+ (userInfo.getAvatarUrl() == null ? "" : userInfo.getAvatarUrl()) + "\"" + "}";
		String paramEncrypt = aes.encrypt(param);
		return "/sid/" + paramEncrypt;
	}

	private void addWebView() {
		// The -1, -1 sizes are MATCH_PARENT for both width and height, and the rule keeps the
		// WebView under the top bar. A view can have only one parent, so every call must follow a
		// removal (onPause, onShowCustomView) or the first creation.
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(-1, -1);
		lps.addRule(RelativeLayout.BELOW, R.id.top_bar);
		((ViewGroup) rootView).addView(webView, lps);
	}

	private void removeWebView() {
		((ViewGroup) rootView).removeView(webView);
	}

	/**
	 * Built once and reused like the upload popup; its refresh entry reloads the current page.
	 */
	public void showToolPopWindow() {
		if (toolPopupWindow != null) {
			if (!toolPopupWindow.isShowing()) {
				toolPopupWindow.showAtLocation(engine.getCurActivity()
						.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		} else {
			// Inflate the view from a predefined XML layout
			toolPopupLayout = LayoutInflater.from(engine.getCurActivity())
					.inflate(R.layout.web_tool_pop_window, null);
			TextView refresh_btn = (TextView) toolPopupLayout
					.findViewById(R.id.refresh_btn);
			refresh_btn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					toolPopupWindow.dismiss();
					if (engine != null && webView != null) {
						webView.reload();
					}
				}

			});

			Button cancleBtn = (Button) toolPopupLayout
					.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					toolPopupWindow.dismiss();
				}
			});

			toolPopupWindow = new PopupWindow(engine.getCurActivity());
			toolPopupWindow.setFocusable(true);
			// The ARGB value has zero alpha, so the background is transparent while still being
			// non-null, which lets the popup dismiss on outside touches.
			ColorDrawable cd = new ColorDrawable(0x000000);
			toolPopupWindow.setBackgroundDrawable(cd);
			toolPopupWindow.setContentView(toolPopupLayout);
			toolPopupWindow.setWidth(LayoutParams.MATCH_PARENT);
			toolPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			toolPopupWindow.setAnimationStyle(R.anim.popup_anim_in);
			toolPopupWindow.showAtLocation(engine.getCurActivity().getWindow()
					.getDecorView(), Gravity.BOTTOM, 0, 0);
		}

	}
}
