/*
 * Single activity that hosts the engine's screens. The constructor initializes the shared Engine
 * with this activity. onCreate then picks the teacher or parent version from the manifest
 * metadata. It sends the engine to the welcome state when that version's message service is not
 * running; otherwise it restores the state saved in the bundle. Lifecycle callbacks forward to the
 * engine, while back presses, activity results and focus gains go to the engine's current screen.
 * The upgrade and advertisement dialogs are driven by bundles passed in from outside.
 */
package com.obnolio.xiaoxuntong.bj;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Window;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.ClientUpgradeCheckProtocol;
import com.obnolio.xiaoxuntong.bj.def.STATE_DEF;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.AdvertisementDialog;
import com.obnolio.xiaoxuntong.bj.widget.UpdateAppVersionDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class Microschool extends FragmentActivity {

	public static final String TAG = Microschool.class.getCanonicalName();

	private Engine engine;
	
	private UpdateAppVersionDialog myVersionDialog;
	
	private AdvertisementDialog adDialog;
	
	public Microschool() {
		// Engine.init runs when the activity object is built, before onCreate, so every lifecycle
		// callback below finds the instance already set; a null result is only logged here.
		Engine.init(this);
		engine = Engine.getInstance();

		if (engine == null) {
			AppLogger.e("XXT", "engine null");
		}
	}
	
	// 网络连接状态变化的广播
	public static final String CONNECTIVITY_ACTION = "com.obnolio.xiaoxuntong.bj.service.connectivity_change";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.i("XXT", "activity onCreate");
		super.onCreate(savedInstanceState);
		
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main);
		// Teacher is the default, and metadata can only switch it to parent; the comparison below
		// ignores case, so "Parent" also selects the parent build.
		engine.setVersion(Conf.VERSION_TYPE_TEACHER);// 教师版
		ActivityInfo ai = null;
		try {
			ai = this.getPackageManager().getActivityInfo(getComponentName(),
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (ai != null) {
			if (ai.metaData.getString("version").equalsIgnoreCase("parent")) {
				engine.setVersion(Conf.VERSION_TYPE_PARENT);// 家长版
			}
			// getString yields null when the "customer" key is absent, and that null is passed on
			// to the engine as is.
			String customer = ai.metaData.getString("customer");
			AppLogger.i("XXT", "customer=" + customer);
			engine.setCustomer(customer);
		}

		// When the matching message service is not running, the engine is sent to the welcome
		// state and the method returns, so any saved state is ignored in that case.
		if (engine.isTeacherVersion()) {
			boolean isTeacherServiceRunning = isServiceRunning("com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher");
			if (!isTeacherServiceRunning) {
				engine.setState(STATE_DEF.MS_STATE_WELCOME, false);
				return;
			}
		} else {
			boolean isParentServiceRunning = isServiceRunning("com.obnolio.xiaoxuntong.bj.service.MessageServiceParent");
			if (!isParentServiceRunning) {
				engine.setState(STATE_DEF.MS_STATE_WELCOME,false);
				return;
			}
		}

		if (savedInstanceState != null) {
			// Reads the key written by onSaveInstanceState; a bundle without it gives 0 from
			// getInt.
			int lastState = savedInstanceState.getInt("STATE");
			AppLogger.i("XXT", "resume last state: " + lastState);

			engine.setState(lastState, false);
		}
	}

	/**
	 *  判断 service 是否启动
	 **/
	public boolean isServiceRunning(String serviceName){
		// Scans every running service (Integer.MAX_VALUE as the limit) and returns true on the
		// first exact, case-sensitive match of the full class name.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runServices = am.getRunningServices(Integer.MAX_VALUE);
		for(ActivityManager.RunningServiceInfo runningServiceInfo : runServices){
			if(runningServiceInfo.service.getClassName().equals(serviceName)){
				AppLogger.d("peng", runningServiceInfo.service.getClassName());
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		AppLogger.i("XXT", "call onSaveInstanceState");

		// Stored under "STATE" so onCreate can hand the same value back to engine.setState after
		// the activity is recreated.
		outState.putInt("STATE", engine.getCurState());

		AppLogger.i("XXT", "save state: " + engine.getCurState());

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onBackPressed() {
		if (engine != null) {
			// The current screen handles back itself; only when no screen is set does back exit
			// the engine.
			if (null != engine.getCurScreen()) {
				engine.getCurScreen().onBack();
			} else {
				engine.exit();
			}
		}
	}

	@Override
	protected void onStart() {
		AppLogger.i("XXT", "onStart");

		engine.start();

		super.onStart();
	}

	@Override
	protected void onStop() {
		AppLogger.i("XXT", "onStop");

		engine.stop();

		super.onStop();
	}
	

	@Override
	protected void onDestroy() {
		AppLogger.i("XXT", "onDestroy");

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AppLogger.i("XXT", "onPause");

		engine.pause();
		
		/**umeng 统计activity显示和消失生命周期**/
		MobclickAgent.onPause(this);

		super.onPause();
	}

	@Override
	protected void onResume() {
		AppLogger.i("XXT", "onResume");

		engine.resume();

		
		/**umeng 统计activity显示和消失生命周期**/
		MobclickAgent.onResume(this);
		
		super.onResume();
	}

	/**
	 * Results go to super, so hosted fragments get theirs, and then to the current screen if one is set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (engine.getCurScreen() != null) {
			engine.getCurScreen().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return super.onCreateDialog(id);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Only focus gains reach the screen; losing focus is not forwarded.
		if (hasFocus) {
			if (engine.getCurScreen() != null) {
				engine.getCurScreen().onWindowFocusChange();
			}
		}
	}

	public void setWindowBg() {
		this.getWindow().setBackgroundDrawableResource(android.R.drawable.screen_background_light);
	}
	
	@Override
	public void finish() {
		// Calling finish does not destroy the activity; the whole task is moved to the background
		// and the activity stays alive.
		moveTaskToBack (true);
	}
	
	public void showAutoCheckUpdateDialog(Bundle data){
		AppLogger.i("dcc", "showAutoCheckUpdateDialog");
		// Only a ClientUpgradeCheckProtocol under "pack" with bUpgrade true shows a dialog; a
		// missing pack is null and fails instanceof, so nothing happens.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if(pack instanceof ClientUpgradeCheckProtocol){
			ClientUpgradeCheckProtocol protocol = (ClientUpgradeCheckProtocol)pack;
			AppLogger.i("dcc", "showAutoCheckUpdateDialog protocol.lastVesionNum=" + protocol.lastVesionNum);
			AppLogger.i("dcc", "showAutoCheckUpdateDialog protocol.upgradeURL=" + protocol.upgradeURL);
			if(protocol.bUpgrade){
				AppLogger.i("dcc", "showAutoCheckUpdateDialog myVersionDialog=" + myVersionDialog);
				// Both branches end with a new dialog built from the latest protocol on
				// engine.getCurActivity(); a previous dialog that is still showing is dismissed
				// first, so two upgrade dialogs are never left open at once.
				if(myVersionDialog==null){
					myVersionDialog = new UpdateAppVersionDialog(engine.getCurActivity(), protocol);
					myVersionDialog.show();
				}else{
					if(myVersionDialog.isShowing()){
						myVersionDialog.dismiss();
						myVersionDialog = null;
					}
					myVersionDialog = new UpdateAppVersionDialog(engine.getCurActivity(), protocol);
					myVersionDialog.show();
				}
			}
		}
	}
	
	public void showAdvertisementDialog(Bundle data){
		//显示广告
		
		String ADImagePath = data.getString("fileName");
		String ADUrl = data.getString("url");
        // The dialog is built once, from the first bundle's "fileName" and "url"; later calls only
        // show it again if hidden, so new values in later bundles are not used.
        if (adDialog==null) {
        	adDialog = new AdvertisementDialog(this,ADImagePath, ADUrl);
			adDialog.show();
		}else if(!adDialog.isShowing()){
			adDialog.show();
		}
	}
}
