/*
 * Collects a new phone number, checks it, stores it in the UserAccountInfo singleton and sends a
 * UserAccountProtocol request with operaType 2 through engine.sendPack. The server's answer comes
 * back through handleMessage. On errorCode 0 it starts vericodeTimeHandler and moves the engine to
 * the check-verification-code state; on any other result it shows the server's errorInfo in a
 * toast. The shared flag engine.isBack links this screen to its neighbours: doBack sets it before
 * leaving, and onResume clears the input only when the flag is false.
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
import com.obnolio.xiaoxuntong.bj.setting.UserAccountInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingChangePhoneGetVerificationCodeScreen extends ScreenBase implements View.OnClickListener {
	private EditText phone_number_et = null;
	private Button confirm_btn = null;
	/**
	 * Set on each click that passes validation and network checks, and read through
	 * getArgumentPhone; it stays null until the first such click.
	 */
	private String argumentPhone = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_get_verification_code, container, false);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_setting_chg_phone_number);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn()
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						doBack();
					}
				});
		phone_number_et = (EditText) v.findViewById(R.id.phone_number_et);
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		return v;
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingChangePhoneGetVerificationCodeScreen handleMessage");
		// The reply sits under the "pack" key; instanceof is false for null, so a bundle without a
		// pack is ignored.
		AbstractProtocol pack = (AbstractProtocol)data.get("pack");
		if (pack instanceof UserAccountProtocol) {
			UserAccountProtocol pro = (UserAccountProtocol)pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			// Only an operaType 2 reply answers this screen's request; any other
			// UserAccountProtocol reply just has its errorInfo shown.
			if (pro.operaType == 2) {
				if (pro.errorCode == 0) {
					// Clearing isBack before setState marks this as forward navigation, which
					// onResume methods like the one here treat as a fresh entry and use to empty
					// their fields.
					engine.isBack = false;
					vericodeTimeHandler.sendEmptyMessage(0);
					engine.setState(MS_STATE_SETTING_CHANGE_PHONE_CHECK_VERIFICATION_CODE);
				} else {
					Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
			}
		}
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
			// The && short-circuits, so the network is checked only after the input passes.
			if (checkInputValid() && checkNetConnected()) {
				String newPhone = phone_number_et.getText().toString();
				argumentPhone = phone_number_et.getText().toString();
				// Keeping the number in UserAccountInfo lets later screens read it back through
				// getNewPhoneNumber rather than from this screen's field.
				UserAccountInfo.getInstance().setNewPhoneNumber(newPhone);
				getVerifyCode();
			}
		}
	}

	private boolean checkInputValid() {
		String phone = phone_number_et.getText().toString();
		// An empty field gets its own message; the format check below runs only on non-empty text.
		if (phone == null || "".equals(phone)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_check_phone_number_not_empty), Toast.LENGTH_SHORT).show();
			return false;
		} else if (!checkPhoneNumberValid(phone)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_phone_number), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public String getArgumentPhone() {
		return argumentPhone;
	}

	private void getVerifyCode() {
		AppLogger.i("dcc", "getVerifyCode");
		UserAccountProtocol protocol = new UserAccountProtocol();
		protocol.command = CMD.USER_REQ_MYACCOUNT;
		protocol.operaType = 2;
		protocol.newPhone = phone_number_et.getText().toString();
		byte[] data = protocol.clientPack();
		// When clientPack returns null, nothing is sent and the user sees no message.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// If the user came back here through doBack, isBack is true and the typed number is kept;
		// otherwise the field starts empty.
		if (!engine.isBack) {
			phone_number_et.setText("");
		}
		setVerifyCodeBtn(confirm_btn);
		refreshConfirmBtn();
	}
	public void doBack() {
		// The flag must be set before backToLastState so that the screen being resumed sees it and
		// keeps its inputs.
		engine.isBack = true;
		engine.backToLastState();
	}
	@Override
	public void onBack() {
		doBack();
	}
}
