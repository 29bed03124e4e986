/*
 * Lets the user set a remark name for the current contact. The confirm button strips spaces from
 * the typed text, sends an alias-modify request to the server and shows a progress indicator until
 * the reply reaches handleMessage. On a zero error code, the alias and pinyin from the reply are
 * written to the local contact table and copied onto the in-memory current contact, the contact
 * list is re-sorted, and the forum topic cache gets the new alias. The screen then moves to the
 * contact detail state; on any other code the server's error text is shown as a toast.
 */
package com.obnolio.xiaoxuntong.bj.screens;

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
import com.obnolio.microschool.protocol.ContactAliasModifyProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.widget.NewDataToast;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import net.sqlcipher.database.SQLiteDatabase;

public class ChangeContactAliasScreen extends ScreenBase implements SQL_DEF, CMD {

    public static final String TAG = ChangeContactAliasScreen.class.getCanonicalName();

    /**
     * Set in onCreateView and read later by the click handler, handleMessage and updateNewContact.
     */
    private MSContact mContact;
    private SQLiteDatabase db;
    private Context context;
    EditText name;
    TopBar topbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        mContact = MSContact.getContact();
        Contact c = mContact.getCurContact();
        db = MSsqlite.getDb();

        View v = inflater.inflate(R.layout.change_contact_alias, container, false);

        // Taken from the inflated view and used for the toasts raised from the click handler and
        // handleMessage.
        context = v.getContext();

        topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.text_friend_remark);
        topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Every space is removed, not only leading and trailing ones, so "Li Ming" is sent
                // as "LiMing" and input made only of spaces becomes empty and gets the toast
                // below.
                String alias = name.getText().toString().replaceAll(" ", "");

                if (null != alias && !"".equals(alias)) {
                    ContactAliasModifyProtocol protocol = new ContactAliasModifyProtocol();
                    protocol.command = USER_REQ_CONTACT_MODIFY_ALIAS;

                    // The request names the contact by its relation ID, while the local database
                    // update in updateNewContact matches on the contact ID.
                    protocol.contactId = mContact.getCurContact().getContactRelaID();
                    protocol.alias = alias;
                    byte[] data = protocol.clientPack();
                    // If packing returns null, nothing is sent.
                    if (null != data)
                        engine.sendPack(new MSPackage(1, 0L, data));

                    // The indicator stays up until handleMessage cancels it when a reply arrives.
                    showInProgress(R.string.wait, true, true);
                } else {
                    NewDataToast.makeToast(context, R.string.alias_not_empty_tip,
                            Toast.LENGTH_SHORT)
                            .show();
                }

            }
        });
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                engine.backToLastState();
            }
        });

        name = (EditText) v.findViewById(R.id.input_name);
        name.setSingleLine(true);
        // The field is prefilled with the current alias, so the cheakContent call after setup
        // enables confirm whenever an alias already exists.
        name.setText(c.getAlias());
        name.addTextChangedListener(new TextWatcher() {

            private int selectionStart;
            private int selectionEnd;
            private CharSequence temp;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                temp = s;
                // Re-evaluates the confirm button on every edit.
                cheakContent();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cheakContent();

        return v;
    }

    /**
     * Compares with the empty string only, so a field holding just spaces still enables confirm;
     * the click handler then rejects it after stripping spaces.
     */
    public void cheakContent() {
        if (name.getText().toString().equalsIgnoreCase("")) {
            topbar.getRightBtn().setEnabled(false);
        } else {
            topbar.getRightBtn().setEnabled(true);
        }
    }

    /**
     * Updates the contact_table row matching both the contact's ID and the logged-in user's ID, so
     * rows belonging to other users are untouched. The parameter c supplies only the ID; the
     * in-memory alias and pinyin are always set on the current contact, and re-sorting then places
     * it by its new pinyin name.
     */
    public void updateNewContact(Contact c, String aliass, String aliasPY) {
        long userId = UserManager.getInstance().getUserInfo().getUserId();
        ContentValues cv = new ContentValues();
        cv.put("contact_aliass", aliass);
        cv.put("contact_pinyin_name", aliasPY);

        String[] id = new String[] {
                "" + c.getContactID(), "" + userId
        };
        db.update("contact_table", cv, "contact_id =?  and userId=? ",
                id);

        mContact.getCurContact().setAlias(aliass);
        mContact.getCurContact().setPinyinName(aliasPY);
        mContact.sortContactByPY();
    }

    @Override
    public void refresh(boolean init) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void handleMessage(Bundle data) {

        // Progress is cancelled for every incoming message, including ones that are not alias
        // replies.
        cancelInProgress();
        AbstractProtocol pack = (AbstractProtocol) data.get("pack");
        if (pack instanceof ContactAliasModifyProtocol) {

            ContactAliasModifyProtocol pro = (ContactAliasModifyProtocol)pack;

            // A zero error code means the server accepted the alias; the values stored are the
            // ones echoed in the reply, not the text in the field.
            if (pro.errorCode == 0) {
                updateNewContact(mContact.getCurContact(), pro.alias, pro.aliasPY);
                updateForumCacheData(mContact.getCurContact(),pro.alias);
                engine.setState(MS_STATE_CONTACT_DETAIL, false);
            } else {
                NewDataToast.makeToast(context, pro.errorInfo, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Returns early on a null or empty alias; otherwise hands the contact ID and the alias to the
     * topic list manager.
     */
    public void updateForumCacheData(Contact c,String aliass){
        if (aliass==null||"".equals(aliass)){
            return;
        }
        TopicListManager.getInstance().updateAlias(c.getContactID(), aliass);
    }
}
