/*
 * Last step of the phone-change flow: asks for a new password and, when the field is not empty,
 * shows a dialog whose confirm button moves the engine to the login state. The screen sends
 * nothing to the server. The only result of a valid entry is the dialog followed by the state
 * change. The back button on the top bar goes to a fixed state and does not use the engine's back
 * history.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingChangePhoneSavePwdScreen extends ScreenBase implements View.OnClickListener {
	private EditText new_password_et = null;
	private EditText confirm_password_et = null;
	private Button confirm_btn = null;
	private UserInfo userInfo = null;
	private String param = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_change_phone_save_pwd, container, false);
		userInfo = UserManager.getInstance().getUserInfo();
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_setting_chg_phone_number);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Goes straight to the check-verification-code state with setState, without
				// setting engine.isBack the way doBack does on the other screens.
				engine.setState(MS_STATE_SETTING_CHANGE_PHONE_CHECK_VERIFICATION_CODE);
			}
		});
		new_password_et = (EditText) v.findViewById(R.id.new_password_et);
		confirm_password_et = (EditText) v.findViewById(R.id.confirm_password_et);
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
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
	public void onClick(View v) {
		if (v == confirm_btn) {
			// Any non-empty text passes; for example "a" opens the dialog, and an empty field
			// shows the error toast.
			if (checkInputPwdValid()) {
				showDialog();
			} else {
				Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_pwd_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean checkInputPwdValid() {
		String newPwdString = new_password_et.getText().toString();
		// Only new_password_et is checked; confirm_password_et is never read here.
		if (newPwdString == null || "".equals(newPwdString)) {
			return false;
		}
		return true;
	}

	/**
	 * Builds and shows the dialog in one chain; the returned Dialog is the one already on screen,
	 * and onClick ignores it.
	 */
	public Dialog showDialog(){
		return new AlertDialog.Builder(engine.getCurActivity())
				.setTitle(getString(R.string.tip))
				.setMessage(getString(R.string.tip_change_phone_pwd_success))
				.setNegativeButton(getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog is dismissed before the state change, so it does not
								// stay over the login state.
								dialog.dismiss();
								engine.setState(MS_STATE_LOGIN,false);
							}
						}).show();
	}
}
