/*
 * Login form that checks the phone number and password, writes them into the shared UserInfo and
 * starts the message service, which does the actual activation and login. The screen never sees
 * the result directly: handleMessage is empty, refresh and handleCancelInProgress only stop the
 * timeout, and the timeout closes the progress dialog if nothing closes it first. It also passes
 * the phone number into and back from the forgot-password flow through engine.phoneNumber and
 * engine.isNotLoginForgotPwdFlag.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.SimpleTextWatcher;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

/**
 * 登录页（状态 1）。输入手机号和密码后把它们存进 UserInfo（needLogin 0），再启动消息服务，
 * 由服务完成激活/登录；登录成功后 Engine 收到 LOGIN_SUCCESS 自动进入通讯录，
 * 失败时服务通过 SHOW_TOAST_MSG 提示原因并关闭进度框。
 */
public class LoginScreen extends ScreenBase implements View.OnClickListener {

	public static final String TAG = LoginScreen.class.getCanonicalName();

	/** 登录等待超时，超时后关闭进度框，可以重新登录 */
	private static final int LOGIN_TIME_OUT = 30 * 1000;

	private EditText phone_number_edit_text;
	private EditText pwd_edit_text;
	private View phone_number_clear_iv;
	private View pwd_clear_iv;
	private Button login_btn;
	private TextView forget_pwd;
	private TextView open_way;

	/**
	 * One timeout per login attempt; every path that ends the wait (refresh, cancel, view
	 * destroyed) removes it.
	 */
	private Handler timeOutHandler = new Handler();

	private Runnable timeOutRunnable = new Runnable() {
		@Override
		public void run() {
			// 仍在等待登录结果时才提示
			if (isProgressDialogShow()) {
				cancelInProgress();
				if (getActivity() != null) {
					Toast.makeText(engine.getCurActivity(), R.string.connect_time_out, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.login, container, false);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_login);
		topbar.getLeftBtn().setVisibility(View.GONE);
		topbar.getRightBtn().setVisibility(View.GONE);

		phone_number_edit_text = (EditText) v.findViewById(R.id.phone_number_edit_text);
		pwd_edit_text = (EditText) v.findViewById(R.id.pwd_edit_text);
		phone_number_clear_iv = v.findViewById(R.id.phone_number_clear_iv);
		pwd_clear_iv = v.findViewById(R.id.pwd_clear_iv);
		login_btn = (Button) v.findViewById(R.id.login_btn);
		forget_pwd = (TextView) v.findViewById(R.id.forget_pwd);
		open_way = (TextView) v.findViewById(R.id.open_way);

		login_btn.setOnClickListener(this);
		forget_pwd.setOnClickListener(this);
		open_way.setOnClickListener(this);
		phone_number_clear_iv.setOnClickListener(this);
		pwd_clear_iv.setOnClickListener(this);

		// Each field drives its own clear button, which is visible exactly while that field has
		// text.
		phone_number_edit_text.addTextChangedListener(new ClearWatcher(phone_number_clear_iv));
		pwd_edit_text.addTextChangedListener(new ClearWatcher(pwd_clear_iv));

		// 回到登录页即离开了未登录找回密码的流程
		engine.isNotLoginForgotPwdFlag = false;

		// 带出上次登录（或找回密码时输入）的手机号
		String phone = UserManager.getInstance().getUserInfo().getPhoneNumber();
		// A non-empty engine.phoneNumber overrides the saved one, e.g. a number typed before going
		// into forgot-password is shown again on return.
		if (engine.phoneNumber != null && !"".equals(engine.phoneNumber)) {
			phone = engine.phoneNumber;
		}
		if (!isEmptyString(phone)) {
			phone_number_edit_text.setText(phone);
			// Puts the cursor at the end of the prefilled number.
			phone_number_edit_text.setSelection(phone.length());
		}
		phone_number_clear_iv.setVisibility(isEmptyString(phone) ? View.GONE : View.VISIBLE);
		// The password field always starts empty here, so its clear button starts hidden.
		pwd_clear_iv.setVisibility(View.GONE);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		timeOutHandler.removeCallbacks(timeOutRunnable);
	}

	@Override
	public void onClick(View v) {
		if (v == login_btn) {
			doLogin();
		} else if (v == forget_pwd) {
			// 未登录时找回密码：Engine 据此标志把验证码请求当作未登录流程处理
			engine.isNotLoginForgotPwdFlag = true;
			// The trimmed number is handed to the verification-code screen, and onCreateView reads
			// it back when the user returns.
			engine.phoneNumber = phone_number_edit_text.getText().toString().trim();
			engine.setState(MS_STATE_SETTING_CHANGE_PASSWORD_GET_VERIFICATION_CODE);
		} else if (v == open_way) {
			engine.setState(MS_STATE_OPEN_WAY);
		} else if (v == phone_number_clear_iv) {
			phone_number_edit_text.setText("");
		} else if (v == pwd_clear_iv) {
			pwd_edit_text.setText("");
		}
	}

	/**
	 * Checks run in a fixed order and only the first failure shows a toast: empty phone, malformed
	 * phone, empty password. The method returns true only when all three pass.
	 */
	private boolean checkInputValid(String phone, String pwd) {
		boolean ret = false;
		if (isEmptyString(phone)) {
			Toast.makeText(engine.getCurActivity(), R.string.login_error_1, Toast.LENGTH_SHORT).show();
		} else if (!checkPhoneNumberValid(phone)) {
			Toast.makeText(engine.getCurActivity(), R.string.login_error_2, Toast.LENGTH_SHORT).show();
		} else if (isEmptyString(pwd)) {
			Toast.makeText(engine.getCurActivity(), R.string.login_error_3, Toast.LENGTH_SHORT).show();
		} else {
			ret = true;
		}
		return ret;
	}

	private void doLogin() {
		String phone = phone_number_edit_text.getText().toString().trim();
		// The phone number is trimmed but the password is not, so leading or trailing spaces count
		// as part of the password.
		String pwd = pwd_edit_text.getText().toString();
		if (!checkInputValid(phone, pwd)) {
			return;
		}
		// 只查网络是否可用：未登录时与服务器的连接本来就是断开的，由登录本身建立，
		// 所以不能用 checkNetConnected（它同时要求连接已建立）
		if (!Util.isOpenNetwork(engine.getCurActivity())) {
			Toast.makeText(engine.getCurActivity(), getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
			return;
		}

		UserManager userManager = UserManager.getInstance();
		UserInfo userInfo = userManager.getUserInfo();
		// 换了手机号（或本机还没有激活过的用户）：丢掉上一个用户的信息，userId 回到 -1（未知），
		// 服务用手机号+密码激活后才得到 userId 并保存；不能写在上一个用户的那一行里
		if (userInfo.getUserId() < 0 || !phone.equals(userInfo.getPhoneNumber())) {
			// The manager and its UserInfo are fetched again after the reset instead of reusing
			// the old references.
			AppLogger.i(TAG, "login with a new phone number");
			userManager.resetUserManager();
			userManager = UserManager.getInstance();
			userInfo = userManager.getUserInfo();
		}
		// Credentials are written before the service starts; needLogin 0 lets the service log in
		// with them.
		userInfo.setPhoneNumber(phone);
		userInfo.setPassword(pwd);
		userInfo.setNeedLogin(0);
		// 同一个手机号：保存新密码，下次启动可以自动登录
		if (userInfo.getUserId() >= 0) {
			// For a new number the reset left userId below 0, so nothing is saved here. The
			// service writes the row once activation returns a userId.
			userInfo.saveUserInfo(MSsqlite.getDb(), true);
		}

		engine.isNotLoginForgotPwdFlag = false;

		// The keyboard is hidden and the progress dialog shown before the timeout is armed, so the
		// timeout only fires while that dialog is up.
		hiddenKeyboard();
		showInProgress(R.string.login_ing, true, true);
		timeOutHandler.removeCallbacks(timeOutRunnable);
		timeOutHandler.postDelayed(timeOutRunnable, LOGIN_TIME_OUT);

		// Called last, after UserInfo holds the new phone number and password that the service
		// will read.
		engine.startService();
	}

	@Override
	public void handleCancelInProgress() {
		// The dialog was closed by some other path, so the pending timeout must not toast later.
		timeOutHandler.removeCallbacks(timeOutRunnable);
	}

	@Override
	public void refresh(boolean init) {
		// 登录失败的提示由 Engine 直接 toast（SHOW_TOAST_MSG），进度框也由它关闭
		timeOutHandler.removeCallbacks(timeOutRunnable);
	}

	@Override
	public void handleMessage(Bundle data) {
		// 登录结果由服务以 LOGIN_SUCCESS / SHOW_TOAST_MSG 广播，本页没有需要处理的回包
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBack() {
		// 未登录时没有可返回的界面，退到后台
		engine.getCurActivity().finish();
	}

	/**
	 * 输入框有内容时显示清除按钮
	 */
	class ClearWatcher extends SimpleTextWatcher {
		/**
		 * The clear button toggled by this watcher, one per input field.
		 */
		private View clearBtn;

		ClearWatcher(View clearBtn) {
			this.clearBtn = clearBtn;
		}

		@Override
		public void afterTextChanged(Editable s) {
			clearBtn.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
