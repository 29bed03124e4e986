/*
 * Shows the legal statement page by loading a fixed web address into a WebView each time the view
 * is created, so its content needs network access. The top bar has only a back button, which
 * returns to the previous state. The other callbacks, including onClick from the listener
 * interface, are left empty.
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

/**
 * 法律声明
 */
public class SettingAboutLawScreen extends ScreenBase implements
		View.OnClickListener {

	private WebView webView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater
				.inflate(R.layout.setting_about_law, container, false);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_about_law_title);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes back through the engine's state stack, not Activity back handling.
				engine.backToLastState();
			}
		});

		topbar.getTilte().setMaxEms(10); // 主标题限制10个字符
		webView = (WebView) v.findViewById(R.id.webView);
		// Loaded again on every onCreateView, with no cached copy kept here.
		webView.loadUrl("http://www.school-portal.example/about.jsp");
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean init) {

	}

	/**
	 * No view is given this class as a listener, so this never acts.
	 */
	@Override
	public void onClick(View v) {

	}

}
