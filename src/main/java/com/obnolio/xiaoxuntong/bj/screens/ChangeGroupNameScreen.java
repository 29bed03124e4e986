/*
 * Renames the current contact group. The confirm button refuses names containing a space or
 * matching an existing group, then sends a group-name-modify request carrying the current group's
 * ID and shows progress. handleMessage cancels progress for every message. On a zero error code
 * for a group reply it sets the name on the in-memory group, writes it and its pinyin spelling to
 * group_table for this group and user, and returns to the previous screen; otherwise it shows the
 * server error in a dialog. Each text change goes through refresh to cheakContent, which enables
 * confirm only for non-empty input.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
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
import com.obnolio.microschool.protocol.ContactGroupModifyProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import net.sqlcipher.database.SQLiteDatabase;

public class ChangeGroupNameScreen extends ScreenBase {
    public static final String TAG = ChangeGroupNameScreen.class.getCanonicalName();
    EditText groupName;
    TopBar topbar;
    Context context;
    /**
     * Static, so it is shared by every instance of this screen and reassigned each time a view is
     * created.
     */
    private static SQLiteDatabase db;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        db = MSsqlite.getDb();

        View v = inflater.inflate(R.layout.create_group, container, false);
        context = container.getContext();
        topbar = (TopBar)v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.change_group_name);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                engine.backToLastState();
            }
        });

        topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = groupName.getText().toString();
                // Any space blocks the request, whether leading, inner or trailing: "a b" and "ab
                // " are both refused with a toast and nothing is sent.
                if (name.indexOf(" ") >= 0) {
                    Toast.makeText(v.getContext(), R.string.tip_error_contain_space, Toast.LENGTH_SHORT).show();
                    return;
                }

                // A non-null lookup means the name is already taken, so only an information dialog
                // is shown and no request goes out.
                if (MSContact.getContact().getGroupByName(name) != null) {
                    new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.tip)
                        .setMessage(R.string.group_already_save)
                        .setNegativeButton(R.string.yes, null)
                        .show();
                    return;
                }

                ContactGroupModifyProtocol pro = new ContactGroupModifyProtocol();
                pro.command = CMD.USER_REQ_CONTACT_GROUP_NAME_MODIFY;
                // The group being renamed is whichever group MSContact currently holds as current;
                // the reply path updates that same group.
                pro.groupId = MSContact.getContact().getCurGroup().mGroupID;
                pro.groupName = name;
                engine.sendPack(new MSPackage(1, 0L, pro.clientPack()));
                showInProgress(R.string.wait, true, true);
            }
        });

        groupName = (EditText)v.findViewById(R.id.input_group_name);
        groupName.setText(MSContact.getContact().getCurGroup().mGroupName);
        // Edits run through refresh(false) rather than calling cheakContent directly, so changes
        // to refresh also change button handling.
        groupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                refresh(false);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        cheakContent();

        return v;
    }

    public void cheakContent() {
        if (groupName.getText().toString().equalsIgnoreCase("")) {
            topbar.getRightBtn().setEnabled(false);
        } else {
            topbar.getRightBtn().setEnabled(true);
        }
    }

    @Override
    public void refresh(boolean init) {
        cheakContent();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void handleMessage(Bundle data) {
        cancelInProgress();
        AbstractProtocol pack = (AbstractProtocol) data.get("pack");

        long userId = UserManager.getInstance().getUserInfo().getUserId();
        if (pack instanceof ContactGroupModifyProtocol) {
            ContactGroupModifyProtocol pro = (ContactGroupModifyProtocol) pack;
            if (pro.errorCode == 0) {
                // The stored name is read from the input field when the reply arrives, not from a
                // copy taken when the request was sent.
                String name = groupName.getText().toString();
                MSContact.getContact().getCurGroup().mGroupName = name;
                String [] id = new String []{
                        "" + MSContact.getContact().getCurGroup().mGroupID, ""+userId
                };
                ContentValues cv = new ContentValues();
                cv.put("group_name", name);
                // The pinyin spelling is stored next to the name, derived locally with
                // Util.cn2Spell rather than taken from the reply.
                cv.put("group_pinyin_name", Util.cn2Spell(name));
                // The where clause needs both the group ID and the logged-in user's ID.
                db.update("group_table", cv, "group_id=? and userId=? ", id);
                engine.backToLastState();
            } else {
            	// Failures appear in a dialog here, whereas the alias screen uses a toast.
            	showNotifiyDialog(pro.errorInfo);
            }
        }
    }
}
