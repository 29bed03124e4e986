/*
 * Teacher privacy page with one checkbox for the add-me flag and a row that opens the teacher
 * phone-number screen. On creation it fetches the user's flags from the server when a network is
 * open, or loads them from the database otherwise. Either way the flags are stored in the shared
 * PrivacyInfo instance that the phone-number screen reads in onResume. The confirm button sends
 * the checkbox together with the stored search-me and look-me flags. Local state is saved only
 * after the server reports error code 0.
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
import com.obnolio.microschool.protocol.UserInfoGetProtocol;
import com.obnolio.microschool.protocol.UserPrivacyProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.PrivacyInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

//隐私-老师
public class SettingPrivacyTeacherScreen extends ScreenBase implements View.OnClickListener{
	private RelativeLayout verify_info_rl = null;
	private RelativeLayout phone_number_setting_rl = null;
	private CheckBox verify_info_chkbox = null;
	
	/**
	 * Shared with the phone-number screen, so flags fetched or loaded here are the ones that
	 * screen shows.
	 */
	private PrivacyInfo privacyInfo = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_privacy_teacher, container, false);
		privacyInfo = PrivacyInfo.getInstance();
		//top bar
		TopBar topbar = (TopBar)v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		//header
		topbar.getTilte().setText(R.string.privacy);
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
				// Sends only when checkNetConnected() reports a connection.
				if(checkNetConnected()){
					privacyChange();
				}
			}
		});
		
		verify_info_rl = (RelativeLayout)v.findViewById(R.id.verify_info_rl);
		verify_info_rl.setOnClickListener(this);
		
		phone_number_setting_rl = (RelativeLayout)v.findViewById(R.id.phone_number_setting_rl);
		phone_number_setting_rl.setOnClickListener(this);
		
		verify_info_chkbox = (CheckBox)v.findViewById(R.id.verify_info_chkbox);
		
		// Called after verify_info_chkbox is bound, because the offline path sets it at once.
		initPage();
		
		return v;
	}
	
	/**
	 * Writes only the add-me flag. The search and look flags keep the values already stored.
	 */
	private void saveData(){
		//保存各勾选状态
		if (verify_info_chkbox.isChecked()) {
			privacyInfo.setAddMeFlag(1);
		} else {
			privacyInfo.setAddMeFlag(0);
		}
		
		privacyInfo.saveData();
	}
	
	/**
	 * Online, the checkbox is set later, when the user-info reply reaches handleMessage. Offline,
	 * it is set here from the database.
	 */
	private void initPage(){
		if(Util.isOpenNetwork(engine.getCurActivity())){
			getPersonalInfo();
		}else{
			privacyInfo.initDataFromDB();
			initCheckStatus();
		}
	}
	
	
	private void privacyChange(){
		AppLogger.i("dcc", "privacyChange teacher");
		UserPrivacyProtocol protocol = new UserPrivacyProtocol();
		protocol.command = CMD.USER_REQ_PRIVACY;
		// Search and look come from PrivacyInfo, not the UI, and only an exact 1 becomes true. For
		// example, stored search=1 and look=0 with the box checked sends search true, add true and
		// look false.
		protocol.bSearchPhoneCheck = privacyInfo.getSearchMeFlag()==1 ? true : false;
		protocol.bAddFriendCheck = verify_info_chkbox.isChecked();
		protocol.bTeacherPhoneShow = privacyInfo.getLookMeFlag()==1 ? true : false;
		byte[] data = protocol.clientPack();
		// A null pack sends nothing and leaves the screen open.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}
	
	//获取个人信息
	private void getPersonalInfo() {
		AppLogger.i("dcc", "getPersonalInfo()");
		UserInfoGetProtocol protocol = new UserInfoGetProtocol();
		// Precondition: UserManager already holds the current user's info.
		protocol.userID = UserManager.getInstance().getUserInfo().getUserId();
		protocol.command = CMD.USER_REQ_INFO_GET;
		byte data[] = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	@Override
	public void handleMessage(Bundle body) {
		AppLogger.i("dcc", "SettingPrivacyTeacherScreen handleMessage");
		AbstractProtocol pack = (AbstractProtocol)body.get("pack");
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
			
			// Returns on failure as well, so a rejected change is not saved locally.
			engine.backToLastState();   //返回上级界面
		}else if(pack instanceof UserInfoGetProtocol){
			UserInfoGetProtocol pro = (UserInfoGetProtocol)pack;
			AppLogger.i("dcc", "UserInfoGetProtocol pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			if(pro.errorCode == 0){
				// Stores all three flags even though only add-me has a checkbox here. This keeps
				// the values the phone-number screen reads current.
				privacyInfo.setAddMeFlag(pro.bAddFriendCheck ? 1 : 0);
				privacyInfo.setLookMeFlag(pro.bTeacherPhoneShow ? 1 : 0);
				privacyInfo.setSearchMeFlag(pro.bSearchPhoneCheck ? 1 : 0);
				
				//保存信息
				privacyInfo.saveData();
				initCheckStatus();
			}else{
				// On a server error, falls back to the last flags saved in the database.
				privacyInfo.initDataFromDB();
				initCheckStatus();
			}
		}
	}
	
	/**
	 * Any nonzero add-me flag checks the box; only 0 leaves it unchecked.
	 */
	private void initCheckStatus(){
		//允许好友验证消息的开启状态
		if(privacyInfo.getAddMeFlag()==0){
			verify_info_chkbox.setChecked(false);
		}else{
			verify_info_chkbox.setChecked(true);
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
		// Tapping the verification row flips the checkbox; nothing is sent until confirm is
		// pressed.
		if(v == verify_info_rl){
			if(verify_info_chkbox.isChecked()){
				verify_info_chkbox.setChecked(false);
			}else{
				verify_info_chkbox.setChecked(true);
			}
		}else if(v == phone_number_setting_rl){
			// Switches the engine to the phone-number screen. This tap sends and saves nothing
			// from this screen.
			engine.setState(MS_STATE_SETTING_PRIVACY_TEACHER_PHONE_SET);
		}
	}

}
