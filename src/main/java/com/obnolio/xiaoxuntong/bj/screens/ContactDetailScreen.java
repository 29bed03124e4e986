/*
 * Shows the detail page of the contact held as current in the shared MSContact holder and runs the
 * friend actions available for it. onCreateView picks one of several layouts from the contact's
 * class, friend state and preset flag, fills it, and wires buttons that send protocol packets
 * through engine. The replies arrive in handleMessage (flower count, add request, custom delete,
 * topic count) and in refresh(boolean, Object) (add confirm), which update dialogs, the local
 * database and the managers. For same-school contacts, a per-user string of pending request ids
 * kept in preferences decides how the add button looks and whether a click does anything. Other
 * actions leave the screen by switching engine state: messaging, the alias and delete pop-up, the
 * personal page and the portrait browser.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactAddConfirmProtocol;
import com.obnolio.microschool.protocol.ContactAddRequestProtocol;
import com.obnolio.microschool.protocol.ContactCustomDeleteProtocol;
import com.obnolio.microschool.protocol.HomePageTopicCountProtocol;
import com.obnolio.microschool.protocol.SafflowerCountProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.OfficialAccount;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.SameSchoolContact;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.forum.PersonalParamManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.message.ContactManager;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.PortraitBrowserManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.PreferenceUtils;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageUtils;
import com.obnolio.xiaoxuntong.bj.widget.NewDataToast;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements SQL_DEF and CMD; constants such as USER_REQ_CONTACT_ADD_REQEST and MS_STATE_TOPIC are
 * used unqualified throughout, coming from these interfaces or from ScreenBase.
 */
public class ContactDetailScreen extends ScreenBase implements SQL_DEF, CMD {
    public static final String TAG = ContactDetailScreen.class
            .getCanonicalName();

    TextView contactName;
    TextView contactAlias;
    TextView contactPhone;
    TextView contactAddr;
    TextView contactSign;

    /**
     * SQLCipher database handle fetched from MSsqlite in onCreateView. In this class it is used
     * only by the custom-delete reply in handleMessage, to remove the contact's local rows scoped
     * by the logged-in user's id.
     */
    private SQLiteDatabase db;

    /**
     * Taken from the container passed to onCreateView, so that method expects a non-null
     * container. Used to build the alert dialogs, the verification dialog and the error toast.
     */
    private Context context;

    /**
     * Stored string of pending add-request ids for the logged-in user, one ",<id>*" entry per
     * contact, or null when preferences hold none. Loaded by initVerifyData and checked by
     * controlSameSchoolBtn and by the same-school add click.
     */
    private String verifyIds;

    /**
     * Verification-message dialog. A new one is built on each add click that needs a message, and
     * the OK and Cancel handlers dismiss whichever one is current.
     */
    private Dialog inputDialog;

    /**
     * Text box inside the current verification dialog, limited to 10 characters; the OK handler
     * reads it when pressed, not when the dialog opens.
     */
    private EditText inputText;

    private RelativeLayout sendMsgBtn;
    private RelativeLayout addNewContact;
    private Button add_contact_btn;

    private RelativeLayout callBtn;
    private RelativeLayout personalPage;

    private RelativeLayout parent_phone_num_rl;
    private ImageView contactAvatar;
    private ImageView contactChildAvatar;
    TextView contactTeacherHonor;
    TextView contactChildName;
    TextView contactChildFlowerCount;

    /**
     * The PopupWindow is created on the first showFunctionPopWindow call and reused afterwards;
     * both fields stay null until then.
     */
    private View functionPopWindowLayout = null;
    private PopupWindow functionPopWindow = null;

    /**
     * Phone and signature rows for the preset-teacher layout. They are inflated only in that
     * branch of onCreateView and are then filled, shown or hidden by setSignatureVisibleNew, so
     * they must be assigned before it runs.
     */
    private LinearLayout infoListTeacherPhoneItem = null;
    private View infoListTeacherSignItem = null;

    /**
     * Editable copy of verifyIds made by initVerifyData, empty when nothing is stored. The
     * same-school verify dialog appends ",<id>*" to it and writes the whole string back to
     * preferences.
     */
    private StringBuffer verifyIdsBuffer = null;

    private ImageView contact_detail_alias_edit_iv;
    TextView contactChildBirthday;

    private RelativeLayout contact_detail_sign_rl;
    private TextView contactSignLabel;
    /**
     * Shared contact holder. Click handlers and reply handlers call getCurContact() again at the
     * moment they run instead of keeping the contact read in onCreateView.
     */
    private MSContact mContact;
    /**
     * Flower row in the preset-parent layout. Tapping it opens the flower detail or shows a
     * no-flower notice, and its count text is set when the SafflowerCountProtocol reply arrives.
     */
    private View childInfoFlowerView;

    @Override
    public void onDetach() {
        // Clears the shared search-contact slot in MSContact before the base class detaches.
        MSContact.getContact().setSearchContact(null);
        super.onDetach();
    }

    /**
     * Builds the view for the current contact. Branches are tried in order: OfficialAccount,
     * SameSchoolContact, friend state 0, then state 1 or 3 without the preset flag (simple
     * layout), then preset state 1 split into Parent and Teacher layouts. Any other combination,
     * such as a preset contact in state 3, leaves v null. Message and call buttons found by a
     * branch are wired after all branches, since the same handlers serve every layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            final Bundle savedInstanceState) {
        context = container.getContext();

        // Read once here to build the view; later handlers read it again through mContact.
        mContact = MSContact.getContact();
        final Contact c = mContact.getCurContact();

        View v = null;
        db = MSsqlite.getDb();
        // Official accounts get their own layout with avatar, name, signature and a message
        // button. No call button is looked up here, so only messaging is wired below.
        if (c instanceof OfficialAccount) {
            v = inflater.inflate(R.layout.contact_detail_pubaccount, container,
                    false);
            TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
            topbar.setMode(1);
            topbar.getTilte().setText(R.string.contact_detail);
            topbar.getRightBtn().setBackgroundResource(
                    R.drawable.title_btn_contact_detail);
            // The right title button gets a background and is then hidden, so only the left back
            // button is active.
            topbar.getRightBtn().setVisibility(View.GONE);
            topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Back pops to the previous engine state.
                    engine.backToLastState();
                }
            });

            OfficialAccount pubAccount = (OfficialAccount) c;

            contactAvatar = (ImageView) v
                    .findViewById(R.id.contact_detail_avatar_pubAccount);
            // 添加点击查看头像监听器
            contactAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the avatar opens the portrait browser for this contact;
                    // browserPortrait first checks that an SD card is present.
                    browserPortrait(c.getAvatarAdress(), c.getAvatarAdressURL());
                }
            });
            // Loads the contact's avatar into the view through the inherited setAvartar, passing a
            // default drawable chosen per layout.
            setAvartar(c, contactAvatar, R.drawable.pub_account_2x);

            contactName = (TextView) v
                    .findViewById(R.id.contact_detail_name_pubAccount);
            contactName.setText(pubAccount.getContactName());

            contactSign = (TextView) v
                    .findViewById(R.id.contact_detail_sign_pubAccount);
            contact_detail_sign_rl = (RelativeLayout) v
                    .findViewById(R.id.contact_detail_sign_rl);
            contactSign.setText(pubAccount.getSignature());

            sendMsgBtn = (RelativeLayout) v.findViewById(R.id.msg_rl);
        } else if (c instanceof SameSchoolContact) {

            // Same-school contacts get a layout with phone number, message, call and an add button
            // whose label and click action depend on the friend state and on the pending id list.
            v = inflater.inflate(R.layout.contact_detail_same_school_contact,
                    container, false);

            TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
            topbar.setMode(1);
            topbar.getTilte().setText(R.string.contact_detail);
            topbar.getRightBtn().setVisibility(View.GONE);
            topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    engine.backToLastState();
                }
            });

            contactName = (TextView) v
                    .findViewById(R.id.contact_detail_new_name);
            contactName.setText(c.getContactName());

            contactSignLabel = (TextView) v
                    .findViewById(R.id.contact_detail_new_sign_label);

            contactAvatar = (ImageView) v
                    .findViewById(R.id.contact_detail_new_avatar);
            contactAvatar.setVisibility(View.VISIBLE);

            contactAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    browserPortrait(c.getAvatarAdress(), c.getAvatarAdressURL());
                }
            });

            TextView phone_tv = (TextView) v.findViewById(R.id.phone_tv);
            phone_tv.setText(c.getPhonenumber());

            setAvartar(c, contactAvatar, R.drawable.avatar_default_mid);
            add_contact_btn = (Button) v.findViewById(R.id.add_contact_btn);
            // Captured once for the handlers below. The pending list and the add requests in this
            // branch use this contact id, while the confirm uses the relation id.
            final long contactUserId = c.getContactID();
            // Must run before controlSameSchoolBtn, which reads verifyIds, and before any add
            // click, which appends to verifyIdsBuffer.
            initVerifyData();
            controlSameSchoolBtn(contactUserId);
            sendMsgBtn = (RelativeLayout) v.findViewById(R.id.msg_rl);
            callBtn = (RelativeLayout) v.findViewById(R.id.call_rl);

            add_contact_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // State 0: the button confirms. A ContactAddConfirmProtocol carrying the
                    // relation id is sent and progress is shown; refresh(boolean, Object) handles
                    // the successful confirm reply.
                    if (c.getContactFriendState() == 0) {
                        ContactAddConfirmProtocol addConfirmpro = new ContactAddConfirmProtocol();
                        addConfirmpro.command = USER_REQ_CONTACT_ADD_CONFIRM;
                        addConfirmpro.contactId = c.getContactRelaID();

                        engine.sendPack(new MSPackage(1,
                                0L, addConfirmpro.clientPack()));
                        showInProgress(R.string.add_contact_tip, true, true);

                        // The new-contact request markers are cleared in both ContactManager and
                        // MSContact as soon as the confirm is sent, before any reply arrives.
                        ContactManager.getInstance().clearNewContactRequest();
                        mContact.clearNewContactRequest();
                    } else if (c.getContactFriendState() == 4) {
                        // State 4: if ",<id>*" is already in the pending list, the click does
                        // nothing, which matches the disabled button set by controlSameSchoolBtn.
                        // For example, with ",123*,456*" stored, contact 456 is skipped and
                        // contact 45 is not, because ",45*" is absent.
                        if (verifyIds != null
                                && verifyIds.indexOf("," + contactUserId + "*") >= 0) {
                        } else {

                            // Without a verification check the request is sent at once with an
                            // empty verify string; with one, a dialog collects the message first.
                            if (!c.isbAddFriendCheck()) {
                                ContactAddRequestProtocol pro = new ContactAddRequestProtocol();
                                pro.command = USER_REQ_CONTACT_ADD_REQEST;
                                pro.guest = contactUserId;
                                pro.verifyStr = ""; // 无需验证

                                engine.sendPack(new MSPackage(
                                        1, 0L,
                                        pro.clientPack()));
                                showInProgress(R.string.add_contact_tip, true,
                                        true);
                            } else {
                                inputDialog = new Dialog(context,
                                        R.style.dialog_no_black);
                                inputDialog.show();
                                inputDialog.getWindow().setContentView(
                                        R.layout.verify_dailog);

                                Button ok = (Button) inputDialog
                                        .findViewById(R.id.input_ok);
                                Button cancel = (Button) inputDialog
                                        .findViewById(R.id.input_cancel);
                                inputText = (EditText) inputDialog
                                        .findViewById(R.id.input_editext);
                                // Caps the verification message at 10 characters.
                                inputText
                                        .setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                                                10) });
                                // OK sends the request with the typed text, closes the dialog and
                                // shows progress, then records the contact in the pending list if
                                // it is not there yet.
                                ok.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        ContactAddRequestProtocol pro = new ContactAddRequestProtocol();
                                        pro.command = USER_REQ_CONTACT_ADD_REQEST;
                                        pro.guest = contactUserId;
                                        pro.verifyStr = inputText.getText()
                                                .toString();

                                        engine.sendPack(new MSPackage(
                                                1,
                                                0L, pro
                                                        .clientPack()));

                                        inputDialog.dismiss();
                                        showInProgress(R.string.add_contact_tip, true,
                                                true);

                                        if (verifyIds == null
                                                || verifyIds.indexOf("," + contactUserId + "*") < 0) {
                                            // Each id is stored as ",<id>*". For contact 123 and
                                            // an empty list the buffer becomes ",123*", and after
                                            // contact 456 it is ",123*,456*". Entries are later
                                            // found with indexOf on ",<id>*". The whole
                                            // buffer is saved under the logged-in user's id.
                                            verifyIdsBuffer
                                                    .append(("," + contactUserId + "*"));
                                            PreferenceUtils
                                                    .getInstance()
                                                    .setVerifyIds(
                                                            verifyIdsBuffer
                                                                    .toString(),
                                                            UserManager
                                                                    .getInstance()
                                                                    .getUserInfo()
                                                                    .getUserId());
                                        }
                                    }
                                });

                                // Cancel only closes the dialog; no packet is sent and the pending
                                // list is unchanged.
                                cancel.setOnClickListener(new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {
                                        inputDialog.dismiss();
                                    }

                                });
                            }
                        }
                    }
                }
            });

        } else if (c.getContactFriendState() == 0) {
            // Friend state 0 for a contact that is neither an official account nor same-school.
            // The layout has name, signature and an add row, with no message or call button.
            v = inflater.inflate(R.layout.contact_detail_new_contact, container, false);

            TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
            topbar.setMode(1);
            topbar.getTilte().setText(R.string.contact_detail);
            topbar.getRightBtn().setVisibility(View.GONE);
            topbar.getLeftBtn().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            engine.backToLastState();
                        }
                    });

            contactName = (TextView) v
                    .findViewById(R.id.contact_detail_new_name);
            contactName.setText(c.getContactName());

            contactSignLabel = (TextView) v
                    .findViewById(R.id.contact_detail_new_sign_label);

            contactAvatar = (ImageView) v
                    .findViewById(R.id.contact_detail_new_avatar);
            contactAvatar.setVisibility(View.VISIBLE);

            contactAvatar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    browserPortrait(c.getAvatarAdress(), c.getAvatarAdressURL());

                }
            });

            contactSign = (TextView) v
                    .findViewById(R.id.contact_detail_new_sign);
            contact_detail_sign_rl = (RelativeLayout) v
                    .findViewById(R.id.contact_detail_sign_rl);
            contactSign.setText(c.getSignature());

            // The label above the signature text depends on the class. Parent and Teacher get
            // different strings, and any other class keeps the layout's default.
            if (c instanceof Parent) {
                contactSignLabel.setText(R.string.declaration_self_txt);
            } else if (c instanceof Teacher) {
                contactSignLabel.setText(R.string.signature);
            }

            setAvartar(c, contactAvatar, R.drawable.avatar_default_mid);

            addNewContact = (RelativeLayout) v
                    .findViewById(R.id.add_new_contact_rl);

            // Unlike the same-school branch, this add row sends an add request in both paths
            // (never a confirm) and does not touch the pending id list.
            addNewContact.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (c.isbAddFriendCheck()) {

                        inputDialog = new Dialog(context,
                                R.style.dialog_no_black);
                        inputDialog.show();
                        inputDialog.getWindow().setContentView(
                                R.layout.verify_dailog);

                        Button ok = (Button) inputDialog
                                .findViewById(R.id.input_ok);
                        Button cancel = (Button) inputDialog
                                .findViewById(R.id.input_cancel);
                        inputText = (EditText) inputDialog
                                .findViewById(R.id.input_editext);
                        inputText
                                .setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                                        10) });
                        ok.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                ContactAddRequestProtocol pro = new ContactAddRequestProtocol();

                                pro.command = USER_REQ_CONTACT_ADD_REQEST;
                                // The guest id is read from the current contact when OK is
                                // pressed, not from the c captured at view creation.
                                pro.guest = mContact.getCurContact()
                                        .getContactID();
                                pro.verifyStr = inputText.getText().toString();

                                engine.sendPack(new MSPackage(
                                        1, 0L,
                                        pro.clientPack()));

                                inputDialog.dismiss();
                                showInProgress(R.string.add_contact_tip, true, true);
                            }

                        });

                        cancel.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                inputDialog.dismiss();
                            }

                        });

                    } else {
                        // No verification check: the request goes out immediately with an empty
                        // verify string.
                        ContactAddRequestProtocol pro = new ContactAddRequestProtocol();

                        pro.command = USER_REQ_CONTACT_ADD_REQEST;
                        pro.guest = mContact.getCurContact().getContactID();
                        pro.verifyStr = ""; // 无需验证

                        engine.sendPack(new MSPackage(1,
                                0L, pro.clientPack()));
                        showInProgress(R.string.add_contact_tip, true, true);
                    }

                }

            });
        } else if (c.getContactFriendState() == 1 || c.getContactFriendState() == 3) {

            // Friend state 1 or 3 without the preset flag uses the simple layout: name, optional
            // alias, signature, a personal-page row and a message button, with no call button.
            if (!c.isPreset()) {
                v = inflater.inflate(R.layout.contact_detail_simple, container, false);
                TopBar topBar = (TopBar) v.findViewById(R.id.top_bar);
                topBar.setMode(1);
                topBar.getTilte().setText(R.string.contact_detail);
                topBar.getRightBtn().setBackgroundResource(R.drawable.title_btn_contact_detail);
                topBar.getRightBtn().setVisibility(View.GONE);
                topBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        engine.backToLastState();
                    }
                });

                contactName = (TextView) v
                        .findViewById(R.id.contact_detail_simple_name);
                contactName.setText(c.getContactName());

                contactSignLabel = (TextView) v
                        .findViewById(R.id.contact_detail_new_sign_label);

                contactAvatar = (ImageView) v
                        .findViewById(R.id.contact_detail_simple_avatar);
                contactAvatar.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        browserPortrait(c.getAvatarAdress(),
                                c.getAvatarAdressURL());

                    }
                });

                // The edit icon opens the bottom pop-up for alias change and deletion.
                contact_detail_alias_edit_iv = (ImageView) v
                        .findViewById(R.id.contact_detail_alias_edit_iv);
                contact_detail_alias_edit_iv
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showFunctionPopWindow(c);
                            }
                        });
                personalPage = (RelativeLayout) v
                        .findViewById(R.id.homepage_rl);

                if (c instanceof Parent) {
                    contactSignLabel.setText(R.string.declaration_self_txt);
                } else if (c instanceof Teacher) {
                    contactSignLabel.setText(R.string.signature);
                }

                setAvartar(c, contactAvatar, R.drawable.avatar_default_mid);

                contactAlias = (TextView) v
                        .findViewById(R.id.contact_detail_simple_alias);
                TextView contactAliasTitle = (TextView) v
                        .findViewById(R.id.contact_detail_simple_alias_title);
                // An alias that is null or empty hides both the alias text and its title instead
                // of leaving a blank row.
                if (c.getAlias() == null || c.getAlias().length() == 0) {
                    contactAlias.setVisibility(View.GONE);
                    contactAliasTitle.setVisibility(View.GONE);
                } else {
                    contactAlias.setText(c.getAlias());
                }

                // contact_detail_sign_rl and contactSign are assigned before
                // getPersonalPageTopicCount because its first step, setSignatureVisibleNew, fills
                // or hides that row for non-preset contacts. The signature text itself is set
                // there, not here.
                contact_detail_sign_rl = (RelativeLayout) v
                        .findViewById(R.id.contact_detail_sign_rl);
                contactSign = (TextView) v
                        .findViewById(R.id.contact_detail_simple_sign);
                sendMsgBtn = (RelativeLayout) v.findViewById(R.id.msg_rl);

                getPersonalPageTopicCount();
                personalPage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        gotoPersonalPage(c);
                    }

                });
            } else if (c.getContactFriendState() == 1) {
                // Preset contacts in state 1 get a fuller layout. Parents show alias, phone,
                // signature, child name, birthday, class list and a flower row, and a flower-count
                // request is sent at the end of this branch.
                if (c instanceof Parent) {
                    v = inflater.inflate(R.layout.contact_detail, container, false);

                    TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
                    topbar.setMode(1);
                    topbar.getTilte().setText(R.string.contact_detail);
                    topbar.getRightBtn().setBackgroundResource(
                            R.drawable.title_btn_contact_detail);
                    topbar.getRightBtn().setVisibility(View.GONE);
                    topbar.getLeftBtn().setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    engine.backToLastState();
                                }
                            });

                    Parent p = (Parent) c;

                    contactName = (TextView) v
                            .findViewById(R.id.contact_detail_name);
                    contactName.setText(p.getContactName());

                    contactAlias = (TextView) v
                            .findViewById(R.id.contact_detail_alias);
                    contactAlias.setText(p.getAlias());

                    contactSignLabel = (TextView) v
                            .findViewById(R.id.contact_detail_new_sign_label);
                    contactPhone = (TextView) v
                            .findViewById(R.id.contact_detail_phone_num);
                    contactPhone.setText(p.getPhonenumber());
                    contactSign = (TextView) v
                            .findViewById(R.id.contact_detail_sign);

                    contact_detail_alias_edit_iv = (ImageView) v
                            .findViewById(R.id.contact_detail_alias_edit_iv);
                    contact_detail_alias_edit_iv
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showFunctionPopWindow(c);
                                }
                            });

                    RelativeLayout contact_detail_sign_rl = (RelativeLayout) v
                            .findViewById(R.id.contact_detail_sign_rl);
                    // An empty signature, as judged by the inherited isEmptyString, hides the
                    // whole signature row.
                    if (isEmptyString(p.getSignature())) {
                        contact_detail_sign_rl.setVisibility(View.GONE);
                    } else {
                        contactSign.setText(p.getSignature());
                    }

                    personalPage = (RelativeLayout) v
                            .findViewById(R.id.homepage_rl);
                    parent_phone_num_rl = (RelativeLayout) v
                            .findViewById(R.id.parent_phone_num_rl);

                    // For a preset Parent, setSignatureVisibleNew changes nothing because its
                    // preset path handles Teacher only, so here the call only starts the
                    // topic-count lookup.
                    getPersonalPageTopicCount();

                    personalPage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            gotoPersonalPage(c);
                        }

                    });

                    // The child avatar view shows the contact's avatar (setAvartar receives c) and
                    // opens that same contact's portrait when tapped.
                    contactChildAvatar = (ImageView) v
                            .findViewById(R.id.contact_detail_avatar_child);
                    contactChildAvatar
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    browserPortrait(p.getAvatarAdress(),
                                            p.getAvatarAdressURL());
                                }
                            });
                    setAvartar(c, contactChildAvatar,
                            R.drawable.avatar_default_mid);
                    contactChildName = (TextView) v
                            .findViewById(R.id.contact_detail_name_child);
                    contactChildName.setText(p.getChildName());
                    RelativeLayout contact_detail_child_birthday_rl = (RelativeLayout) v
                            .findViewById(R.id.contact_detail_child_birthday_rl);
                    contactChildBirthday = (TextView) v
                            .findViewById(R.id.contact_detail_child_birthday);
                    // The birthday row is hidden when the birthday is empty.
                    if (isEmptyString(p.getChildBirthday())) {
                        contact_detail_child_birthday_rl
                                .setVisibility(View.GONE);
                    } else {
                        contactChildBirthday.setText(p.getChildBirthday());
                    }
                    LinearLayout infoList = (LinearLayout) v
                            .findViewById(R.id.contact_detail_child_info_list);
                    // One inflated container receives a TextView per entry of childClassInfo. The
                    // container is added to infoList even when the list is empty.
                    LinearLayout childClassInfo = (LinearLayout) inflater
                            .inflate(
                                    R.layout.contact_detail_list_item_parent,
                                    container, false);

                    // Margin, text size and color come from resources. The size is applied with
                    // COMPLEX_UNIT_PX because getDimensionPixelSize already returns pixels.
                    int topMargin = getResources()
                            .getDimensionPixelSize(
                                    R.dimen.preference_item_text_margin_top);

                    int textSize = getResources().getDimensionPixelSize(
                            R.dimen.preference_item_text_size);

                    int color1 = getResources().getColor(
                            R.color.contact_detail_black_color);
                    // With two class entries, two TextViews are stacked in the container, each
                    // with the same top margin.
                    for (int i = 0; i < p.childClassInfo.size(); i++) {
                        TextView tv = new TextView(engine.getCurActivity());
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        tv.setTextColor(color1);
                        tv.setText(p.childClassInfo.get(i));

                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        lp.topMargin = topMargin;
                        childClassInfo.addView(tv, lp);
                    }

                    infoList.addView(childClassInfo);

                    // The flower row is appended to infoList after the class container, so it sits
                    // below it.
                    childInfoFlowerView = inflater.inflate(
                            R.layout.contact_detail_child_info_last_item,
                            container, false);
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) childInfoFlowerView
                            .getLayoutParams();
                    childInfoFlowerView.setLayoutParams(lp);
                    infoList.addView(childInfoFlowerView);

                    sendMsgBtn = (RelativeLayout) v.findViewById(R.id.msg_rl);
                    callBtn = (RelativeLayout) v.findViewById(R.id.call_rl);

                    contactChildFlowerCount = (TextView) v
                            .findViewById(R.id.contact_child_flower_count);

                    // Checks the flower count on the current contact at tap time: zero shows a
                    // notice dialog, any other value opens the flower detail screen. Before the
                    // count reply arrives, flowerNum holds whatever the Parent object already had.
                    childInfoFlowerView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            Parent c = (Parent) mContact.getCurContact();

                            if (c.flowerNum == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                builder.setTitle(R.string.tip).setMessage(
                                        R.string.no_flower);

                                builder.setNegativeButton(R.string.yes, null);
                                builder.show();
                            } else {
                                engine.setState(MS_STATE_FLOWER_DETAIL);
                            }
                        }
                    });
                    // Asks the server for the parent's flower count by contact id. handleMessage
                    // stores the reply in flowerNum and writes it into contactChildFlowerCount.
                    SafflowerCountProtocol pro = new SafflowerCountProtocol();
                    pro.command = MSG_REQ_QUERY_SAFFLOWER_COUNT;
                    pro.parentID = p.getContactID();
                    engine.sendPack(new MSPackage(1,
                            0L, pro.clientPack()));

                } else if (c instanceof Teacher) {
                    // Preset teachers in state 1: avatar, name, alias, a personal-page row, phone
                    // and signature rows, a class list, and message and call buttons.
                    v = inflater.inflate(R.layout.contact_detail_teacher, container, false);

                    TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
                    topbar.setMode(1);
                    topbar.getTilte().setText(R.string.contact_detail);
                    topbar.getRightBtn().setBackgroundResource(
                            R.drawable.title_btn_contact_detail);
                    topbar.getRightBtn().setVisibility(View.GONE);
                    topbar.getLeftBtn().setOnClickListener(
                            new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    engine.backToLastState();
                                }
                            });
                    contact_detail_alias_edit_iv = (ImageView) v
                            .findViewById(R.id.contact_detail_alias_edit_iv);
                    contact_detail_alias_edit_iv
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showFunctionPopWindow(c);
                                }
                            });
                    // 联系人头像
                    Teacher t = (Teacher) c;

                    contactAvatar = (ImageView) v
                            .findViewById(R.id.contact_detail_avatar_teacher);
                    contactAvatar
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    browserPortrait(c.getAvatarAdress(),
                                            c.getAvatarAdressURL());
                                }
                            });

                    setAvartar(c, contactAvatar,
                            R.drawable.avatar_default_mid);

                    contactName = (TextView) v
                            .findViewById(R.id.contact_detail_name_teacher);
                    contactName.setText(t.getContactName());

                    contactAlias = (TextView) v
                            .findViewById(R.id.contact_detail_alias_teacher);
                    contactAlias.setText(t.getAlias());

                    LinearLayout infoList = (LinearLayout) v
                            .findViewById(R.id.contact_detail_teacher_info_list);

                    personalPage = (RelativeLayout) v
                            .findViewById(R.id.homepage_rl);

                    personalPage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            gotoPersonalPage(c);
                        }

                    });

                    // The phone row is inflated from the same template as the class list and left
                    // for setSignatureVisibleNew to fill or hide; the signature row is added after
                    // it.
                    infoListTeacherPhoneItem = (LinearLayout) inflater
                            .inflate(R.layout.contact_detail_list_item_teacher,
                                    container, false);
                    infoList.addView(infoListTeacherPhoneItem);

                    infoListTeacherSignItem = inflater.inflate(
                            R.layout.contact_detail_teacher_info_sign,
                            container, false);
                    infoList.addView(infoListTeacherSignItem);

                    contactSign = (TextView) infoListTeacherSignItem
                            .findViewById(R.id.contact_detail_teacher_sign);
                    contactSign.setText(t.getSignature());

                    // Runs after the phone and signature rows and contactSign exist, since
                    // setSignatureVisibleNew dereferences them for preset teachers.
                    getPersonalPageTopicCount();

                    LinearLayout teacherClassInfo = (LinearLayout) inflater
                            .inflate(
                                    R.layout.contact_detail_list_item_teacher,
                                    container, false);
                    // setBackgroundResource can replace a view's padding with the drawable's own,
                    // so left and top padding are read first and reapplied, with right and bottom
                    // mirrored from them.
                    int paddingDimen = teacherClassInfo.getPaddingLeft();
                    int paddingDimenTop = teacherClassInfo.getPaddingTop();
                    teacherClassInfo
                            .setBackgroundResource(R.drawable.is_item_last_normal);
                    teacherClassInfo.setPadding(paddingDimen, paddingDimenTop,
                            paddingDimen, paddingDimenTop);
                    int topMargin = getResources()
                            .getDimensionPixelSize(
                                    R.dimen.preference_item_text_margin_top);
                    int leftMargin = getResources().getDimensionPixelSize(
                            R.dimen.preference_item_text_margin_left);
                    int textSize = getResources().getDimensionPixelSize(
                            R.dimen.preference_item_text_size);
                    int color1 = getResources().getColor(
                            R.color.contact_detail_black_color);
                    // The first class entry fills the template's own class_info text; each later
                    // entry becomes an extra TextView with top and left margins. For three
                    // entries, one goes into the template and two views are added.
                    for (int i = 0; i < t.classInfo.size(); i++) {
                        if (i <= 0) {
                            TextView view1 = (TextView) teacherClassInfo
                                    .findViewById(R.id.class_info_title);
                            TextView info = (TextView) teacherClassInfo
                                    .findViewById(R.id.class_info);
                            info.setText(t.classInfo.get(i));
                        } else {
                            TextView tv = new TextView(engine.getCurActivity());
                            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                            tv.setTextColor(color1);
                            tv.setText(t.classInfo.get(i));
                            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                            lp.topMargin = topMargin;
                            lp.leftMargin = leftMargin;
                            teacherClassInfo.addView(tv, lp);
                        }
                    }

                    infoList.addView(teacherClassInfo);

                    sendMsgBtn = (RelativeLayout) v.findViewById(R.id.msg_rl);
                    callBtn = (RelativeLayout) v.findViewById(R.id.call_rl);
                    // The call row is shown only when the teacher's phone number is non-null and
                    // non-empty.
                    if (t.getPhonenumber() != null
                            && !t.getPhonenumber().equalsIgnoreCase("")) {
                        callBtn.setVisibility(View.VISIBLE);
                    } else {
                        callBtn.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Message and call buttons are fields set by whichever branch found them. A layout without
        // these rows leaves them unset, and the null checks then skip the wiring.
        if (sendMsgBtn != null) {
            sendMsgBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    writeMsg();
                }
            });
        }
        if (callBtn != null) {
            callBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the current contact at tap time and dials only when its phone number
                    // is non-empty. ACTION_CALL places the call directly and needs the CALL_PHONE
                    // permission.
                    Contact c = mContact.getCurContact();
                    if (c.getPhonenumber() != null && c.getPhonenumber().length() != 0) {
                        Intent phoneIntent = new Intent(
                                "android.intent.action.CALL", Uri.parse("tel:"
                                        + c.getPhonenumber()));
                        startActivity(phoneIntent);
                    }
                }
            });
        }

        refresh(true);

        return v;
    }

    /**
     * Same-school contacts are messaged by SMS through the system app. Every other contact opens
     * the in-app message thread, found by contact id and topic type 100 or created on the spot.
     */
    public void writeMsg() {

        Contact c = mContact.getCurContact();

        if (c instanceof SameSchoolContact) {
            sendSMS(c.getPhonenumber());
        } else {
            Topic t = MessageManager.getManager().getTopic(c.getContactID(),
                    (short) 100);
            // A new topic is titled with the contact's alias and stamped with the current time as
            // both creation time and latest receive time.
            if (t == null) {
                t = new Topic(c.getContactID(), (short) 100);
                t.setTopicTilte(c.getAlias());
                t.mLatestRecTime = new Date(System.currentTimeMillis());
                t.mCreateTime = new Date(System.currentTimeMillis());
            }
            MessageManager.getManager().setCurTopic(t);
            engine.setState(MS_STATE_MESSAGE_CONTENT);
        }
    }

    /**
     * Opens the system SMS composer addressed to number through an ACTION_VIEW "smsto:" URI, with
     * an empty body extra.
     */
    private void sendSMS(String number) {
        Uri uri = Uri.parse("smsto:" + number);
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, uri);
        sendIntent.putExtra("sms_body", "");
        startActivity(sendIntent);
    }

    /**
     * Dispatches server replies by the class of the "pack" entry in the bundle. The flower-count
     * branch casts the current contact to Parent, which holds when the request came from the
     * preset-parent branch.
     */
    @Override
    public void handleMessage(android.os.Bundle bundle) {

        AbstractProtocol pack = (AbstractProtocol) bundle.get("pack");
        // The logged-in user's id scopes every database query and delete in the custom-delete
        // branch.
        long userId = UserManager.getInstance().getUserInfo().getUserId();
        if (pack instanceof SafflowerCountProtocol) {
            Parent p = (Parent) mContact.getCurContact();
            p.flowerNum = ((SafflowerCountProtocol) pack).totalCount;
            contactChildFlowerCount
                    .setText(p.flowerNum + "朵小红花");

            cancelInProgress();
        } else if (pack instanceof ContactAddRequestProtocol) {
            // Progress is cancelled before either outcome dialog is built.
            cancelInProgress();
            ContactAddRequestProtocol pro = (ContactAddRequestProtocol) pack;

            // A non-zero error code shows the server's errorInfo text, and the screen stays open.
            if (pro.errorCode != 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.tip).setMessage(pro.errorInfo);

                builder.setNegativeButton(R.string.confirm, null);
                builder.show();
            } else {
                // On success the message depends on whether the contact requires verification: a
                // waiting notice or a success notice. Confirming either one returns to the
                // previous state.
                Contact c = mContact.getCurContact();
                if (c.isbAddFriendCheck()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.tip)
                            .setMessage(R.string.wait_contact_verify);
                    builder.setNegativeButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    engine.backToLastState();
                                }

                            });
                    builder.show();
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.tip)
                            .setMessage(R.string.add_contact_success);
                    builder.setNegativeButton(R.string.confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    engine.backToLastState();
                                }

                            });
                    builder.show();

                }
            }
        } else if (pack instanceof ContactCustomDeleteProtocol) {

            // A successful delete reply carries the relation id sent by the pop-up, which is
            // matched against contact_server_id. The matching row gives the local contact_id,
            // which then keys group membership, the contact, teacher and parent info tables and
            // the message topic.
            ContactCustomDeleteProtocol pro = (ContactCustomDeleteProtocol) pack;
            if (pro.errorCode == 0) {
                String[] id = { pro.contactId + "", userId + "" };
                Cursor result = db
                        .rawQuery(
                                "select * from contact_table where contact_server_id = ? and userId=? ",
                                id);

                // If no local row matches, nothing local is removed, but the success dialog still
                // appears.
                if (result.getCount() > 0) {
                    result.moveToFirst();
                    long local_id = result.getLong(result
                            .getColumnIndex("contact_id"));
                    result.close();
                    String[] id1 = { local_id + "", userId + "" };
                    result = db
                            .rawQuery(
                                    "select * from group_member_table where group_member_id =?  and userId=? ",
                                    id1);
                    // For each group the contact belongs to, the contact object is removed from
                    // that group's in-memory member list. This runs before the contact is dropped
                    // from the list and cache map below.
                    result.moveToFirst();
                    while (!result.isAfterLast()) {

                        long id2 = result.getLong(result
                                .getColumnIndex("group_id"));
                        mContact.getGroup(id2).mGroupMembers.remove(mContact
                                .getAContact(local_id));

                        result.moveToNext();
                    }

                    Contact c = mContact.getAContact(local_id);
                    if (c != null) {
                        mContact.getContactList().remove(c);
                        mContact.removeContactInCacheMap(c);
                    }

                    // Database rows are deleted after the in-memory cleanup, in this order: group
                    // membership, contact, teacher info, parent info, each limited to the
                    // logged-in user.
                    db.execSQL(
                            "delete from group_member_table where group_member_id=? and userId=? ",
                            id1);
                    db.execSQL(
                            "delete from contact_table where contact_id=? and userId=? ",
                            id1);
                    db.execSQL(
                            "delete from teacher_info_table where contact_id=? and userId=? ",
                            id1);
                    db.execSQL(
                            "delete from parent_info_table where contact_id=? and userId=? ",
                            id1);

                    // The message topic with this contact, if any, is removed. Any unread count in
                    // it is first passed to notifyReadMsg and engine.nofityMsg is called before
                    // delTopic.
                    Topic t = MessageManager.getManager().getTopic(
                            local_id,
                            (short) 100);
                    if (t != null) {
                        if (t.unReadMsg > 0) {
                            MessageManager.getManager().notifyReadMsg(
                                    t.unReadMsg);
                            engine.nofityMsg();
                        }
                        MessageManager.getManager().delTopic(t);
                    }

                }

                // Closes whichever cursor result holds: the contact lookup when nothing matched,
                // otherwise the group-member cursor, since the first one was closed above.
                result.close();
                cancelInProgress();
                // Confirming the success dialog switches to MS_STATE_TOPIC instead of going back
                // to the previous state.
                new AlertDialog.Builder(
                        engine.getCurActivity())
                        .setTitle(getString(R.string.tip))
                        .setMessage(R.string.contact_delete_ok)
                        .setPositiveButton(getString(R.string.confirm),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        engine.setState(MS_STATE_TOPIC, false);
                                    }

                                }).show();
            } else {
                // On failure the server's errorInfo is shown as a short toast, and no local data
                // is touched.
                cancelInProgress();
                NewDataToast.makeToast(context, pro.errorInfo,
                        Toast.LENGTH_SHORT).show();
            }
        } else if (pack instanceof HomePageTopicCountProtocol) {
            // A failed remote count falls back to the locally cached count from TopicListManager;
            // either way setPersonalLayout receives the result.
            HomePageTopicCountProtocol pro = (HomePageTopicCountProtocol) pack;
            int count;
            if (pro.errorCode == 0) {
                count = pro.topicCount;
                AppLogger.i("dcc", "topic count = " + count);
            } else {
                count = TopicListManager.getInstance().getTopicCount(
                        mContact.getCurContact().getContactID());
            }
            setPersonalLayout(count);
        }
    }

    @Override
    public void refresh(boolean init) {}

    /**
     * Handles the reply to the same-school confirm. The "pack" entry is cast to
     * ContactAddConfirmProtocol; on error code 0 the contact becomes friend state 1, the add
     * button is updated and the screen goes back. A non-zero code leaves the state and the
     * progress indicator as they are.
     */
    @Override
    public void refresh(boolean init, Object bundle) {
        AppLogger.i("dcc", "refresh");
        ContactAddConfirmProtocol pack = (ContactAddConfirmProtocol) ((Bundle) bundle)
                .get("pack");
        if (pack != null) {

            if (pack.errorCode == 0) {
                if (pack instanceof ContactAddConfirmProtocol) {
                    Contact c = mContact.getCurContact();
                    c.setContactFriendState((byte) 1);
                    cancelInProgress();

                    final long contactUserId = c.getContactID();
                    // With the state now 1, controlSameSchoolBtn marks the button as added and
                    // disabled and removes the id from the stored pending list.
                    controlSameSchoolBtn(contactUserId);

                    engine.backToLastState();

                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
            android.content.Intent data) {}

    /**
     * Builds the bottom pop-up for the given contact. Alias change is offered in every case.
     * Delete is hidden for preset teachers, parents and official accounts, shown for non-preset
     * contacts, and hidden for official accounts in every case. Cancel closes the pop-up.
     */
    private void showFunctionPopWindow(final Contact c) {
        functionPopWindowLayout = LayoutInflater.from(engine.getCurActivity())
                .inflate(R.layout.contact_detail_pop_window, null);
        Button friendmark_btn = (Button) functionPopWindowLayout
                .findViewById(R.id.friend_remark_btn);
        Button delete_friend_btn = (Button) functionPopWindowLayout
                .findViewById(R.id.delete_friend_btn);

        Button cancel_btn = (Button) functionPopWindowLayout
                .findViewById(R.id.cancel_btn);
        if (c.isPreset()) {
            if ((c instanceof Teacher) || (c instanceof Parent) || (c instanceof OfficialAccount)) {
                delete_friend_btn.setVisibility(View.GONE);
            }
        } else {
            delete_friend_btn.setVisibility(View.VISIBLE);
        }
        friendmark_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Alias editing is a separate screen; the pop-up is dismissed after the state
                // change.
                engine.setState(MS_STATE_CHANGE_CONTACT_ALIAS);
                functionPopWindow.dismiss();
            }
        });

        if (c instanceof OfficialAccount) {
            delete_friend_btn.setVisibility(View.GONE);
        }
        delete_friend_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                functionPopWindow.dismiss();

                // A delete tap opens the confirmation only for non-preset contacts; for preset
                // contacts it just closes the pop-up.
                if (!c.isPreset()) {
                    new AlertDialog.Builder(
                            engine.getCurActivity())
                            .setTitle(getString(R.string.tip))
                            .setMessage(R.string.confirm_delete_contact)
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            ContactCustomDeleteProtocol pro = new ContactCustomDeleteProtocol();
                                            pro.command = USER_REQ_CONTACT_CUSTOM_DEL;
                                            // The relation id goes out, and the reply handler
                                            // matches it against contact_server_id.
                                            pro.contactId = c.getContactRelaID();
                                            engine.sendPack(new MSPackage(
                                                    1,
                                                    0L, pro
                                                            .clientPack()));
                                            showInProgress(R.string.wait, true,
                                                    true);

                                            dialog.dismiss();
                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            dialog.dismiss();
                                        }
                                    }).show();

                }
            }
        });

        cancel_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                functionPopWindow.dismiss();
            }
        });

        // Created once as focusable. The background drawable lets touches outside the pop-up and
        // Back dismiss it.
        if (functionPopWindow == null) {
            functionPopWindow = new PopupWindow(functionPopWindowLayout,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

            functionPopWindow.setAnimationStyle(R.style.popuStyle);
            functionPopWindow.setBackgroundDrawable(new BitmapDrawable());
        }

        // Anchored to the activity's decor view at the bottom, spanning the full width.
        functionPopWindow.showAtLocation(engine.getCurActivity().getWindow()
                .getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Opens the contact's forum personal page after storage checks. An unmounted card and a card
     * with too little space each get their own toast, and nothing opens.
     */
    private void gotoPersonalPage(Contact c) {

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {

            // 20 MB of free external storage is required
            if (ImageUtils.getUsableSpace(Environment
                    .getExternalStorageDirectory()) < 20971520L) {
                Toast.makeText(engine.getCurActivity(),
                        getString(R.string.tip_sdcard_nomore_space_personal),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The shared manager is filled with the contact's id, alias, avatar URL and a
                // from-page type of 2 before the state change.
                PersonalParamManager paramManager = PersonalParamManager
                        .getInstance();
                paramManager.setUserId(c.getContactID());
                paramManager.setUserName(c.getAlias());
                paramManager.setAvatarUrl(c.getAvatarAdressURL());
                paramManager
                .setFromPageType(2)
                ;
                engine.setState(MS_STATE_FORUM_PERSONAL_PAGE);
            }
        } else {
            Toast.makeText(engine.getCurActivity(),
                    getString(R.string.tip_sdcard_cannot_use_2),
                    Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Opens the portrait browser for the current contact. The avatar URL is normalised by
     * Util.getParsedAvatarUrl, and the local address is built from that result.
     */
    private void browserPortrait(String path, String url) {
        if (!Util.checkSDExists()) {
            Toast.makeText(engine.getCurActivity(),
                    getString(R.string.tip_sdcard_cannot_use),
                    Toast.LENGTH_SHORT).show();
        } else {
            Contact c = mContact.getCurContact();
            String newUrlString = Util.getParsedAvatarUrl(false, url);
            String newAddress = Util.buildAvatarAdresses(newUrlString);

            PortraitBrowserManager mPortraitBrowserManager = PortraitBrowserManager
                    .getInstance();
            mPortraitBrowserManager.setPortraitPath(newAddress);
            mPortraitBrowserManager.setPortraitUrl(newUrlString);
            mPortraitBrowserManager.setContactId(c.getContactID());
            // The pub-account flag is set explicitly either way, so a value left in the shared
            // manager by an earlier call does not carry over.
            if (c instanceof OfficialAccount) {
                mPortraitBrowserManager.setPubAccount(true);
            } else {
                mPortraitBrowserManager.setPubAccount(false);
            }
            engine.setState(MS_STATE_PORTRAIT_BROWSER);
        }
    }

    /**
     * Updates the signature rows, then gets the topic count: remotely when the network is up, with
     * the reply handled in handleMessage, otherwise from TopicListManager's local count.
     */
    private void getPersonalPageTopicCount() {
        setSignatureVisibleNew();
        if (checkNetConnected()) {
            getPersonalPageTopicCountRemote();
        } else {
            int count = TopicListManager.getInstance().getTopicCount(
                    mContact.getCurContact().getContactID());
            setPersonalLayout(count);
        }

    }

    /**
     * Fills or hides signature and phone rows for friend states 1 and 3, skipping official
     * accounts and state 0. Non-preset contacts use the simple layout's sign row, and preset
     * state-1 teachers use the teacher rows; other cases change nothing.
     */
    private void setSignatureVisibleNew() {
        Contact c = mContact.getCurContact();
        if (!(c instanceof OfficialAccount) && c.getContactFriendState() != 0) {

            if (c.getContactFriendState() == 1
                    || c.getContactFriendState() == 3) {
                if (!c.isPreset()) {
                    if (isEmptyString(c.getSignature())) {

                        contact_detail_sign_rl.setVisibility(View.GONE);
                    } else {
                        contactSign.setText(c.getSignature());
                        // A visible signature row gets the is_item_first_normal background, with
                        // vertical padding cleared and the left padding reused on both sides.
                        int paddingDimen = contact_detail_sign_rl
                                .getPaddingLeft();
                        contact_detail_sign_rl
                                .setBackgroundResource(R.drawable.is_item_first_normal);
                        contact_detail_sign_rl.setPadding(paddingDimen, 0,
                                paddingDimen, 0);
                    }

                } else {

                    // Only preset Teacher contacts in state 1 are handled here.
                    if (c.getContactFriendState() == 1
                            && !(c instanceof Parent) && c instanceof Teacher) {
                        Teacher t = (Teacher) c;

                        // With a phone number, the phone row gets the is_item_normal background,
                        // the phone label and number, and becomes visible. The signature row is
                        // shown after it only if a signature exists.
                        if ((t.getPhonenumber() != null && !t.getPhonenumber()
                                .equalsIgnoreCase(""))) {
                            LinearLayout bg = (LinearLayout) infoListTeacherPhoneItem
                                    .findViewById(R.id.list_item_bg);
                            int paddingDimen = bg.getPaddingLeft();
                            int paddingDimenTop = bg.getPaddingTop();
                            bg.setBackgroundResource(R.drawable.is_item_normal);
                            bg.setPadding(paddingDimen, paddingDimenTop,
                                    paddingDimen, paddingDimenTop);
                            TextView title = (TextView) infoListTeacherPhoneItem
                                    .findViewById(R.id.class_info_title);
                            TextView info = (TextView) infoListTeacherPhoneItem
                                    .findViewById(R.id.class_info);
                            title.setText(R.string.phone_number);
                            info.setText(t.getPhonenumber());
                            infoListTeacherPhoneItem.setVisibility(View.VISIBLE);

                            if (isEmptyString(t.getSignature())) {
                                infoListTeacherSignItem.setVisibility(View.GONE);
                            } else {
                                contactSign.setText(t.getSignature());
                                infoListTeacherSignItem
                                        .setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Without a phone number the phone row is hidden, and the signature
                            // row, when shown, takes the is_item_normal background with its
                            // padding restored.
                            RelativeLayout bg = (RelativeLayout) infoListTeacherSignItem
                                    .findViewById(R.id.contact_detail_teacher_sign_bg);

                            infoListTeacherPhoneItem.setVisibility(View.GONE);
                            if (isEmptyString(t.getSignature())) {

                                infoListTeacherSignItem.setVisibility(View.GONE);

                            } else {
                                contactSign.setText(t.getSignature());

                                infoListTeacherSignItem
                                        .setVisibility(View.VISIBLE);
                                int paddingDimenLeft = bg.getPaddingLeft();
                                int paddingDimenTop = bg.getPaddingTop();
                                bg.setBackgroundResource(R.drawable.is_item_normal);
                                bg.setPadding(paddingDimenLeft, paddingDimenTop,
                                        paddingDimenLeft, paddingDimenTop);
                            }

                        }

                    }
                }
            }

        }
    }

    private void setPersonalLayout(int personalTopicCnt) {
        // The topic count is not shown on this screen.
    }

    /**
     * Requests the contact's forum topic count. The packet is sent only when clientPack returns
     * data, and the reply reaches handleMessage as a HomePageTopicCountProtocol.
     */
    private void getPersonalPageTopicCountRemote() {
        AppLogger.i("dcc",
                "getPersonalPageTopicCountRemote");
        HomePageTopicCountProtocol protocol = new HomePageTopicCountProtocol();
        protocol.command = USER_REQ_GET_HOMEPAGE_TOPIC_COUNT;
        protocol.userId = mContact.getCurContact().getContactID();

        byte[] data = protocol.clientPack();
        if (data != null) {
            engine.sendPack(new MSPackage(1,
                    0L, data));
        }
    }

    /**
     * If the current message topic is no longer known to MessageManager by its id, the screen
     * moves to MS_STATE_TOPIC.
     */
    @Override
    public void checkCurState() {
        Topic t = MessageManager.getManager().getCurTopic();
        if (t != null) {
            if (MessageManager.getManager().getTopic(t.mTopicId) == null) {
                engine.setState(MS_STATE_TOPIC, false);
            }
        }
    }

    /**
     * Loads the pending id string for the logged-in user and seeds verifyIdsBuffer from it, or
     * starts an empty buffer when none is stored.
     */
    private void initVerifyData() {
        long userId = UserManager.getInstance().getUserInfo().getUserId();
        verifyIds = PreferenceUtils.getInstance().getVerifyIds(userId);

        if (verifyIds != null) {
            verifyIdsBuffer = new StringBuffer(verifyIds);
        } else {
            verifyIdsBuffer = new StringBuffer();
        }
    }

    /**
     * Sets the same-school add button's label and enabled state from the current contact's friend
     * state. It does nothing when the button was never found, as in other layouts, or when there
     * is no current contact.
     */
    private void controlSameSchoolBtn(long contactUserId) {
        Contact c = mContact.getCurContact();

        if (add_contact_btn != null && c != null) {
            long loginUserId = UserManager.getInstance().getUserInfo()
                    .getUserId();
            switch (c.getContactFriendState()) {
            // State 0: enabled, so a click sends a confirm.
            case 0:
                add_contact_btn.setText("通过验证");
                add_contact_btn.setEnabled(true);
                break;
            // State 1: disabled. When the stored list is null or contains the id's digits
            // anywhere, the id is removed from preferences and verifyIds is reloaded.
            case 1:
                add_contact_btn.setText("已添加");
                if (verifyIds == null
                        || verifyIds.indexOf(String.valueOf(contactUserId)) >= 0) {
                PreferenceUtils.getInstance().delVerifyId(loginUserId,
                        contactUserId);
                verifyIds = PreferenceUtils.getInstance().getVerifyIds(loginUserId);
                }
                add_contact_btn.setEnabled(false);
                break;
            // State 3: disabled with the waiting label.
            case 3:
                add_contact_btn.setText("等待验证");
                add_contact_btn.setEnabled(false);
                break;
            // State 4: disabled if ",<id>*" is pending, otherwise enabled for a new request. With
            // ",123*" stored, contact 123 is disabled and contact 12 is enabled.
            case 4:
                if (verifyIds == null) {
                    add_contact_btn.setText("加为好友");
                    add_contact_btn.setEnabled(true);
                } else {
                    if (verifyIds.indexOf("," + contactUserId + "*") >= 0) {
                        add_contact_btn.setText("等待验证");
                        add_contact_btn.setEnabled(false);
                    } else {
                        add_contact_btn.setText("加为好友");
                        add_contact_btn.setEnabled(true);
                    }
                }
                break;

            // Other states leave the button as the layout or an earlier call set it.
            default:
                break;
            }

        }
    }
}
