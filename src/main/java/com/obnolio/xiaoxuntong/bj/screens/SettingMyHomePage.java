/*
 * Shows the "my page" title bar above a WebView that loads one hard-coded web address. The page
 * starts loading in onCreateView, so it loads again each time the view is rebuilt. The left
 * top-bar button returns to the MS_STATE_MYSELF state, and the right button is hidden.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingMyHomePage extends ScreenBase {

	private WebView webView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 将布局文件转换为布局对象
		View v = inflater
				.inflate(R.layout.setting_my_homepage, container, false);

		// 上方标题栏控件取得及事件响应
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.my_page);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				engine.setState(MS_STATE_MYSELF);
			}
		});

		webView = (WebView) v.findViewById(R.id.webView);
		// Loading is not repeated in any resume callback, so an already built view keeps whatever
		// page it last showed.
		webView.loadUrl("http://www.baidu.com");

		return v;
	}

	@Override
	public void handleMessage(Bundle bundle) {
	}

	@Override
	public void refresh(boolean toScreen) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
