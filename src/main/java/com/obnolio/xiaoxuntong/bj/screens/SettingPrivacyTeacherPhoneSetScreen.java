/*
 * Lets a teacher edit the search-me and look-me flags on the shared phone-number layout and send
 * them to the server. It issues no fetch of its own: onResume copies whatever the shared
 * PrivacyInfo instance currently holds into the checkboxes. The confirm button sends both
 * checkboxes plus the stored add-me flag unchanged. handleMessage writes the checkboxes back to
 * PrivacyInfo only when the server replies with error code 0, then returns to the previous state.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserPrivacyProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.PrivacyInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

//隐私-老师   电话号码设置
public class SettingPrivacyTeacherPhoneSetScreen extends ScreenBase implements View.OnClickListener{
	private RelativeLayout search_by_phone_rl = null;
	private RelativeLayout look_my_phone_setting_rl = null;
	private CheckBox search_by_phone_chkbox = null;
	private CheckBox look_my_phone_chkbox = null;
	
	/**
	 * Shared singleton. The flags it holds at resume time decide the initial checkbox state.
	 */
	private PrivacyInfo privacyInfo = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same layout as the parent screen. Here the second row keeps its layout label and maps to
		// the look-me flag.
		View v = inflater.inflate(R.layout.setting_privacy_teacher_phone_set_or_parent, container, false);
		privacyInfo = PrivacyInfo.getInstance();
		//top bar
		TopBar topbar = (TopBar)v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		//header
		topbar.getTilte().setText(R.string.text_phone_number);
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
		//回退到上一界面
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				engine.backToLastState();
			}
		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends only when checkNetConnected() reports a connection; otherwise nothing
				// changes.
				if(checkNetConnected()){
					privacyChange();
				}
			}
		});
		
		search_by_phone_rl = (RelativeLayout)v.findViewById(R.id.search_by_phone_rl);
		search_by_phone_rl.setOnClickListener(this);
		
		look_my_phone_setting_rl = (RelativeLayout)v.findViewById(R.id.look_my_phone_setting_rl);
		look_my_phone_setting_rl.setOnClickListener(this);
		
		search_by_phone_chkbox = (CheckBox)v.findViewById(R.id.search_by_phone_chkbox);
		look_my_phone_chkbox = (CheckBox)v.findViewById(R.id.look_my_phone_chkbox);
		
		return v;
	}
	
	/**
	 * Relies on onCreateView having already bound privacyInfo and the checkboxes. Because it runs
	 * on every resume, it also replaces any unsent toggles with the stored flags.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 根据本地保存的设置初始化勾选状态
		if(privacyInfo.getSearchMeFlag()==0){
			search_by_phone_chkbox.setChecked(false);
		}else{
			search_by_phone_chkbox.setChecked(true);
		}
		
		if (privacyInfo.getLookMeFlag() == 0) {
			look_my_phone_chkbox.setChecked(false);
		} else {
			look_my_phone_chkbox.setChecked(true);
		}
	}
	
	/**
	 * Persists only the search and look flags. The add-me flag is not edited here and stays as
	 * stored.
	 */
	private void saveData(){
		//保存各勾选状态
		if (search_by_phone_chkbox.isChecked()) {
			privacyInfo.setSearchMeFlag(1);
		} else {
			privacyInfo.setSearchMeFlag(0);
		}
		
		if (look_my_phone_chkbox.isChecked()) {
			privacyInfo.setLookMeFlag(1);
		} else {
			privacyInfo.setLookMeFlag(0);
		}
		
		privacyInfo.saveData();
	}
	
	
	private void privacyChange(){
		AppLogger.i("dcc", "privacyChange teacher 2");
		UserPrivacyProtocol protocol = new UserPrivacyProtocol();
		protocol.command = CMD.USER_REQ_PRIVACY;
		protocol.bSearchPhoneCheck = search_by_phone_chkbox.isChecked();
		// The second checkbox supplies bTeacherPhoneShow on this screen, not bAddFriendCheck.
		protocol.bTeacherPhoneShow = look_my_phone_chkbox.isChecked();
		//加我验证沿用已保存的设置
		protocol.bAddFriendCheck = privacyInfo.getAddMeFlag()==1 ? true : false;
		
		// bAddFriendCheck is true only when the stored add-me flag is exactly 1, so the request
		// repeats the stored verification choice.
		byte[] data = protocol.clientPack();
		if (data != null) {
			// A null pack sends nothing, so no reply comes back and the screen stays open.
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	@Override
	public void handleMessage(Bundle body) {
		AppLogger.i("dcc", "SettingPrivacyTeacherPhoneSetScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol)body.get("pack");
		// Any reply type other than UserPrivacyProtocol is ignored.
		if(pack instanceof UserPrivacyProtocol){  //隐私设置成功返回
			UserPrivacyProtocol pro = (UserPrivacyProtocol)pack;
			AppLogger.i("dcc", "pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			if(pro.errorCode == 0){
				//保存各开关状态至本地数据库
				saveData();
				Toast.makeText(engine.getCurActivity(), getString(R.string.update_success), Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
			}
			
			// Returns on failure too, so rejected edits never reach PrivacyInfo.
			engine.backToLastState();   //返回上级界面
		}
	}

	@Override
	public void onBack() {
		engine.backToLastState();
	}

	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onClick(View v) {
		// Tapping a row flips its checkbox. Rows are compared by identity with the views bound in
		// onCreateView.
		if(v == search_by_phone_rl){
			if(search_by_phone_chkbox.isChecked()){
				search_by_phone_chkbox.setChecked(false);
			}else{
				search_by_phone_chkbox.setChecked(true);
			}
		}else if(v == look_my_phone_setting_rl){
			if(look_my_phone_chkbox.isChecked()){
				look_my_phone_chkbox.setChecked(false);
			}else{
				look_my_phone_chkbox.setChecked(true);
			}
		}
	}

}
