/*
 * Lets a parent edit two stored privacy flags, search-me and add-me, and send them to the server.
 * On creation it fills the checkboxes in one of two ways. With a network open, it fills them from
 * a server user-info reply. Without one, it loads them from the local database, both through the
 * shared PrivacyInfo instance. Tapping a row only flips its checkbox. The confirm button sends
 * both values, and handleMessage saves them locally only after the server answers with error code
 * 0, then leaves the screen.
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

//隐私-家长   电话号码设置  
public class SettingPrivacyParentScreen extends ScreenBase implements View.OnClickListener{
	private RelativeLayout search_by_phone_rl = null;
	private RelativeLayout look_my_phone_setting_rl = null;
	private CheckBox search_by_phone_chkbox = null;
	private CheckBox look_my_phone_chkbox = null;
	private TextView look_my_phone_tv = null;  //添加到通讯录设置或者加我时验证消息设置
	
	/**
	 * Shared singleton holding the search, add and look flags as ints. This screen reads and
	 * writes only the search and add flags, but it saves all three after a fetch.
	 */
	private PrivacyInfo privacyInfo = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Same layout as the teacher phone-number screen. Here the second row is relabelled and
		// bound to the add-me flag instead of the look-me flag.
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
				// The request goes out only when checkNetConnected() reports a connection.
				// Otherwise nothing is sent and nothing local changes.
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
		
		look_my_phone_tv = (TextView)v.findViewById(R.id.look_my_phone_tv);
		// Relabels the second row. Its checkbox is read and written as the add-me flag in
		// saveData, privacyChange and initCheckStatus.
		look_my_phone_tv.setText(R.string.text_add_friend_verify_info);
		
		// Must run after the checkbox fields are bound, because the offline branch sets their
		// checked state at once.
		initPage();
		
		return v;
	}
	
	/**
	 * Online, the checkboxes are filled later, when the UserInfoGetProtocol reply reaches
	 * handleMessage. Offline, the flags are loaded from the database and applied immediately.
	 */
	private void initPage(){
		if(Util.isOpenNetwork(engine.getCurActivity())){
			getPersonalInfo();
		}else{
			privacyInfo.initDataFromDB();
			initCheckStatus();
		}
	}
	
	
	//获取个人信息
	private void getPersonalInfo() {
		AppLogger.i("dcc", "getPersonalInfo()");
		UserInfoGetProtocol protocol = new UserInfoGetProtocol();
		// Precondition: UserManager already holds the current user's info, since its id is read
		// directly.
		protocol.userID = UserManager.getInstance().getUserInfo().getUserId();
		protocol.command = CMD.USER_REQ_INFO_GET;
		byte data[] = protocol.clientPack();
		// If packing yields null, nothing is sent, so no reply arrives and the checkboxes keep
		// whatever state the layout gave them.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}
	
	/**
	 * Writes each checkbox's current state as 1 or 0. It is called only from a successful privacy
	 * reply, so local flags change only once the server accepts a change.
	 */
	private void saveData(){
		//保存各勾选状态
		if (search_by_phone_chkbox.isChecked()) {
			privacyInfo.setSearchMeFlag(1);
		} else {
			privacyInfo.setSearchMeFlag(0);
		}
		
		if (look_my_phone_chkbox.isChecked()) {
			privacyInfo.setAddMeFlag(1);
		} else {
			privacyInfo.setAddMeFlag(0);
		}
		
		privacyInfo.saveData();
	}
	
	/**
	 * Sends the two checkbox states directly as booleans. The second checkbox supplies
	 * bAddFriendCheck.
	 */
	private void privacyChange(){
		AppLogger.i("dcc", "privacyChange parent");
		UserPrivacyProtocol protocol = new UserPrivacyProtocol();
		protocol.command = CMD.USER_REQ_PRIVACY;
		protocol.bSearchPhoneCheck = search_by_phone_chkbox.isChecked();
		protocol.bAddFriendCheck = look_my_phone_chkbox.isChecked();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0, data));
		}
	}

	@Override
	public void handleMessage(Bundle body) {
		AppLogger.i("dcc", "SettingPrivacyParentScreen handleMessage");
		// Replies of any other protocol type match neither branch and are ignored.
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
			
			// Leaves the screen on failure as well as success. A rejected change is therefore
			// never written to PrivacyInfo.
			engine.backToLastState();   //返回上级界面
		}else if(pack instanceof UserInfoGetProtocol){
			UserInfoGetProtocol pro = (UserInfoGetProtocol)pack;
			AppLogger.i("dcc", "UserInfoGetProtocol pro.errorCode=" + pro.errorCode + ", pro.errorInfo=" + pro.errorInfo);
			if(pro.errorCode == 0){
				// Stores all three server flags, including the look-me flag this screen does not
				// show. For example, bSearchPhoneCheck=true and bAddFriendCheck=false give search
				// 1 and add 0, so the first box ends up checked and the second unchecked.
				privacyInfo.setAddMeFlag(pro.bAddFriendCheck ? 1 : 0);
				privacyInfo.setLookMeFlag(pro.bTeacherPhoneShow ? 1 : 0);
				privacyInfo.setSearchMeFlag(pro.bSearchPhoneCheck ? 1 : 0);
				
				AppLogger.i("dcc", "protocol.bAddFriendCheck="+pro.bAddFriendCheck);
				AppLogger.i("dcc", "protocol.bTeacherPhoneShow="+pro.bTeacherPhoneShow);
				AppLogger.i("dcc", "protocol.bSearchPhoneCheck="+pro.bSearchPhoneCheck);
				
				//保存信息
				privacyInfo.saveData();
				initCheckStatus();
			}else{
				// On a server error, the last locally saved flags are shown instead.
				privacyInfo.initDataFromDB();
				initCheckStatus();
			}
		}
	}
	
	/**
	 * Any nonzero flag counts as checked; only 0 unchecks.
	 */
	private void initCheckStatus(){
		//各开关状态
		if(privacyInfo.getSearchMeFlag()==0){
			search_by_phone_chkbox.setChecked(false);
		}else{
			search_by_phone_chkbox.setChecked(true);
		}
		
		if (privacyInfo.getAddMeFlag() == 0) {
			look_my_phone_chkbox.setChecked(false);
		} else {
			look_my_phone_chkbox.setChecked(true);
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
		// Tapping a row flips its checkbox. Rows are matched by identity against the views bound
		// in onCreateView.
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
