/*
 * Verification-code screen shared by two flows, chosen by engine.isNotLoginForgotPwdFlag. When the
 * flag is false, the screen uses UserAccountProtocol, with operaType 5 to request a code and 6 to
 * check one. When the flag is true, it uses UserPwdBackProtocol, with operaType 1 to request and 2
 * to check. Both flows send the phone number kept in UserAccountInfo. confirm_btn requests a code,
 * the top bar's right button submits the typed code, and each successful check moves to the
 * save-password state. handleMessage also receives codes read from SMS under "CodeResult" and puts
 * them into the field. The receiver and service are set up in onCreateView and released in
 * onDestroyView.
 */
package com.obnolio.xiaoxuntong.bj.screens;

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
import com.obnolio.microschool.protocol.UserPwdBackProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.UserAccountInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingChangePwdCheckVerificationCodeScreen extends ScreenBase implements View.OnClickListener {
	private TextView input_tip_tv = null;
	private EditText code_et = null;
	private Button confirm_btn = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_check_verification_code, container, false);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_forgot_pwd);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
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
		input_tip_tv = (TextView) v.findViewById(R.id.input_tip_tv);
		// The tip is filled with the stored phone number only once, when the view is created.
		input_tip_tv.setText(getString(R.string.tip_input_verification_code, UserAccountInfo.getInstance().getNewPhoneNumber()));
		code_et = (EditText) v.findViewById(R.id.code_et);
		confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
		confirm_btn.setOnClickListener(this);
		// 从收到的短信中读取验证码，读到后经 Engine.SmsVerifyCodeReceiver 交给 handleMessage
		engine.registerSmsReceiver();
		engine.startSmsService();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView, so the receiver and service last exactly as
		// long as this view.
		engine.unRegisterSmsReceiver();
		engine.stopSmsService();
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingChangePwdCheckVerificationCodeScreen handleMessage");
		// An SMS code is handled first and returns at once, so a bundle that carries a code never
		// reaches the pack parsing below.
		if (data.getString("CodeResult") != null) {
			code_et.setText(data.getString("CodeResult"));
			return;
		}
		AbstractProtocol pack = (AbstractProtocol)data.get("pack");
		if (pack instanceof UserAccountProtocol) {
			UserAccountProtocol pro = (UserAccountProtocol)pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			// Check replies (6) move on to saving the password, and request replies (5) start the
			// resend timer; failures of either show errorInfo.
			if (pro.operaType == 6) {
				if (pro.errorCode == 0) {
					engine.setState(MS_STATE_SETTING_CHANGE_PASSWORD_SAVE_PWD);
				} else {
					Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
				}
			} else if (pro.operaType == 5) {
				if (pro.errorCode == 0) {
					vericodeTimeHandler.sendEmptyMessage(0);
				} else {
					Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
			}
		} else if (pack instanceof UserPwdBackProtocol) {
			UserPwdBackProtocol pro = (UserPwdBackProtocol)pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			if (pro.operaType == 2) {
				if (pro.errorCode == 0) {
					// In the logged-out flow, isBack is cleared before the state change; the
					// logged-in branch above changes state without touching it.
					engine.isBack = false;
					engine.setState(MS_STATE_SETTING_CHANGE_PASSWORD_SAVE_PWD);
				} else {
					Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
				}
			} else if (pro.operaType == 1) {
				if (pro.errorCode == 0) {
					vericodeTimeHandler.sendEmptyMessage(0);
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
		// Clicks while offline do nothing here; the flag picks which request-code message is sent.
		if (v == confirm_btn && checkNetConnected()) {
			if (engine.isNotLoginForgotPwdFlag) {
				loginGetVerifyCode();
			} else {
				getVerifyCode();
			}
		}
	}

	private void doConfirmAction() {
		// Only an empty code gets a toast from this method; a network failure just stops here.
		if (checkInputValid()) {
			if (checkNetConnected()) {
				if (engine.isNotLoginForgotPwdFlag) {
					loginCheckVerifyCode();
				} else {
					checkVerifyCode();
				}
			}
		} else {
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_check_verify_code_not_empty), Toast.LENGTH_SHORT).show();
		}
	}

	private boolean checkInputValid() {
		String pwdString = code_et.getText().toString();
		if (pwdString == null || "".equals(pwdString)) {
			return false;
		}
		return true;
	}

	private void checkVerifyCode() {
		AppLogger.i("dcc", "changepwd, checkVerifyCode");
		UserAccountProtocol protocol = new UserAccountProtocol();
		protocol.command = CMD.USER_REQ_MYACCOUNT;
		protocol.operaType = 6;
		protocol.verifyCode = code_et.getText().toString();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	private void loginCheckVerifyCode() {
		AppLogger.i("dcc", "login forgot pwd, checkVerifyCode");
		UserPwdBackProtocol protocol = new UserPwdBackProtocol();
		protocol.command = CMD.USER_REQ_PWD_BACK;
		protocol.operaType = 2;
		// The phone number comes from UserAccountInfo, not from a field on this screen, so it must
		// have been stored by an earlier step.
		protocol.phoneNum = UserAccountInfo.getInstance().getNewPhoneNumber();
		protocol.verifyCode = code_et.getText().toString();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// A screen reached through doBack keeps the typed code; otherwise the field is emptied on
		// each resume.
		if (!engine.isBack) {
			code_et.setText("");
		}
		setVerifyCodeBtn(confirm_btn);
		refreshConfirmBtn();
	}
	public void doBack() {
		engine.isBack = true;
		engine.backToLastState();
	}
	@Override
	public void onBack() {
		doBack();
	}

	private void getVerifyCode() {
		AppLogger.i("dcc", "change pwd, getVerifyCode");
		UserAccountProtocol protocol = new UserAccountProtocol();
		protocol.command = CMD.USER_REQ_MYACCOUNT;
		protocol.operaType = 5;
		// The logged-in request sends the stored number as newPhone, while the logged-out request
		// below sends the same value as phoneNum.
		protocol.newPhone = UserAccountInfo.getInstance().getNewPhoneNumber();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	private void loginGetVerifyCode() {
		AppLogger.i("dcc", "login forgot pwd, getVerifyCode");
		UserPwdBackProtocol protocol = new UserPwdBackProtocol();
		protocol.command = CMD.USER_REQ_PWD_BACK;
		protocol.operaType = 1;
		protocol.phoneNum = UserAccountInfo.getInstance().getNewPhoneNumber();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}
}
