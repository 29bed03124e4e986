/*
 * Shows a web page inside a tab screen. onCreateView builds a JSON string from the logged-in
 * user's role, mobile, uid and avatar, encrypts it with AspireAes, and appends it after "/sid/" to
 * a base URL from TabUrlManager. The WebView is created and loaded only once per fragment instance
 * and kept in a field, so later onCreateView calls reuse it and reload only when the last load
 * failed or engine.appUrlString holds a different URL. Links tapped in the page are handed to the
 * engine as a web detail state. onResume attaches the WebView to the root view and onPause
 * detaches it, so the two calls must alternate.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.TabUrlManager;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.AspireAes;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class GrowthSreen extends ScreenBase {

	private View v;
	/**
	 * 进度条
	 */
	private ProgressBar web_process_bar;
	private WebView webView = null;
	private WebSettings webSettings = null;
	/**
	 * Set by onReceivedError and cleared just before the reload in onCreateView.
	 */
	private boolean isErrorLoad = false;
	/**
	 * Rebuilt on every onCreateView; the page callbacks read this field, so they see the latest
	 * value rather than the one current when the WebView was made.
	 */
	private String encryptUrl = "";

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		v = inflater.inflate(R.layout.growth, container, false);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_tap_growth);
		topbar.getRightBtn().setVisibility(View.GONE);

		topbar.getLeftBtn().setVisibility(View.GONE);
		web_process_bar = (ProgressBar) topbar
				.findViewById(R.id.web_process_bar);// 加载进度条

		engine.notifyShowScreenFinish();

		AspireAes aes = AspireAes.getInstance(
				"0123456789abcdef0123456789abcdef",
				"0123456789abcdef0123456789abcdef");
		String role;
		if (engine.isTeacherVersion()) {
			role = "1";// 老师
		} else {
			role = "2";// 家长
		}
		UserInfo userInfo = UserManager.getInstance().getUserInfo();// 获取用户登录信息
		String mobile = userInfo.getPhoneNumber();// 用户手机号码
		String uId = userInfo.getUserId() + "";
		// Built by string concatenation: a null avatar URL becomes an empty string, while a null
		// mobile would be written as the text null. Example: a parent with uid 15 gives
		// ..."role":"2", ..."uid":"15",...
		String param = "{\"province\":\"010\"," + "\"role\":\"" + role + "\", "
				+ "\"platform\":\"android\"," + "\"mobile\":\"" + mobile
				+ "\"," + "\"uid\":\"" + uId + "\","
				+ "\"avatarurl\":\""
				+ (userInfo.getAvatarUrl() == null ? "" : userInfo
						.getAvatarUrl()) + "\"}";
		AppLogger.i("dcc", "param=" + param);

		String paramString = aes.encrypt(param);
		// The cipher text becomes the last path segment: base URL + "/sid/" + encrypted param.
		encryptUrl = TabUrlManager.getInstance().getInfo().getUrl_1()
				+ "/sid/" + paramString;

		// Keeps one WebView per fragment instance across view recreation, so its settings and
		// listeners are installed only once.
		if (webView == null) {
			webView = new WebView(engine.getCurActivity());
			webSettings = webView.getSettings();
			// With the cache off, each load fetches the page again.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient() {

				// Returning true stops the WebView from navigating itself; the URL goes to the
				// engine unencrypted (encryptParam false) and the screen switches to
				// MS_STATE_WEB_DETAIL.
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					WebContentParam param = new WebContentParam();
					param.pageTitle = getString(R.string.text_tap_growth);
					param.url = url;
					param.encryptParam = false;
					engine.setWebContentParam(param);
					engine.setState(MS_STATE_WEB_DETAIL);

					return true;
				}

				// 网页加载完成
				@Override
				public void onPageFinished(WebView view, String url) {

					// Records which URL is on show, so onCreateView can tell whether a reload is
					// needed.
					engine.appUrlString = encryptUrl;

				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {

				}

				/*
				 * 加载失败处理
				 */
				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					// Setting the flag and clearing appUrlString makes the next onCreateView
					// reload through the isErrorLoad branch.
					isErrorLoad = true;
					engine.appUrlString ="";
				}

			});

			webView.setWebChromeClient(new WebChromeClient() {

				@Override
				public void onShowCustomView(View view,
						CustomViewCallback callback) {
					super.onShowCustomView(view, callback);
				}

				@Override
				public void onHideCustomView() {
					super.onHideCustomView();
				}

				public void onProgressChanged(WebView view, int newProgress) {
					super.onProgressChanged(view, newProgress);
					if (web_process_bar != null) {
						// The bar shows only while loading is under way: 45 shows it at 45, while
						// 0 or 100 hides it.
						if (newProgress > 0 && newProgress < 100) {
							web_process_bar.setVisibility(View.VISIBLE);
						} else {
							web_process_bar.setVisibility(View.GONE);
						}
						web_process_bar.setProgress(newProgress);
					}

				}
			});
			webView.loadUrl(encryptUrl);
		}
		// 上次加载失败，或已显示的地址与当前地址不同时重新加载
		if (isErrorLoad
				|| (engine.appUrlString != null
						&& !"".equals(engine.appUrlString) && !engine.appUrlString
							.equals(encryptUrl))) {
			// Reload happens when the last load failed, or when a non-empty recorded URL differs
			// from the one just built, for example after the user info changed.
			isErrorLoad = false;
			webView.loadUrl(encryptUrl);
		}
		return v;
	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Resolves the string resource and hands it to the text overload.
	 */
	public void showInProgress(int text_id, boolean need_animation,
			boolean need_progressbar) {
		String text = getString(text_id);
		showInProgress(text, need_animation, need_progressbar);
	}

	public void onResume() {
		super.onResume();

		// The WebView belongs to the root view only between onResume and onPause; adding it again
		// without a pause would throw, since a view can have only one parent.
		LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		((ViewGroup) v).addView(webView, lps);

		if (webView != null) {
			webView.onResume();
		}

	}

	public void onPause() {
		super.onPause();

		AppLogger.i("dcc", "onPause()");

		// Pausing stops page work while hidden; removing the view lets the next onResume add it
		// again.
		webView.onPause();
		((ViewGroup) v).removeView(webView);

	}

	public void onDetach() {
		super.onDetach();
		AppLogger.i("dcc", "onDetach()");
	}

}
