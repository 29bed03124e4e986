/*
 * Change-password screen for a logged-in user, with fields for the old password, the new one and a
 * confirmation. The top bar's right button validates the fields locally, checks the network and
 * sends all three values in a UserAccountProtocol request with operaType 4. On a successful reply,
 * handleMessage saves the new password to UserAccountInfo and to the stored UserInfo record,
 * persists that record to the MSsqlite database, then calls prepareReLogin and moves to the login
 * state. The find-password link starts the verification-code flow with isNotLoginForgotPwdFlag
 * false. The verification screen reads that flag to choose the logged-in request types.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingChangePwdCheckPwdScreen extends ScreenBase implements View.OnClickListener {
	private EditText old_password_et = null;
	private EditText new_password_et = null;
	private EditText confirm_password_et = null;
	private TextView find_pwd_tv = null;
	private UserInfo userInfo = null;
	private String param = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_change_pwd_check_pwd, container, false);
		userInfo = UserManager.getInstance().getUserInfo();
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_change_pwd);
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doBack();
			}
		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The network check runs only after every field has passed, because &&
				// short-circuits.
				if (checkInputPwdValid() && checkNetConnected()) {
					changePwd();
				}
			}
		});
		old_password_et = (EditText) v.findViewById(R.id.old_password_et);
		new_password_et = (EditText) v.findViewById(R.id.new_password_et);
		confirm_password_et = (EditText) v.findViewById(R.id.confirm_password_et);
		find_pwd_tv = (TextView) v.findViewById(R.id.find_pwd_tv);
		find_pwd_tv.setOnClickListener(this);
		return v;
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingChangePwdCheckPwdScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol)data.get("pack");
		if (pack instanceof UserAccountProtocol) {
			UserAccountProtocol pro = (UserAccountProtocol)pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			// Only the operaType 4 reply belongs to this screen's request; other replies just have
			// their errorInfo shown.
			if (pro.operaType == 4) {
				if (pro.errorCode == 0) {
					// The new password is taken from the field, and the same value goes to
					// UserAccountInfo, to the UserInfo object and, through saveUserInfo, to the
					// database.
					String newPwd = new_password_et.getText().toString();
					UserAccountInfo.getInstance().setNewPassword(newPwd);
					userInfo.setPassword(newPwd);
					userInfo.setNeedLogin(1);
					userInfo.saveUserInfo(MSsqlite.getDb(), false);
					Toast.makeText(engine.getCurActivity(), "\u5bc6\u7801\u4fee\u6539\u6210\u529f", Toast.LENGTH_SHORT).show();
					// prepareReLogin runs before the switch to the login state, so whatever it
					// resets is done before the login screen appears.
					prepareReLogin();
					engine.setState(MS_STATE_LOGIN,false);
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
		if (v == find_pwd_tv) {
			// Setting these engine fields before setState puts the verification screen in the
			// logged-in branch (isNotLoginForgotPwdFlag false) and makes it start with an empty
			// field (isBack false).
			engine.phoneNumber = "";
			engine.isNotLoginForgotPwdFlag = false;
			engine.isBack = false;
			engine.setState(MS_STATE_SETTING_CHANGE_PASSWORD_GET_VERIFICATION_CODE);
		}
	}

	/**
	 * Checks run in order and stop at the first failure with its own toast. For example, old "x",
	 * new "abc123", confirm "abc124" fails the match; new and confirm both "abcdef" are equal but
	 * fail the strength check.
	 */
	private boolean checkInputPwdValid() {
		String oldPwdString = old_password_et.getText().toString();
		if (oldPwdString == null || "".equals(oldPwdString)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.check_old_pwd_error), Toast.LENGTH_SHORT).show();
			return false;
		}
		String newPwdString = new_password_et.getText().toString();
		if (newPwdString == null || "".equals(newPwdString)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.check_new_pwd_error), Toast.LENGTH_SHORT).show();
			return false;
		}
		String confirmPwdString = confirm_password_et.getText().toString();
		if (confirmPwdString == null || "".equals(confirmPwdString)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.check_confirm_new_pwd_error), Toast.LENGTH_SHORT).show();
			return false;
		}
		if (!newPwdString.equals(confirmPwdString)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.check_new_pwd_and_confirm_error), Toast.LENGTH_SHORT).show();
			return false;
		}
		// At this point confirm equals new, so checking confirm is the same as checking the new
		// password.
		if (!checkPwdStrong(confirmPwdString)) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.check_pwd_strong_tip), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void changePwd() {
		AppLogger.i("dcc", "changePwd");
		UserAccountProtocol protocol = new UserAccountProtocol();
		protocol.command = CMD.USER_REQ_MYACCOUNT;
		protocol.operaType = 4;
		protocol.pwd = old_password_et.getText().toString();
		protocol.newPwd = new_password_et.getText().toString();
		// All three fields are sent, so the server receives the confirmation as well as the new
		// password.
		protocol.newConfirmPwd = confirm_password_et.getText().toString();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back through doBack leaves the three fields as typed; any other entry empties
		// them.
		if (!engine.isBack) {
			old_password_et.setText("");
			new_password_et.setText("");
			confirm_password_et.setText("");
		}
	}
	public void doBack() {
		engine.isBack = true;
		engine.backToLastState();
	}
	@Override
	public void onBack() {
		doBack();
	}
	// 6 to 20 characters with at least one digit and one letter
	private boolean checkPwdStrong(String pwd) {
		// The two lookaheads need a digit and a letter anywhere, and matches() makes .{6,20} cover
		// the whole string. "abc123" passes; "abcdef" (no digit) and "a1" (too short) fail; a
		// 21-character string fails.
		Pattern pattern = Pattern.compile("((?=.*[0-9])(?=.*[a-zA-Z]).{6,20})");
		Matcher matcher = pattern.matcher(pwd);

		if (matcher.matches()) {
			return true;
		} else
			return false;
	}

}
