/*
 * Message-reminder settings: shows the selected tone name and, in the teacher version only, a
 * smart-silent filter toggle, plus links to the tone and reminder-time screens. Tapping the filter
 * row only flips the checkbox locally. The top-bar confirm button sends a
 * SetMessageSmartSilentProtocol request with the checkbox state and shows a progress indicator.
 * handleMessage closes the progress indicator and, on success, stores the flag in GeneralInfo.
 * Going back never saves, so an unconfirmed toggle is lost, and onResume resets the checkbox from
 * the stored flag.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.SetMessageSmartSilentProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

/*
 * 信息提醒设置界面
 */
public class SettingGeneralMsgRemindScreen extends ScreenBase implements View.OnClickListener{

	private RelativeLayout filter_msg_rl = null;
	private CheckBox filter_msg_chkbox = null;
	private RelativeLayout tone_select_setting_rl = null;
	private RelativeLayout msg_remind_time_setting_rl = null;
	private TextView filter_msg_hint_tv = null;
	private TextView tone_selected_tv = null;
	
	private GeneralInfo generalInfo = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(
				R.layout.setting_general_msg_remind, container, false);
		
		generalInfo = GeneralInfo.getInstance();
		
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_new_msg_reminde);
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
		
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doback();
			}
		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The request and its progress indicator start only when checkNetConnected()
				// returns true.
				if(checkNetConnected()) {
					showInProgress(R.string.submit_loading_tip, true, true);
					filterMsgChange();
				}
			}
		});
		
		filter_msg_rl = (RelativeLayout)v.findViewById(R.id.filter_msg_rl);
		filter_msg_rl.setOnClickListener(this);
		filter_msg_chkbox = (CheckBox)v.findViewById(R.id.filter_msg_chkbox);
		tone_select_setting_rl = (RelativeLayout)v.findViewById(R.id.tone_select_setting_rl);
		tone_select_setting_rl.setOnClickListener(this);
		msg_remind_time_setting_rl = (RelativeLayout)v.findViewById(R.id.msg_remind_time_setting_rl);
		msg_remind_time_setting_rl.setOnClickListener(this);
		
		filter_msg_hint_tv = (TextView)v.findViewById(R.id.filter_msg_hint_tv);
		tone_selected_tv = (TextView)v.findViewById(R.id.tone_selected_tv);
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// onResume also runs on return from the tone screens, so the tone name shown here reflects
		// the latest choice.
		tone_selected_tv.setText(generalInfo.getTone1Name());
		// Non-teacher versions hide the filter row and its hint and leave the checkbox untouched.
		if(!engine.isTeacherVersion()) {
			filter_msg_rl.setVisibility(View.GONE);
			filter_msg_hint_tv.setVisibility(View.GONE);
		}else {
			// A stored flag of 0 means off; any other value shows the box as checked.
			if(generalInfo.getFilterMsgFlag() == 0) {
				filter_msg_chkbox.setChecked(false);
			}else {
				filter_msg_chkbox.setChecked(true);
			}
		}
	}

	/**
	 * Stores 1 for checked and 0 for unchecked, then persists. It reads the checkbox when the
	 * reply arrives, not the value that was sent.
	 */
	public void saveData() {
		if(filter_msg_chkbox.isChecked()) {
			generalInfo.setFilterMsgFlag(1);
		}else {
			generalInfo.setFilterMsgFlag(0);
		}
		
		generalInfo.saveData();
	}
	
	@Override
	public void refresh(boolean init) {

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "SettingGeneralMsgRemindScreen handleMessage");
		
		AbstractProtocol pack = (AbstractProtocol)data.get("pack");
		
		if(pack instanceof SetMessageSmartSilentProtocol){
			SetMessageSmartSilentProtocol pro = (SetMessageSmartSilentProtocol)pack;
			AppLogger.i("dcc", "pro.errorCode="+pro.errorCode+", pro.errorInfo="+pro.errorInfo);
			// The progress indicator is closed before the result is checked, so it goes away on
			// both success and failure.
			cancelInProgress();
			if(pro.errorCode == 0){
				// The flag is saved locally only after the server confirms with error code 0; a
				// failure leaves the stored setting as it was.
				saveData();
				Toast.makeText(engine.getCurActivity(), getString(R.string.update_success), Toast.LENGTH_SHORT).show();
			}
			else{
				Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void doback() {
		engine.backToLastState();
	}
	
	@Override
	public void onBack() {
		doback();
	}

	@Override
	public void onClick(View v) {
		if(v == filter_msg_rl) {
			// Flips the checkbox on a tap anywhere on the row; nothing is sent until the confirm
			// button is pressed.
			if(filter_msg_chkbox.isChecked()) {
				filter_msg_chkbox.setChecked(false);
			}else {
				filter_msg_chkbox.setChecked(true);
			}
		}else if(v==tone_select_setting_rl) {
			// Teacher and non-teacher versions open different tone screens.
			if(engine.isTeacherVersion()) {
				engine.setState(MS_STATE_SETTING_GENERAL_TONE_SET);
			}else {
				engine.setState(MS_STATE_SETTING_GENERAL_TONE_CHOOSE);
			}
		}else if(v==msg_remind_time_setting_rl) {
			engine.setState(MS_STATE_SETTING_GENERAL_TIME_REMIND);
		}
	}

	private void filterMsgChange() {
		AppLogger.i("dcc", "filterMsgChange");
		SetMessageSmartSilentProtocol protocol = new SetMessageSmartSilentProtocol();
		protocol.command = CMD.MSG_REQ_MSG_SET_SMARTSILENT;
		// The request carries the checkbox's current checked state as isSilent.
		protocol.isSilent = filter_msg_chkbox.isChecked();
		
		AppLogger.i("dcc", "filterMsgChange protocol.isSilent="+protocol.isSilent);
		
		byte[] data = protocol.clientPack();
		// When packing returns null, nothing is sent, and the progress indicator opened by the
		// confirm button stays until it is cancelled.
		if(data != null){
			engine.sendPack(new MSPackage(1,0L,data));
		}
	}
	
	/**
	 * Resolves the string resource and hands the text to the String overload of showInProgress.
	 */
	@Override
	public void showInProgress(int text_id, boolean bIndeterminate, boolean bCancelable) {
		String text = getString(text_id);
		// 显示提示框
		showInProgress(text, bIndeterminate, bCancelable);
	}
}
