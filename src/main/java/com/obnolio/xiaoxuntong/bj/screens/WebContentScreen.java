/*
 * Shows a web page in a WebView using the title and URL from engine.getWebContentParam(), with a
 * default title and portal URL when that parameter is null. The WebViewClient keeps link
 * navigation inside the view and shows a progress indicator while a page loads. The indicator is
 * cancelled on finish or error, and when the page has a non-empty title it replaces the top bar
 * title. Downloads are handed off as ACTION_VIEW intents so another app can open them.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class WebContentScreen extends ScreenBase implements android.view.View.OnClickListener
{
	private WebView webView = null;
	private TopBar topbar;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.open_way_layout, container, false);
		// May be null; both the title and the URL below fall back to defaults in that case.
		WebContentParam param = engine.getWebContentParam();
		
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText( (param!=null) ? param.pageTitle : getString(R.string.detail) );
		topbar.getRightBtn().setVisibility(View.GONE);
		//Left button listener
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				engine.backToLastState();
			}
		});
		
		webView = (WebView) v.findViewById(R.id.webView);
		
		webView.setClickable(false);
		
		// 重载WebViewClient的webVwView点击事件
		WebViewClient wvc = new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Loading the URL in the same view and returning true keeps followed links inside
				// this screen instead of opening an external browser.
				view.loadUrl(url);
				return true;
			}
			// 页面开始加载时
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				WebContentScreen.this.showInProgress(R.string.text_loading, true, true);
			}
			// 页面加载完成时
			@Override
			public void onPageFinished(WebView view, String url)
			{
				WebContentScreen.this.cancelInProgress();
				// The loaded page's own title replaces the initial one; an empty or null title
				// keeps what was shown.
				String title = view.getTitle();
				if(title!=null && !"".equals(title))
					topbar.getTilte().setText(title);
			}

			// 网页加载错误时
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				WebContentScreen.this.cancelInProgress();
			}

		};
		webView.setWebViewClient(wvc);
		
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);	//显示放大缩小 controler
		settings.setSupportZoom(true); 	//可以缩放
		settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);//默认缩放模式
		
		// The WebView does not download itself: the URL is passed to whatever app handles
		// ACTION_VIEW for it.
		webView.setDownloadListener(new DownloadListener(){
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				Uri uri = Uri.parse(url);  
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
                startActivity(intent);
			}});
		
		String s = (param!=null) ? param.url : "http://www.portal.example/";
		webView.loadUrl(s);
		return v;
	}
	
	@Override
	public void onClick(View v)
	{
		
	}

	@Override
	public void refresh(boolean init)
	{
	}
	@Override
	public void handleMessage(Bundle data)
	{
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		
	}
	
	/**
	 * Resolves the string resource and delegates to the String overload, which the page-start
	 * callback relies on.
	 */
	public void showInProgress(int text_id, boolean bIndeterminate, boolean bCancelable)
	{
		String text = getString(text_id);
		showInProgress(text, bIndeterminate, bCancelable);
	}
}
