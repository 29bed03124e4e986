/*
 * First step of a phone-number change: asks for the current password and sends it in an account
 * request with operaType 1. A reply with operaType 1 and errorCode 0 moves the engine to the
 * verification-code state, and every other reply shows the server's error text. engine.isBack is
 * shared with the following screens. doBack sets it, a forward move clears it, and onResume reads
 * it to clear the password only when the screen is not being returned to.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserAccountProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingChangePhoneCheckOldPwdScreen extends ScreenBase implements
		View.OnClickListener {

	private EditText old_password_et = null;
	private Button confirm_btn = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_change_phone_check_old_pwd,
				container, false);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_setting_chg_phone_number);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doBack();
			}
		});

		old_password_et = (EditText) v.findViewById(R.id.old_password_et);
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);

		return v;
	}

	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingChangePhoneCheckOldPwdScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");

		if (pack instanceof UserAccountProtocol) {
			UserAccountProtocol pro = (UserAccountProtocol) pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode
					+ ", pro.errorInfo=" + pro.errorInfo);
			// Only a reply to the operaType 1 request sent by checkPwd can advance. A reply with
			// any other operaType is shown as an error toast.
			if (pro.operaType == 1) {
				if (pro.errorCode == 0) {
					// Cleared before the state change, so the next screen's onResume treats this
					// as a forward arrival and resets its input.
					engine.isBack = false;
					engine.setState(MS_STATE_SETTING_CHANGE_PHONE_GET_VERIFICATION_CODE);
				} else {
					Toast.makeText(engine.getCurActivity(), pro.errorInfo,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(engine.getCurActivity(), pro.errorInfo,
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onClick(View v) {
		if (v == confirm_btn) {
			// An empty password shows a local toast and sends nothing.
			if (checkInputPwdValid()) {
				if (checkNetConnected()) {
					checkPwd();
				}
			} else {
				Toast.makeText(engine.getCurActivity(),
						getString(R.string.tip_input_pwd_error),
						Toast.LENGTH_SHORT).show();
			}
		}
	}

	private boolean checkInputPwdValid() {
		boolean ret = false;
		String pwdString = old_password_et.getText().toString();
		if (pwdString != null && !"".equals(pwdString)) {
			ret = true;
		}

		return ret;
	}

	private void checkPwd() {
		AppLogger.i("dcc", "checkPwd");
		UserAccountProtocol protocol = new UserAccountProtocol();
		protocol.command = CMD.USER_REQ_MYACCOUNT;
		protocol.operaType = 1;
		protocol.pwd = old_password_et.getText().toString();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1,
					0L, data));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// When returning via back, the typed password is kept. Any other arrival clears it.
		if (!engine.isBack) {
			old_password_et.setText("");
		}
	}

	@Override
	public void onBack() {
		// Routes the system back action through doBack too, so isBack is set on both back paths.
		this.doBack();
	}

	public void doBack() {
		// Set before backToLastState, so the screen resumed next can see it was reached by going
		// back.
		engine.isBack = true;
		this.engine.backToLastState();
	}
}
