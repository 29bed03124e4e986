/*
 * Inflates the welcome layout and asks the Umeng MobclickAgent SDK to refresh its online
 * configuration. The refresh, message and activity-result callbacks do nothing.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.umeng.analytics.MobclickAgent;

public class WelcomeScreen extends ScreenBase implements SQL_DEF, CMD
{
	public static final String TAG = WelcomeScreen.class.getCanonicalName();
	public static final int SHOW_TIME = 5000;

	RelativeLayout splash;
	TextView wlecomeText;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.welcome, container, false);
		// The context is taken from the container, so onCreateView needs a non-null parent here.
		context = container.getContext();
		MobclickAgent.updateOnlineConfig(context);
		return v;
	}

	@Override
	public void refresh(boolean init)
	{
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	@Override
	public void handleMessage(Bundle data)
	{
	}

}
