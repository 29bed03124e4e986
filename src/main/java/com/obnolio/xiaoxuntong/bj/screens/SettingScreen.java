/*
 * Builds the settings page, choosing the teacher or parent layout from the engine's version flag
 * and recording that choice in isTeacherFlg, which the row click listener later reads to pick the
 * privacy state. Row clicks go through SettingClickListener, which maps each row's view id to an
 * engine state, while the top bar's left button returns to the previous state. The exit button
 * asks for confirmation, then marks the stored user as needing login, clears two per-user login
 * preferences and switches to the login state.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SettingScreen extends ScreenBase {
    public static final String TAG = SettingScreen.class.getCanonicalName();
    
    private Button exitBtn;
    Context context;
    /**
     * Set in onCreateView before any listener is attached, so SettingClickListener sees the value
     * that matches the layout that was inflated.
     */
    public boolean isTeacherFlg = false;

    @Override
    public void handleMessage(Bundle bundle) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v;        
        if (engine.isTeacherVersion()) {
        	isTeacherFlg = true;
        	v = inflater.inflate(R.layout.setting, container, false);        	
        } else {
        	isTeacherFlg = false;
        	v = inflater.inflate(R.layout.setting_parent, container, false);
        }
        
        context = v.getContext();
        
        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.setting);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setVisibility(View.VISIBLE);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                engine.backToLastState();
            }
        });

        RelativeLayout myAccount = (RelativeLayout) v.findViewById(R.id.setting_my_account_btn);
        myAccount.setOnClickListener(null);
        
        RelativeLayout btn_notify = (RelativeLayout) v.findViewById(R.id.setting_new_msg_notify_btn);
        btn_notify.setOnClickListener(new SettingClickListener());
        
        RelativeLayout btn_common = (RelativeLayout) v.findViewById(R.id.setting_general_btn);
        btn_common.setOnClickListener(new SettingClickListener());
        
        RelativeLayout btn_privacy = (RelativeLayout) v.findViewById(R.id.setting_privacy_btn);
        btn_privacy.setOnClickListener(new SettingClickListener());
        
        RelativeLayout btn_feedback = (RelativeLayout) v.findViewById(R.id.setting_feedback_btn);
        btn_feedback.setOnClickListener(new SettingClickListener());
                
        RelativeLayout btn_about = (RelativeLayout) v.findViewById(R.id.setting_about_btn);
        btn_about.setOnClickListener(new SettingClickListener());
        
        // Reads the current user's phone number once, when the view is created, so a later change
        // is only shown after the view is rebuilt.
        String phone = UserManager.getInstance().getUserInfo().getPhoneNumber();
        TextView textPhone = (TextView)v.findViewById(R.id.setting_my_phone_number);
        textPhone.setText(phone);
        
        exitBtn = (Button)v.findViewById(R.id.setting_exit_btn);
        exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built from the clicked button's context; choosing no just closes
				// it, since its listener is null.
				new AlertDialog.Builder(v.getContext()).setTitle(R.string.setting_logout)
		        .setMessage(R.string.setting_logout_confirm)
		        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		            	// The need-login flag is set to 1 and the user record is written to the
		            	// database before the switch to the login state, so the stored record
		            	// already requires login when MS_STATE_LOGIN is entered.
		            	UserInfo userInfo = UserManager.getInstance().getUserInfo();
	        			userInfo.setNeedLogin(1);
	        			userInfo.saveUserInfo(MSsqlite.getDb(), false);
		            	prepareReLogin();
		            	clearPreference();
		            	engine.setState(MS_STATE_LOGIN, false);
		            }  

		        }).setNegativeButton(R.string.no, null).show();
			}        	
        });
           
        return v;
    }
    
    /**
     * Maps the id of the clicked row to a target engine state, and ids that are not listed do
     * nothing. The privacy row branches on isTeacherFlg, so teachers and parents reach different
     * privacy screens.
     */
    class SettingClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.setting_my_account_btn){
				AppLogger.i("lxc", "setting_my_account_btn");
				engine.setState(MS_STATE_SETTING_MY_ACCOUNT);
			} else if (v.getId() == R.id.setting_new_msg_notify_btn){
				AppLogger.i("lxc", "setting_new_msg_notify_btn");
				engine.setState(MS_STATE_SETTING_GENERAL_MSG_REMIND);
			} else if (v.getId() == R.id.setting_general_btn){
				AppLogger.i("lxc", "setting_general_btn");
				engine.setState(MS_STATE_SETTING_GENERAL);
			} else if (v.getId() == R.id.setting_privacy_btn){
				AppLogger.i("lxc", "setting_privacy_btn");
				if (isTeacherFlg) {
					engine.setState(MS_STATE_SETTING_PRIVACY_TEACHER);
				} else {
					engine.setState(MS_STATE_SETTING_PRIVACY_PARENT);
				}
			} else if (v.getId() == R.id.setting_feedback_btn){
				AppLogger.i("lxc", "setting_feedback_btn");
				engine.setState(MS_STATE_SETTING_FEEDBACK);
			} else if (v.getId() == R.id.setting_about_btn){
				AppLogger.i("lxc", "setting_about_btn");
				engine.setState(MS_STATE_ABOUT);
			}
		}
    }
    
    /**
     * Resets the two per-user kick flags in the private login_Preferences file. Each key is the
     * user id followed by a suffix, so for user id 42 the keys are 42show_kick_dialog and
     * 42_kick_out. commit writes them synchronously, before the exit handler switches state.
     */
    private void clearPreference() {
    	SharedPreferences prefs = engine.getCurActivity().getSharedPreferences("login_Preferences",Context.MODE_PRIVATE);
    	SharedPreferences.Editor ed = prefs.edit();
    	ed.putBoolean(""+UserManager.getInstance().getUserInfo().getUserId() + "show_kick_dialog", false);
		ed.putBoolean(""+UserManager.getInstance().getUserInfo().getUserId() + "_kick_out", false);
		ed.commit();
    }


	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
