/*
 * Edits the user's signature, titled as a self-declaration unless the app is the teacher version.
 * The input ignores Enter, stops at 30 characters by deleting the character just typed, and
 * appends clipboard text on paste. If the network check passes, confirm sends a user-info update
 * of type 5 with the trimmed signature, remembered in mSignature. A zero-error reply arriving in
 * refresh(boolean, Object) stores that signature on the user info, saves it to the database and
 * goes back; handleMessage and refresh(boolean) are empty.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.obnolio.xiaoxuntong.bj.widget.MSEditText;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class ChangeSignatureScreen extends ScreenBase {

    public static final String TAG = ChangeSignatureScreen.class
            .getCanonicalName();

    MSEditText signature;
    TopBar topbar;

    /**
     * Keeps the trimmed signature that was sent, so the reply stores what the server accepted
     * rather than the current field text.
     */
    private String mSignature;// 修改后的签名

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.change_signature, container, false);
        topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        if (!engine.isTeacherVersion()){
            topbar.getTilte().setText(R.string.declaration_self_txt);
        }else{
            topbar.getTilte().setText(R.string.signature);
        }
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                engine.backToLastState();
            }
        });
        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkNetConnected()) {
                    requestChangeSignature();
                }
            }
        });
        topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);

        signature = (MSEditText) v.findViewById(R.id.input_signature);
        signature.setText(UserManager.getInstance().getUserInfo().getSignature());
        signature.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Returns true, consuming the action, only when it carries an Enter key event;
                // actions with a null event return false and take default handling.
                return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;// 屏蔽回车键
            }
        });

        signature.addTextChangedListener(new TextWatcher() {
            private int selectionStart;
            private int selectionEnd;
            private CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                temp = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // The caret is read after the edit, so when typing at the caret, selectionStart -
                // 1 is the character just entered: a 31st character typed at the end is the one
                // deleted.
                selectionStart = signature.getSelectionStart();
                selectionEnd = signature.getSelectionEnd();
                // 签名最多30个字符，超出时删掉刚输入的字符
                if (temp.length() > 30) {
                    s.delete(selectionStart - 1, selectionEnd);
                    int tempSelection = selectionEnd;
                    // Setting the text runs this watcher again; after one extra character has been
                    // removed the length is back to 30, so this branch is not entered again.
                    signature.setText(s);
                    signature.setSelection(tempSelection);
                }

            }

        });


        /** 粘贴时将剪贴板内容追加到输入框 */
        MSEditText.onEditTextPasteListener listener = new MSEditText.onEditTextPasteListener() {

            @Override
            public void onPaste() {
                if (hasClipboardData()) {
                    String content = getClipboard();
                    // The clipboard text goes at the end whatever the caret position, and the
                    // change passes through the length watcher above.
                    signature.setText(signature.getText().append(content));
                }
            }
        };
        signature.setListener(listener);


        return v;
    }

    /**
     * 向服务器请求修改最签名
     */
    private void requestChangeSignature() {
        UserInfoUpdateNewProtocol protocol = new UserInfoUpdateNewProtocol();
        protocol.command = CMD.USER_REQ_INFO_UPDATE_NEW;
        // Type 5 goes with the signature field; the name screen sends type 2 under the same
        // command.
        protocol.type = 5;
        protocol.signature = signature.getText().toString().trim();// 签名前后去空格
        byte[] data = protocol.clientPack();
        if (null != data)
            engine.sendPack(new MSPackage(1, 0L, data));
        mSignature = protocol.signature;
    }

    /**
     * Compares against the empty string only, so a whitespace-only signature counts as non-empty.
     */
    public void cheakContent() {
        if (signature.getText().toString().equalsIgnoreCase("")) {
            topbar.getRightBtn().setEnabled(false);
        } else {
            topbar.getRightBtn().setEnabled(true);
        }
    }

    @Override
    public void refresh(boolean init, Object object) {
        AppLogger.i("dcc", "refreshed in change signature ");

        Bundle getData = (Bundle) object;
        AbstractProtocol pro = (AbstractProtocol) getData.get("pack");
        if (pro instanceof UserInfoUpdateNewProtocol) {
            // As on the name screen, a non-zero error code leaves the screen open without a
            // message.
            if (pro.errorCode == 0) {
                UserInfo userInfo = UserManager.getInstance().getUserInfo();
                userInfo.setSignature(mSignature);
                userInfo.saveUserInfo(MSsqlite.getDb(), false);
                engine.backToLastState();
            }
        }
    }

    @Override
    public void refresh(boolean init) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void handleMessage(Bundle data) {

    }

    public boolean hasClipboardData() {
        // Uses the android.text ClipboardManager and reports only whether it holds text.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        return clipboard.hasText();
    }

    public String getClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Activity.CLIPBOARD_SERVICE);
        // In this class it is called only after hasClipboardData returned true, so getText is
        // expected to hold text here.
        return clipboard.getText().toString();
    }

}
