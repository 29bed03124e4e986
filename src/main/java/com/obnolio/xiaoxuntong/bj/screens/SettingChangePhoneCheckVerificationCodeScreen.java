/*
 * Second step of a phone-number change. It shows the new number taken from UserAccountInfo, lets
 * confirm_btn request a verification code (operaType 2), and lets the top-bar button submit the
 * entered code (operaType 3). handleMessage dispatches replies by operaType. A successful code
 * request starts the countdown through vericodeTimeHandler. A successful code check stores the new
 * number in UserInfo, marks that a login is needed, saves to the database, and switches to the
 * login state. Both the tip text and the code request read the new number from UserAccountInfo, so
 * it needs to be set before this screen opens.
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
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserAccountProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.UserAccountInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingChangePhoneCheckVerificationCodeScreen extends ScreenBase
		implements View.OnClickListener {

	private TextView input_tip_tv = null;
	private EditText code_et = null;
	private Button confirm_btn = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_check_verification_code,
				container, false);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_setting_chg_phone_number);
		
		// Add confirm btn on TopBar ---------------------
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
		// The right button is made visible here and carries the code submission, unlike the
		// earlier screens, which hide it.
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doConfirmAction();
			}
		});
		
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				doBack();
			}
		});

		// Read once when the view is built, so the tip does not follow later changes to the stored
		// number.
		String argumentPhoneNumber = UserAccountInfo.getInstance()
				.getNewPhoneNumber();

		input_tip_tv = (TextView) v.findViewById(R.id.input_tip_tv);
		input_tip_tv.setText(getString(R.string.tip_input_verification_code,
				argumentPhoneNumber));
		code_et = (EditText) v.findViewById(R.id.code_et);
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		// confirm_btn requests a code rather than submitting one. Submission goes through the
		// top-bar button and doConfirmAction.
		confirm_btn.setOnClickListener(this);

		return v;
	}

	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc",
				"SettingChangePhoneCheckVerificationCodeScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");

		if (pack instanceof UserAccountProtocol) {
			UserAccountProtocol pro = (UserAccountProtocol) pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode
					+ ", pro.errorInfo=" + pro.errorInfo);
			// operaType 3 answers checkVerifyCode and operaType 2 answers getVerifyCode. Any other
			// operaType is shown as an error.
			if (pro.operaType == 3) {
				if (pro.errorCode == 0) {
					UserInfo userInfo = UserManager.getInstance().getUserInfo();
					userInfo.setPhoneNumber(UserAccountInfo.getInstance()
							.getNewPhoneNumber());
					// The record is updated and saved before prepareReLogin and the switch to
					// MS_STATE_LOGIN, so it already holds the new number and the login flag.
					userInfo.setNeedLogin(1);
					userInfo.saveUserInfo(MSsqlite.getDb(), false);
					Toast.makeText(engine.getCurActivity(),
							"手机号修改成功", Toast.LENGTH_SHORT)
							.show();

					prepareReLogin();

					// Cleared so that screens resumed afterwards treat the arrival as forward and
					// reset their inputs.
					engine.isBack = false;
					engine.setState(MS_STATE_LOGIN, false);
				} else {
					Toast.makeText(engine.getCurActivity(), pro.errorInfo,
							Toast.LENGTH_SHORT).show();
				}
			} else if (pro.operaType == 2) {
				if (pro.errorCode == 0) {
					// 开启验证码倒计时
					vericodeTimeHandler.sendEmptyMessage(0);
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
	
	private void doConfirmAction() {
		// An empty code shows a local toast and nothing is sent.
		if (checkInputValid()) {
			if (checkNetConnected()) {
				checkVerifyCode();
			}
		} else {
			Toast.makeText(engine.getCurActivity(),
					getString(R.string.tip_input_check_verify_code_not_empty),
					Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == confirm_btn) {
			// Requesting a code needs no local input, only the network check.
			if (checkNetConnected()) {
				getVerifyCode();
			}
		}
	}

	private void getVerifyCode() {
		AppLogger.i("dcc", "getVerifyCode");
		UserAccountProtocol protocol = new UserAccountProtocol();
		protocol.command = CMD.USER_REQ_MYACCOUNT;
		protocol.operaType = 2;
		// The request carries the new number instead of a code; the server's reply comes back with
		// operaType 2.
		protocol.newPhone = UserAccountInfo.getInstance().getNewPhoneNumber();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1,
					0L, data));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The code field is cleared unless the screen is being returned to through a back action.
		if (!engine.isBack) {
			code_et.setText("");
		}
		// Runs on every resume, after the optional clear, so the button setup is reapplied whether
		// arriving forward or returning.
		setVerifyCodeBtn(confirm_btn);
		refreshConfirmBtn();
	}

	@Override
	public void onBack() {
		this.doBack();
	}

	private boolean checkInputValid() {
		boolean ret = false;

		String str = code_et.getText().toString();
		if (str != null && !"".equals(str)) {
			ret = true;
		}

		return ret;
	}

	public void doBack() {
		engine.isBack = true;
		this.engine.backToLastState();
	}

	private void checkVerifyCode() {
		AppLogger.i("dcc", "checkVerifyCode");
		UserAccountProtocol protocol = new UserAccountProtocol();
		protocol.command = CMD.USER_REQ_MYACCOUNT;
		protocol.operaType = 3;
		// Sends the code exactly as typed, with no trimming; checkInputValid only ensures it is
		// not empty.
		protocol.verifyCode = code_et.getText().toString();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1,
					0L, data));
		}
	}

	/**
	 * This dialog's confirm action saves the new number without setting the login flag, then goes
	 * to MS_STATE_MYSELF instead of the login state.
	 */
	public Dialog showDialog() {
		return new AlertDialog.Builder(engine.getCurActivity()).setTitle(
				getString(R.string.tip)).setMessage(
				getString(R.string.tip_change_phone_pwd_success))
				.setNegativeButton(getString(R.string.confirm),
						new Dialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								UserInfo userInfo = UserManager.getInstance()
										.getUserInfo();
								userInfo.setPhoneNumber(UserAccountInfo
										.getInstance().getNewPhoneNumber());
								userInfo.saveUserInfo(MSsqlite.getDb(), false);
								arg0.dismiss();
								engine.setState(MS_STATE_MYSELF);
							}
						}).show();
	}
}
