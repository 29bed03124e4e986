/*
 * Sends a found verification code in the "CodeResult" extra under the teacher action, limited to
 * this package. The service then stops.
 */
package com.obnolio.xiaoxuntong.bj.service;

import android.content.Intent;

public class SmsServiceTeacher extends SmsService {
	@Override
	protected void sendResult(String error, int id) {
		Intent intent_result = new Intent(
				"com.obnolio.xiaoxuntong.bj.service.SmsService.SmsAction.Teacher");
		if (intent_result != null) {
			intent_result.setPackage(getPackageName());
			intent_result.putExtra("CodeResult", error);
			sendBroadcast(intent_result);
		}
		stopSelf();
	}
}
