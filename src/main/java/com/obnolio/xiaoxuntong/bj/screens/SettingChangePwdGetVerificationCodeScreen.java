/*
 * Collects a phone number and asks the server to send a verification code to it. When the server
 * reports success, it moves on to the code-checking state. A confirm click validates the number
 * and the network, then chooses a request by engine.isNotLoginForgotPwdFlag: a UserAccountProtocol
 * with operaType 5 when the flag is false, or a UserPwdBackProtocol with operaType 1 when it is
 * true. The reply arrives later in handleMessage, which matches it by protocol class and
 * operaType. On success it stores the typed number in UserAccountInfo for the following screens
 * and messages vericodeTimeHandler. Any other reply of either class shows its errorInfo as a
 * toast.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserAccountProtocol;
import com.obnolio.microschool.protocol.UserPwdBackProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.UserAccountInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

/**
 * 修改密码-获取验证码页
 */
public class SettingChangePwdGetVerificationCodeScreen extends ScreenBase implements View.OnClickListener {

    /**
     * The field is read twice: once when the request is built and again when the reply arrives.
     * The number saved on success is whatever the field holds at reply time.
     */
    private EditText phone_number_et = null; // 手机号输入框
    private Button confirm_btn = null; // 下一步按钮

    private String argumentPhone = null;
    private TextView input_tip_tv = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_get_verification_code, container, false);

        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.text_forgot_pwd);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                doBack();
            }
        });

        phone_number_et = (EditText) v.findViewById(R.id.phone_number_et);
        // A non-empty number already held by engine wins. A null or empty one falls back to the
        // logged-in user's stored phone number.
        if (engine.phoneNumber != null && !"".equals(engine.phoneNumber)) {
            phone_number_et.setText(engine.phoneNumber);
        } else {
            phone_number_et.setText(UserManager.getInstance().getUserInfo().getPhoneNumber());
        }

        input_tip_tv = (TextView) v.findViewById(R.id.input_tip_tv);
        input_tip_tv.setText(R.string.tip_find_pwd_get_verify_code);

        confirm_btn = (Button) v.findViewById(R.id.confirm_btn);
        confirm_btn.setOnClickListener(this);

        return v;
    }

    @Override
    public void refresh(boolean init) {

    }

    @Override
    public void handleMessage(Bundle data) {
        AppLogger.i("dcc", "SettingChangePwdGetVerificationCodeScreen handleMessage");
        // The reply object travels under the key "pack". A null value matches neither instanceof
        // branch below, so it is silently ignored.
        AbstractProtocol pack = (AbstractProtocol) data.get("pack");

        if (pack instanceof UserAccountProtocol) {  // 用于登录后进入
            UserAccountProtocol pro = (UserAccountProtocol) pack;
            AppLogger.i("dcc", "pro.errorCode="+pro.errorCode+", pro.errorInfo="+pro.errorInfo);

            // Only operaType 5, the type getVerifyCode sends, is treated as the answer to a code
            // request. Any other account reply just surfaces its errorInfo.
            if(pro.operaType == 5) {
                if (pro.errorCode == 0) { // 发送手机验证码成功
                    String newPhone = phone_number_et.getText().toString();
                    // The save-password screen reads this back in loginChangeNewPwd as the phone
                    // number for the password reset.
                    UserAccountInfo.getInstance().setNewPhoneNumber(newPhone);
                    // Posts message 0 to the inherited vericodeTimeHandler, then switches to the
                    // code-check state. The recovery branch below does the same two steps in the
                    // opposite order.
                    vericodeTimeHandler.sendEmptyMessage(0);
                    engine.setState(MS_STATE_SETTING_CHANGE_PASSWORD_CHECK_VERIFICATION_CODE);
                } else { // 发送手机验证码失败
                    Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(engine.getCurActivity(), pro.errorInfo, Toast.LENGTH_SHORT).show();
            }

        } else if (pack instanceof UserPwdBackProtocol) { // 用于未登录进入修改密码
            UserPwdBackProtocol pro = (UserPwdBackProtocol) pack;
            AppLogger.i("dcc", "pro.errorCode="+pro.errorCode+", pro.errorInfo="+pro.errorInfo);

            // operaType 1 is the request built by loginGetVerifyCode.
            if(pro.operaType == 1) {
                if (pro.errorCode == 0) { // 发送手机验证码成功
                    String newPhone = phone_number_et.getText().toString();
                    UserAccountInfo.getInstance().setNewPhoneNumber(newPhone);
                    engine.setState(MS_STATE_SETTING_CHANGE_PASSWORD_CHECK_VERIFICATION_CODE);
                    vericodeTimeHandler.sendEmptyMessage(0);
                } else { // 发送手机验证码失败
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
        // 下一步按钮
        if (v == confirm_btn) {
            // The && short-circuits, so checkNetConnected runs only after the number has passed
            // validation.
            if (checkInputValid() && checkNetConnected()) {
                // 用于登录后进入界面，且获取验证码
                if (engine.isNotLoginForgotPwdFlag == false) {
                    getVerifyCode();
                } else { // 用于未登录进入发送验证码操作
                   loginGetVerifyCode();
                }
            }
        }
    }

    /**
     * 向服务器请求获取验证码
     */
    private void getVerifyCode() {
        AppLogger.i("dcc","change pwd, getVerifyCode");

        // 向服务器发送请求，获取验证码
        UserAccountProtocol protocol = new UserAccountProtocol();
        protocol.command = CMD.USER_REQ_MYACCOUNT;
        protocol.operaType = 5;
        protocol.newPhone = phone_number_et.getText().toString();
        // If clientPack yields null, nothing is sent, no reply reaches handleMessage, and the user
        // sees no message.
        byte[] data = protocol.clientPack();
        if (data != null) {
            engine.sendPack(new MSPackage(1, 0, data));
        }
    }

    /**
     *  用于未登录时进行密码找回
     */
    private void loginGetVerifyCode() {
        AppLogger.i("dcc","login forgot pwd, getVerifyCode");

        UserPwdBackProtocol protocol = new UserPwdBackProtocol();
        protocol.command = CMD.USER_REQ_PWD_BACK;
        protocol.operaType = 1;
        // In this request the number goes in phoneNum rather than newPhone, because that is the
        // field UserPwdBackProtocol carries.
        protocol.phoneNum = phone_number_et.getText().toString();
        byte[] data = protocol.clientPack();
        if (data != null) {
            engine.sendPack(new MSPackage(1, 0, data));
        }
    }

    /**
     * 检查输入是否合理
     */
    private boolean checkInputValid() {
        boolean ret = true;

        // 检查手机号输入有效性
        String str = phone_number_et.getText().toString();
        // An empty field gets its own toast. Only non-empty text reaches the inherited
        // checkPhoneNumberValid, which shows a different toast on failure.
        if (str == null || "".equals(str)) {
            Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_check_phone_number_not_empty), Toast.LENGTH_SHORT).show();
            ret = false;
        } else if (!checkPhoneNumberValid(str)) {
            Toast.makeText(engine.getCurActivity(), getString(R.string.tip_input_phone_number), Toast.LENGTH_SHORT).show();
            ret = false;
        }

        return ret;
    }

    public String getArgumentPhone() {
        return argumentPhone;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The prefill from onCreateView is repeated on every resume. Text typed before leaving the
        // screen is replaced by engine.phoneNumber or the stored user number.
        if (engine.phoneNumber != null && !"".equals(engine.phoneNumber)) {
            phone_number_et.setText(engine.phoneNumber);
        } else {
            phone_number_et.setText(UserManager.getInstance().getUserInfo().getPhoneNumber());
        }

        // Both inherited helpers run against confirm_btn on each resume, after the number has been
        // refilled.
        setVerifyCodeBtn(confirm_btn);
        refreshConfirmBtn();
    }

    /**
     * 返回上一界面
     */
    public void doBack(){
        // Other screens read isBack to tell a return from a forward move.
        // SettingChangePwdSavePwdScreen.onResume keeps its typed passwords only when the flag is
        // true.
        engine.isBack = true;
        engine.backToLastState();
    }

    @Override
    public void onBack() {
        doBack();
    }
}
