/*
 * Sends a found verification code to receivers in this app under the parent action.
 */
package com.obnolio.xiaoxuntong.bj.service;

import android.content.Intent;

public class SmsServiceParent extends SmsService {
	@Override
	public void onCreate() {
		super.onCreate();

	}

	@Override
	protected void sendResult(String error, int id) {
		Intent intent_result = new Intent(
				"com.obnolio.xiaoxuntong.bj.service.SmsService.SmsAction.Parent");
		if (intent_result != null) {
			intent_result.setPackage(getPackageName());
			intent_result.putExtra("CodeResult", error);
			sendBroadcast(intent_result);
		}
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
