/*
 * Inflates the group message send-detail layout, puts its top bar in mode 1 and returns it; the
 * message, refresh and activity-result callbacks take no action, so the screen shows only what the
 * layout itself defines.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class GroupMessageSendDetailScreen extends ScreenBase implements
		SQL_DEF, CMD {

	private Context mContext;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContext = container.getContext();
		View mSendGroupMessages = inflater.inflate(
				R.layout.group_message_send_detail, container, false);

		TopBar topbar = (TopBar) mSendGroupMessages
				.findViewById(R.id.top_bar);
		topbar.setMode(1);
		return mSendGroupMessages;
	}

	/**
	 * Engine messages are ignored here, so no server reply changes this screen.
	 */
	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

}
