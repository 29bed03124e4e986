/*
 * Teacher-build entry activity: it hides the title bar, starts the shared Microschool activity,
 * then finishes so it leaves nothing behind on the back stack.
 */
package com.obnolio.xiaoxuntongTeacher.bj;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.obnolio.xiaoxuntong.bj.Microschool;

public class MicroschoolTeacher extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent i = new Intent();
        i.setClass(this, Microschool.class);
        startActivity(i);
        finish();
	}
}
