/*
 * Edits the logged-in user's display name. If the network check passes, the confirm button sends a
 * user-info update of type 2 with the trimmed name, or shows a toast when the field is blank or
 * whitespace only. The name sent is kept in mName. When a reply reaches refresh(boolean, Object)
 * with a zero error code, that name is set on the user info, saved to the database, and the screen
 * returns to the previous state. handleMessage is empty, so within this class replies are handled
 * only by that refresh overload.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserInfoUpdateNewProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class ChangeNameScreen extends ScreenBase {
    public static final String TAG = ChangeNameScreen.class.getCanonicalName();
    EditText name;
    /**
     * Holds the name most recently sent, so the reply stores exactly what the server was asked to
     * set even if the field changed meanwhile.
     */
    private String mName = "";
    TopBar topbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.change_name, container, false);
        topbar = (TopBar)v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.change_name);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                engine.backToLastState();
            }
        });
        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // When checkNetConnected returns false, the click does nothing further here.
                if (checkNetConnected()) {
                    if (!checkInputNotEmpty(name)) {
                        Toast.makeText(engine.getCurActivity(), getString(R.string.tip_check_input_not_empty), Toast.LENGTH_SHORT).show();
                    } else {
                        requestChangeName();
                    }
                }
            }
        });
        topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);

        name = (EditText)v.findViewById(R.id.input_name);
        name.setText(UserManager.getInstance().getUserInfo().getUserName());
        name.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cheakContent();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Run once after prefilling with the current user name, so confirm starts enabled when a
        // name exists.
        cheakContent();
        return v;
    }

    /**
     * A whitespace-only field enables confirm; the click then rejects it through
     * checkInputNotEmpty.
     */
    public void cheakContent() {
        if (name.getText().toString().equalsIgnoreCase("")) {
            topbar.getRightBtn().setEnabled(false);
        } else {
            topbar.getRightBtn().setEnabled(true);
        }
    }

    @Override
    public void refresh(boolean init) {

    }

    private void requestChangeName() {
        UserInfoUpdateNewProtocol protocol = new UserInfoUpdateNewProtocol();
        protocol.command = CMD.USER_REQ_INFO_UPDATE_NEW;
        // Type 2 goes with a userName here; the signature screen sends type 5 under the same
        // command.
        protocol.type = 2;
        protocol.userName = name.getText().toString().trim();// 去掉名字的前后空格
        byte[] data = protocol.clientPack();
        if (null != data)
            engine.sendPack(new MSPackage(1, 0L, data));
        // Recorded after sending, and whether or not packing produced data.
        mName = protocol.userName;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void refresh(boolean init, Object object) {
        AppLogger.i("dcc", "refreshed in change name ");

        Bundle getData = (Bundle) object;
        AbstractProtocol pro = (AbstractProtocol) getData.get("pack");
        if (pro instanceof UserInfoUpdateNewProtocol) {
            // A non-zero error code leaves the screen open with no message shown.
            if (pro.errorCode == 0) {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                userInfo.setUserName(mName);
                userInfo.saveUserInfo(MSsqlite.getDb(), false);
                engine.backToLastState();
            }
        }
    }

    @Override
    public void handleMessage(Bundle data) {
    }

    /**
     * 检查输入框内容不为空
     */
    private boolean checkInputNotEmpty(EditText et) {
        // True only when the text has a character that trim keeps: "  " gives false, " Al " gives
        // true.
        boolean ret = false;
        String input = et.getText().toString();
        if (input != null && !"".equals(input) && !"".equals(input.trim())) {
            ret = true;
        }
        return ret;
    }
}
