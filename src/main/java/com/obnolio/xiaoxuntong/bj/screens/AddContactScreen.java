/*
 * Shows the add-contact screen, whose top bar returns to the previous state and whose find button
 * moves the engine to the phone-number input state. A create-group button also gets a listener in
 * the teacher edition, and both editions set that button to GONE.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class AddContactScreen extends ScreenBase {
	public static final String TAG = AddContactScreen.class.getCanonicalName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.add_contact, container, false);
		TopBar topbar = ((TopBar) v.findViewById(R.id.top_bar));

		topbar.setMode(1);
		topbar.getTilte().setText(R.string.add_contact);

		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});

		RelativeLayout findContactBtn = (RelativeLayout) v
				.findViewById(R.id.add_contact_btn);
		// Taps go through inputPhoneNum, which ignores its view argument and only changes the
		// engine state.
		findContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				inputPhoneNum(arg0);
			}
		});
		RelativeLayout createGroupBtn = (RelativeLayout) v
				.findViewById(R.id.add_contact_to_group_btn);
		// The create-group listener is attached only in the teacher edition and leads to the group
		// creation state.
		if (engine.isTeacherVersion()) {
			createGroupBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					inputGroupName(arg0);
				}
			});
			createGroupBtn.setVisibility(View.GONE);
		} else {
			createGroupBtn.setVisibility(View.GONE);
		}

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void refresh(boolean canceled) {

	}

	@Override
	public void handleMessage(Bundle data) {

	}

	public void inputPhoneNum(View v) {
		engine.setState(MS_STATE_INPUT_PHONE_NUMBER);
	}

	public void inputGroupName(View v) {
		engine.setState(MS_STATE_CREATE_GROUP);
	}
}
