/*
 * Shows a help page in a WebView, picking the teacher page or the parent page with
 * engine.isTeacherVersion(). The left title button goes back to the previous state, and the right
 * button is hidden.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class OpenWayScreen extends ScreenBase implements View.OnClickListener {

	private WebView webView = null;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.open_way_layout,
				container, false);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_open_way_title);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}

		});

		webView = (WebView) v.findViewById(R.id.webView);
		webView.setClickable(false);
		WebViewClient wc = new WebViewClient() {
			// Always returns true, so the WebView never follows a link on its own. Only a link to
			// one of the two help pages is loaded here, and any other link does nothing.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url != null
						&& ("http://help.example/t_help.html"
								.equals(url) || "http://help.example/p_help.html"
								.equals(url)))
					view.loadUrl(url);
				return true;
			}
		};
		webView.setWebViewClient(wc);

		// 根据不同的用户加载不同的网页
		String URL = null;
		if (engine.isTeacherVersion())
			URL = "http://help.example/t_help.html";
		else
			URL = "http://help.example/p_help.html";
		webView.loadUrl(URL);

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

	@Override
	public void onClick(View view) {

	}

}
