/*
 * General settings screen with three actions: toggling speakerphone mode on the current user's
 * UserInfo, opening the font-size screen, and a confirmed "clear cache and log out". onResume
 * refreshes the font-size label and the speaker checkbox from their stored values each time the
 * screen returns. The reset path wipes the user's rows from the SQLCipher database and clears the
 * in-memory managers and settings singletons. It then marks the user as needing login, clears two
 * per-user preference flags and switches the engine to the login state.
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
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.forum.ForumListManager;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.SyncSessionManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.setting.PrivacyInfo;
import com.obnolio.xiaoxuntong.bj.setting.RechargeManager;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 通用设置画面
 */

public class SettingGeneralScreen extends ScreenBase implements View.OnClickListener {
    private RelativeLayout speaker_phone_mode_rl = null;
    private RelativeLayout font_size_setting_rl = null;
    private GeneralInfo generalInfo = null;
    private TextView font_size_name_tv = null;
    private CheckBox speaker_phone_mode_chkbox = null;
    // 清缓存并退出
    private RelativeLayout clear_cache_logout_rl = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_general, container, false);
        generalInfo = GeneralInfo.getInstance();

        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.common);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        engine.backToLastState();
                    }
                });

        speaker_phone_mode_rl = (RelativeLayout) v
                .findViewById(R.id.speaker_phone_mode_rl);
        speaker_phone_mode_rl.setOnClickListener(this);

        font_size_setting_rl = (RelativeLayout) v
                .findViewById(R.id.font_size_setting_rl);
        font_size_setting_rl.setOnClickListener(this);
        font_size_name_tv = (TextView) v.findViewById(R.id.font_size_name_tv);

        speaker_phone_mode_chkbox = (CheckBox) v
                .findViewById(R.id.speaker_phone_mode_chkbox);
        clear_cache_logout_rl = (RelativeLayout) v.findViewById(R.id.clear_cache_logout_rl);
        clear_cache_logout_rl.setOnClickListener(this);

        return v;
    }

    @Override
    public void handleMessage(Bundle args) {
    }

    /**
     * 刷新字体大小和扬声器模式的显示
     */
    @Override
    public void onResume() {
        super.onResume();
        // Applies the stored font size to the label before its text is set from the stored font
        // name.
        generalInfo.setFontSize(engine.getCurActivity(), font_size_name_tv);
        font_size_name_tv.setText(generalInfo.getFontName());

        // The checkbox is shown checked when the speaker is off: isSpeakPhoneMode returning true
        // leaves it unchecked.
        if (isSpeakPhoneMode()) {
            speaker_phone_mode_chkbox.setChecked(false);
        } else {
            speaker_phone_mode_chkbox.setChecked(true);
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
        if (v == speaker_phone_mode_rl) {
            // Flips the checkbox and the stored setting together and keeps the same inverted link
            // as onResume, so unchecking turns the speaker on.
            if (speaker_phone_mode_chkbox.isChecked()) {
                speaker_phone_mode_chkbox.setChecked(false);
                setUserSpeakerMode(true);
            } else {
                speaker_phone_mode_chkbox.setChecked(true);
                setUserSpeakerMode(false);
            }
        } else if (v == font_size_setting_rl) {
            // Font size is edited on its own screen; onResume picks up the new value when the
            // engine returns here.
            engine.setState(MS_STATE_SETTING_GENERAL_FONT_SIZE);
        } else if (v == clear_cache_logout_rl)
        {
            showResetDialog();
        }
    }

    /**
     * 设置是否使用扬声器
     *
     * @param open 是否开启扬声器
     */
    public void setUserSpeakerMode(boolean open) {
        // Writes only the UserInfo flag; nothing in this method saves it to the database.
        if (open) {
            UserManager.getInstance().getUserInfo().setSpeakerOn(true);
        } else {
            UserManager.getInstance().getUserInfo().setSpeakerOn(false);
        }
    }

    /**
     * 当前的音频输出模式
     *
     * @return true 扬声器模式 or false 耳机模式
     */
    public boolean isSpeakPhoneMode() {
        return UserManager.getInstance().getUserInfo().isSpeakerphoneOn();
    }

    private void showResetDialog() {
        // The button roles are swapped: the positive button carries the cancel label and only
        // dismisses, while the negative button, labelled confirm, runs resetClient.
        new AlertDialog.Builder(engine.getCurActivity()).setTitle(
                getString(R.string.important_tip)).setMessage(R.string.clear_cache_logout_dialog_content).
                setPositiveButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).setNegativeButton(getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetClient();
                        dialog.dismiss();
                    }
                }).show();
    }

    private void resetClient() {
        // Database rows are cleared first and in-memory caches after them, so no manager keeps
        // serving data that the tables no longer hold.
        SQLiteDatabase mdb = MSsqlite.getDb();
        MSContact.clearContactData(mdb);
        MessageManager.clearAllMessageByUid(mdb);
        FavoriteManager.clearFavoriteMessageByUid(mdb);
        ForumListManager.clearForumListByUid(mdb);
        SyncSessionManager.getInstance().resetSyncSession();
        clearCacheData();
        UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
        // The need-login flag is set to 1 and written to the database, so it is stored rather than
        // only held in memory before the state changes.
        mUserInfo.setNeedLogin(1);
        mUserInfo.saveUserInfo(MSsqlite.getDb(), false);
        prepareReLogin();
        // Runs after clearCacheData but still reads the user id from UserInfo to build its keys.
        clearPreference();
        engine.setState(MS_STATE_LOGIN, false);

    }

    private void clearCacheData() {
        MessageManager.getManager().resetMessageManager();
        FavoriteManager.getManager().resetFavoriteManager();
        MSContact.getContact().resetMSContact();
        ForumListManager.getInstance().getForumList().clear();
        GeneralInfo.getInstance().resetData();
        PrivacyInfo.getInstance().resetData();
        RechargeManager.getInstance().resetData();

    }

    /**
     * Keys are the user id followed by a fixed suffix: for id "1001" they are
     * "1001show_kick_dialog" and "1001_kick_out", and both are reset to false.
     */
    private void clearPreference() {
        SharedPreferences preferences = engine
                .getCurActivity().getSharedPreferences("login_Preferences",
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(UserManager.getInstance().getUserInfo().getUserId() + "show_kick_dialog", false);
        ed.putBoolean(UserManager.getInstance().getUserInfo().getUserId() + "_kick_out", false);
        // commit writes synchronously, so the flags are stored before the login state is entered.
        ed.commit();
    }
}
