/*
 * Shows the signed-in user's phone number and user ID, and offers rows for changing the phone
 * number or the password. The user data is read once from the UserManager singleton when the view
 * is created, so the labels do not change until the view is rebuilt. Each change row clears
 * engine.isBack and then moves to a state that first checks the password. The left top-bar button
 * always returns to the MS_STATE_MYSELF state.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingMyAccountScreen extends ScreenBase implements
		View.OnClickListener {
	private TextView user_id_tv = null;
	private TextView phone_number_tv = null;
	private RelativeLayout change_mobile_rl = null;
	private RelativeLayout change_pwd_rl = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// 将布局文件转换为布局对象
		View v = inflater
				.inflate(R.layout.setting_my_account, container, false);

		// Dereferenced straight away below, so getUserInfo must return a non-null object by the
		// time this screen is built.
		UserInfo userInfo = UserManager.getInstance().getUserInfo();

		// 上方标题栏控件取得及事件响应
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_setting_my_account);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves for a fixed state rather than calling backToLastState.
				engine.setState(MS_STATE_MYSELF);
			}
		});

		// 手机号码控件显示及设置
		this.phone_number_tv = (TextView) v.findViewById(R.id.phone_number_tv);
		// Concatenating with "" turns any value type into text; a null reference would show as the
		// word null.
		phone_number_tv.setText("" + userInfo.getPhoneNumber());

		// 用户ID控件显示及设置
		this.user_id_tv = (TextView) v.findViewById(R.id.user_id_tv);
		user_id_tv.setText("" + userInfo.getUserId());

		// 修改手机号码控件设定监听器
		this.change_mobile_rl = (RelativeLayout) v
				.findViewById(R.id.change_mobile_rl);
		change_mobile_rl.setOnClickListener(this);

		// 修改密码控件设定监听器
		this.change_pwd_rl = (RelativeLayout) v.findViewById(R.id.change_pwd_rl);
		change_pwd_rl.setOnClickListener(this);

		return v;
	}

	@Override
	public void handleMessage(Bundle bundle) {
	}

	@Override
	public void refresh(boolean toScreen) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		if (v == change_mobile_rl) {
			engine.isBack = false;// 设置为非返回，跳转到下一个页面
			engine.setState(MS_STATE_SETTING_CHANGE_PHONE_NUMBER_CHECK_PWD);
		} else if (v == change_pwd_rl) {
			// Cleared before setState, as in the phone branch, so the state change treats this as
			// forward navigation.
			engine.isBack = false;
			engine.setState(MS_STATE_SETTING_CHANGE_PASSWORD_CHECK_PWD);
		}

	}
}
