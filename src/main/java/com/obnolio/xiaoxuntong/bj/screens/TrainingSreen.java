/*
 * Shows the training tab as a WebView loaded from TabUrlManager's second URL, and opens any link
 * tap in the app's web detail state instead of inside the view. The WebView is created once and
 * kept in a field, while the surrounding layout is re-inflated on each onCreateView. onResume
 * attaches the WebView to the current layout, and onPause detaches it. A failed load, or a change
 * of the stored URL since the last showing, triggers a reload the next time the view is built.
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

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.TabUrlManager;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

/**
 * 培训页签
 */
public class TrainingSreen extends ScreenBase {
	private View v;
	private WebView webView = null;
	private WebSettings webSettings = null;
	/**
	 * Set by onReceivedError and read by the next onCreateView, which reloads the page and resets
	 * it.
	 */
	private boolean isErrorLoad = false; // 用于记录是否加载失败。

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.growth, container, false);

		// 顶部栏
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		// 设置模式
		topbar.setMode(1);
		// 设置标题
		topbar.getTilte().setText(R.string.text_tap_training);
		// 隐藏左右按钮
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setVisibility(View.GONE);
		engine.notifyShowScreenFinish();
		// Only the first creation builds the WebView and shows the loading indicator, which
		// onPageFinished closes.
		if (webView == null) {
			showInProgress(R.string.text_loading, true, true);
			// 加载web信息页签
			webView = new WebView(engine.getCurActivity());
			webSettings = webView.getSettings();
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			webSettings.setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view,
						String url) {
					// Every navigation is intercepted: the URL and tab title are handed to the
					// engine, the screen changes state, and returning true keeps the WebView on
					// its current page.
					AppLogger.i("dcc", "shouldOverrideUrlLoading url=" + url);
					// 详情页读的是 WebContentParam
					WebContentParam param = new WebContentParam();
					param.url = url;
					param.pageTitle = getString(R.string.text_tap_training);
					engine.setWebContentParam(param);
					engine.setState(MS_STATE_WEB_DETAIL);
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					cancelInProgress();
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {

				}

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					isErrorLoad = true;
				}
			});

			webView.setWebChromeClient(new WebChromeClient() {
				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) { // 全屏播放按钮处理
					super.onShowCustomView(view, callback);
				}

				@Override
				public void onHideCustomView() {
					super.onHideCustomView();
				}
			});

			webView.loadUrl(TabUrlManager.getInstance().getInfo().getUrl_2());
		}

		// engine.pxtUrlString holds the URL from the last showing; a non-empty value that differs
		// from the current configured URL means the address changed, so the page is reloaded.
		if (isErrorLoad
				|| ((engine.pxtUrlString != null && !"".equals(engine.pxtUrlString)) && !engine.pxtUrlString
						.equals(TabUrlManager.getInstance().getInfo()
								.getUrl_2()))) {
			isErrorLoad = false;
			webView.loadUrl(TabUrlManager.getInstance().getInfo().getUrl_2());
		}

		engine.pxtUrlString = TabUrlManager.getInstance().getInfo().getUrl_2();
		return v;
	}

	@Override
	public void showInProgress(int text_id, boolean bIndeterminate,
			boolean bCancelable) {
		// Resolves the resource id to text and delegates to the String overload.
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The WebView is added here and removed in onPause because a View can have only one
		// parent; adding it to a newly inflated layout while it is still attached to the old one
		// would throw IllegalStateException.
		webView.onResume();
		((ViewGroup) v).addView(webView);
	}

	@Override
	public void onPause() {
		super.onPause();
		AppLogger.i("dcc", "onPause()");
		webView.onPause();
		((ViewGroup) v).removeView(webView);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		AppLogger.i("dcc", "onDetach()");
	}

	@Override
	public void onBack() {
		// 返回上一页
		engine.backToLastState();
	}
}
