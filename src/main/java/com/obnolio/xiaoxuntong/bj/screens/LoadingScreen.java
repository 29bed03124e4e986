/*
 * Shows loading progress as a bar, a percentage and a tip text. setProgress and setLoadingTip may
 * be called before the view exists: they store the value and update widgets only once those are
 * found, and onCreateView and onResume reapply the stored tip. Leaving by back, or any network
 * change, records in shared preferences that loading was interrupted for the current user and
 * resets the sync index.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.SyncSessionManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

public class LoadingScreen extends ScreenBase implements SQL_DEF, CMD {

	public static final String TAG = LoadingScreen.class
			.getCanonicalName();
	private ProgressBar loadingBar;
	private int progress;
	private TextView loadingTip;
	private String loadingTipText;
	private TextView loading_percent_tv;
	
	public void setProgress(int value){
		progress = value;
		if(loadingBar != null){
			loadingBar.setProgress(progress);
			if(loading_percent_tv != null){
				loading_percent_tv.setText(progress+"%");
			}
		}
	}
	
	public void setLoadingTip(String tip){
		loadingTipText = tip;
		if(loadingTip != null){
			loadingTip.setText(tip);
		}
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		AppLogger.i("dcc","LoadingScreen onCreateView");
		
		View v = inflater.inflate(R.layout.loading, container, false);
		
		loadingBar = (ProgressBar) v.findViewById(R.id.loading_progress_bar);
		// This runs before loading_percent_tv is found, so it resets only the bar; the percent
		// text first changes on the next setProgress.
		setProgress(0);
		
		
		loadingTip = (TextView) v.findViewById(R.id.loading_tip);
		
		loading_percent_tv =  (TextView) v.findViewById(R.id.loading_percent_tv);
		
		
		// Reapplies a tip that was set before the view existed.
		if(loadingTipText != null){
		    loadingTip.setText(loadingTipText);
		}
		return v;
	}
	
	public void onResume(){
		super.onResume();
		AppLogger.i("dcc","LoadingScreen onResume");
		if(loadingTipText != null){
		    loadingTip.setText(loadingTipText);
		}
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
	public void onBack() {
		AppLogger.i("dcc","loading intercetped.");
		
		// The service is stopped and the interruption recorded before the previous state is
		// restored.
		engine.stopService();
		
		setInterceptedLoadingPreference();
		
		engine.backToLastState();
	}
	
	private void setInterceptedLoadingPreference(){
		SharedPreferences prefs = engine.getCurActivity().getSharedPreferences("loading_intercepted_Preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		// The key is per user, so user 15 gives 15_loading_intercepted; commit writes it
		// synchronously.
		ed.putBoolean(UserManager.getInstance().getUserInfo().getUserId() + "_loading_intercepted"
				, true);
		ed.commit();
		
		//重置同步索引
		SyncSessionManager.getInstance().syncIndex = 0;
	}
	
	@Override
	public void netStateChange(boolean isAvailable) {
		AppLogger.i("dcc","is net available "+isAvailable);
		setInterceptedLoadingPreference();
	}
	
}
