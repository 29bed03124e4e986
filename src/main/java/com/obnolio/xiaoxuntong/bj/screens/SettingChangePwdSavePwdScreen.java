/*
 * Takes a new password twice and submits it, then sends the user to the login state once the
 * server accepts it. A confirm click validates both fields and the network, then sends a request
 * chosen by engine.isNotLoginForgotPwdFlag. When the flag is false it sends a UserAccountProtocol
 * with operaType 7. When it is true it sends a UserPwdBackProtocol with operaType 3, carrying the
 * phone number saved in UserAccountInfo by the verification-code screen. handleMessage matches the
 * reply by class and operaType. On success, the logged-in path saves the user record and the
 * recovery path clears the user manager, and both then switch to MS_STATE_LOGIN. Any other reply
 * toasts its errorInfo.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserAccountProtocol;
import com.obnolio.microschool.protocol.UserPwdBackProtocol;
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

/**
 * 修改密码-保存新密码页
 */
public class SettingChangePwdSavePwdScreen extends ScreenBase implements View.OnClickListener {

    private EditText new_password_et = null; // 新密码设置输入框
    private EditText confirm_password_et = null; // 确认新密码输入框
    private Button confirm_btn = null; // 确定按钮

    private UserInfo userInfo = null;
    private String param = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_change_phone_save_pwd, container, false);

        // 获取当前用户
        userInfo = UserManager.getInstance().getUserInfo();

        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.text_forgot_pwd);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                doBack();
            }
        });

        new_password_et = (EditText) v.findViewById(R.id.new_password_et);
        confirm_password_et = (EditText) v.findViewById(R.id.confirm_password_et);
        confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
        confirm_btn.setOnClickListener(this);

        return v;
    }

    @Override
    public void refresh(boolean init) {

    }

    @Override
    public void handleMessage(Bundle data) {
        AppLogger.i("dcc","SettingChangePwdSavePwdScreen handleMessage");
        AbstractProtocol pack = (AbstractProtocol) data.get("pack");

        if (pack instanceof UserAccountProtocol) { // 登录后，修改密码
            UserAccountProtocol pro = (UserAccountProtocol) pack;
            AppLogger.i("dcc", "pro.errorCode="+pro.errorCode+", pro.errorInfo="+pro.errorInfo);

            // 7 is the operaType changeNewPwd sends. The success branch persists the user record
            // locally before leaving for login.
            if(pro.operaType == 7) {
                if (pro.errorCode == 0) {
                    // 修改密码成功
                    // 将新密码记录到本地数据库中
                    UserInfo userInfo = UserManager.getInstance().getUserInfo();
                    // The password written here comes from UserAccountInfo, not from this screen's
                    // fields. The record gets needLogin 1 and is saved through MSsqlite before
                    // prepareReLogin runs.
                    userInfo.setPassword(UserAccountInfo.getInstance().getNewPassword());
                    userInfo.setNeedLogin(1);
                    userInfo.saveUserInfo(MSsqlite.getDb(), false);

                    Toast.makeText(engine.getCurActivity(),"密码修改成功",Toast.LENGTH_SHORT).show();
                    prepareReLogin();
                    // isBack is cleared so the login state is entered as a forward move. doBack
                    // sets the same flag to true.
                    engine.isBack = false;
                    engine.setState(MS_STATE_LOGIN, false);
                } else {
                    // 修改密码失败
                    Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
            }

        } else if (pack instanceof UserPwdBackProtocol) { // 未登录，找回密码
            UserPwdBackProtocol pro = (UserPwdBackProtocol) pack;
            AppLogger.i("dcc", "pro.errorCode="+pro.errorCode+", pro.errorInfo="+pro.errorInfo);

            // 3 is the operaType loginChangeNewPwd sends.
            if(pro.operaType == 3) {
                if (pro.errorCode == 0) {
                    // 找回密码成功
                    Toast.makeText(engine.getCurActivity(),"密码修改成功",Toast.LENGTH_SHORT).show();

                    // Unlike the logged-in branch, nothing is saved locally here. The current user
                    // is cleared and UserManager reset before switching to login.
                    UserManager.getInstance().clearUserInfo();
                    UserManager.getInstance().resetUserManager();

                    engine.isBack = false;
                    engine.setState(MS_STATE_LOGIN, false);
                } else {
                    // 找回密码失败
                    Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
        // 点击确认，点击前判断是否有网络，是否输入项是否有误
        if (v == confirm_btn) {
            // Thanks to the short-circuit, the network is checked only after all the input checks
            // pass.
            if (checkInputValid() && checkNetConnected()) {
                if (engine.isNotLoginForgotPwdFlag == false) { // 已登录，修改密码
                    changeNewPwd();
                } else { // 未登录，忘记密码
                    loginChangeNewPwd();
                }
            }
        }
    }

    /**
     * 检查输入是否合理
     */
    private boolean checkInputValid() {
        // The checks run in a fixed order and stop at the first failure, so only one toast
        // appears: empty new password, empty confirmation, mismatch, then strength. For example,
        // "abc123" and "abc124" stop at the mismatch step and never reach checkPwdStrong.
        boolean ret = true;

        // 检查新密码
        String newPwdString = new_password_et.getText().toString();
        if (newPwdString == null || "".equals(newPwdString)) {
            ret = false;
            Toast.makeText(engine.getCurActivity(),getString(R.string.check_new_pwd_error),Toast.LENGTH_SHORT).show();
            return ret;
        }

        // 检查确认新密码
        String confirmPwdString = confirm_password_et.getText().toString();
        if (confirmPwdString == null || "".equals(confirmPwdString)) {
            ret = false;
            Toast.makeText(engine.getCurActivity(),getString(R.string.check_confirm_new_pwd_error),Toast.LENGTH_SHORT).show();
            return ret;
        }

        // 检查新密码输入和确认密码是否一致
        if (!newPwdString.equals(confirmPwdString)) {
            ret = false;
            Toast.makeText(engine.getCurActivity(),getString(R.string.check_new_pwd_and_confirm_error),Toast.LENGTH_SHORT).show();
            return ret;
        } else if (!checkPwdStrong(confirmPwdString)) { // 检验密码是否合法
            ret = false;
            Toast.makeText(engine.getCurActivity(),getString(R.string.check_pwd_strong_tip),Toast.LENGTH_SHORT).show();
            return ret;
        }

        return ret;
    }

    public Dialog showDialog() {
        Dialog dialog = new AlertDialog.Builder(engine.getCurActivity())
                .setTitle(getString(R.string.tip))
                .setMessage(getString(R.string.tip_change_phone_pwd_success)).setNegativeButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        UserInfo userInfo = UserManager.getInstance().getUserInfo();
                        userInfo.setPassword(UserAccountInfo.getInstance().getNewPassword());
                        userInfo.saveUserInfo(MSsqlite.getDb(), false);
                        engine.setState(MS_STATE_MYSELF);
                    }
                }).show();

        return dialog;
    }

    /**
     * 已登录时提交新密码
     */
    private void changeNewPwd() {
        AppLogger.i("dcc","changeNewPwd");
        UserAccountProtocol protocol = new UserAccountProtocol();
        protocol.command = CMD.USER_REQ_MYACCOUNT;
        protocol.operaType = 7;
        // Both entries are sent even though checkInputValid has already required them to match.
        protocol.newPwd = new_password_et.getText().toString();
        protocol.newConfirmPwd = confirm_password_et.getText().toString();
        byte[] data = protocol.clientPack();
        if (data != null) {
            engine.sendPack(new MSPackage(1, 0, data));
        }
    }

    /**
     * 未登录找回密码时提交手机号与新密码
     */
    private void loginChangeNewPwd() {
        AppLogger.i("dcc","login forgot pwd, loginChangeNewPwd");
        UserPwdBackProtocol protocol = new UserPwdBackProtocol();
        protocol.command = CMD.USER_REQ_PWD_BACK;
        protocol.operaType = 3;
        protocol.newPwd = new_password_et.getText().toString();
        protocol.newPwdConfirm = confirm_password_et.getText().toString();
        // The phone number is the one the verification-code screen stored when its code request
        // succeeded, not anything typed on this screen.
        protocol.phoneNum = UserAccountInfo.getInstance().getNewPhoneNumber();
        byte[] data = protocol.clientPack();
        if (data != null) {
            engine.sendPack(new MSPackage(1, 0, data));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fields are kept only when engine.isBack is true, which the doBack methods set before
        // backToLastState. Any other arrival empties both fields.
        if(!engine.isBack){
            new_password_et.setText("");
            confirm_password_et.setText("");
        }
    }

    /**
     * 返回上一界面
     */
    public void doBack(){
        // isBack must be set before backToLastState, so the screen being returned to sees it
        // during its resume.
        engine.isBack = true;
        engine.backToLastState();
    }

    @Override
    public void onBack() {
        doBack();
    }

    /**
     * 检查新密码是否合法：须同时包含字母和数字，长度6-20位
     */
    private boolean checkPwdStrong(String pwdStr) {
        boolean ret = false;
        // The lookaheads require at least one ASCII digit and one ASCII letter anywhere in the
        // string. .{6,20} bounds the total length.
        String regex = "((?=.*[0-9])(?=.*[a-zA-Z]).{6,20})";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(pwdStr);
        // matches() requires the whole string to fit the pattern. "abc123" (6 chars, with letter
        // and digit) passes. "abcdef" fails the digit lookahead, "a1" is too short, and a
        // 21-character mix exceeds 20.
        if (m.matches()) {
            ret = true;
        }

        return ret;
    }

}
