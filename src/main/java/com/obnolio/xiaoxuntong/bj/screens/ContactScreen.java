/*
 * Shows the user's contacts as one scrolling list, built from the in-memory MSContact store in
 * either a teacher layout or a parent layout. ContactListAdapter draws each entry type with its
 * own row style and section header, and a side letter bar jumps to contacts by pinyin initial.
 * Typing in the search bar swaps the adapter to results queried from the class, group and contact
 * tables; clearing the text swaps the full list back. Long-press menus send delete requests to the
 * server, and handleMessage applies each reply to the local database and MSContact before refresh
 * rebuilds the list from scratch.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactCustomDeleteProtocol;
import com.obnolio.microschool.protocol.ContactGroupDeleteProtocol;
import com.obnolio.microschool.protocol.ContactQuickGroupCreateProtocol;
import com.obnolio.microschool.protocol.ContactSchoolTeacherProtocol;
import com.obnolio.microschool.protocol.SchoolInfo;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Family;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.Receiver;
import com.obnolio.xiaoxuntong.bj.contact.SchoolClass;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.ContactManager;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.PinYinSearchTool;
import com.obnolio.xiaoxuntong.bj.util.StringUtils;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.ExpandAnimation;
import com.obnolio.xiaoxuntong.bj.widget.MyLetterListView;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The engine drives the screen: taps call engine.setState with a state constant, and server
 * replies come back through handleMessage, which updates the store and then calls refresh.
 */
@SuppressLint("HandlerLeak")
public class ContactScreen extends ScreenBase implements SQL_DEF, CMD {
    public static final String TAG = ContactScreen.class.getCanonicalName();
    /**
     * Used only for the 10-second wait after a group delete request; the letter overlay is timed
     * through the separate handler field.
     */
    final private Handler mHandler = new Handler();
    private ListView contactGroupList;
    private ContactListAdapter contactListAdapter;
    /**
     * Position of the last tapped row. onSaveInstanceState saves it, and onCreateView restores it
     * as the list selection when the view is rebuilt.
     */
    private int curSelection;
    private MSContact mContact;
    private SQLiteDatabase db;
    private EditText searchBar;
    private TextView no_search_result_tv = null;
    // 字母列表
    private MyLetterListView letterListView;
    // 列表信息
    private Vector<Receiver> allContactList;
    /**
     * Schools from the last ContactSchoolTeacherProtocol reply. It stays null until that reply
     * arrives, and until then the teacher list has no school rows.
     */
    private List<SchoolInfo> sameSchoolInfos;
    private TextView overlay;// 对话框首字母textview
    private OverlayThread overlayThread;// 显示首字母对话框
    private Handler handler;
    /**
     * Maps a child id to the Family that gathers that child's parents. getTeacherContactList
     * clears and refills it on every run, so it only reflects the latest build.
     */
    private Map<Long, Family> childIdsMap = new HashMap<Long, Family>();

    private Button clearSearchBtn;

    Context context;

    /**
     * Index, within a Family's parent list, of the sub-row that was last long-pressed. The context
     * menu code reads it to pick the parent to name or delete. Only sub-row long presses set it,
     * so otherwise it keeps its previous value.
     */
    private int longClickItemPos = 0;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the last tapped position is kept; the search text and whether search results were
        // showing are not saved.
        outState.putInt("pos", curSelection);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (engine.getCurActivity() != null){
            // Pan mode moves the window instead of resizing it when the keyboard opens for the
            // search bar, so the list keeps its height.
            engine.getCurActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        mContact = MSContact.getContact();
        db = MSsqlite.getDb();
        View v = inflater.inflate(R.layout.contact_list, container, false);
        // This view context is used for the dialogs, for the window manager and for the overlay
        // window later removed in pause.
        context = v.getContext();
        // 标题
        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.contacts_txt);
        topbar.getLeftBtn().setVisibility(View.VISIBLE);
        topbar.getLeftBtn().setBackgroundResource(
                R.drawable.title_btn_sync_contact);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showRefreshContactDialog();
            }
        });
        topbar.getRightBtn().setBackgroundResource(
                R.drawable.title_btn_add_contact);
        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                engine.setState(MS_STATE_INPUT_PHONE_NUMBER);
            }
        });
        // 初始化列表
        contactGroupList = (ListView) v.findViewById(R.id.contact_group_list);
        // The adapter starts with the search flag off, so section headers are drawn for the full
        // list.
        contactListAdapter = new ContactListAdapter(container.getContext());
        contactListAdapter.setSearchFlag(false);
        letterListView = (MyLetterListView) v.findViewById(R.id.letter_list_view);
        letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
        // 初始化字母对话框
        overlay = (TextView) inflater.inflate(R.layout.overlay, null);
        overlay.setVisibility(View.INVISIBLE);
        // The overlay is a separate application window that can take neither focus nor touches, so
        // the large initial letter floats over the list without blocking scrolling or the letter
        // bar.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        try {
            // If the window cannot be added, the error is printed and setup continues; pause
            // catches the matching failure when it removes the view.
            windowManager.addView(overlay, lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
        handler = new Handler();
        overlayThread = new OverlayThread();

        // The engine version decides which of the two list builders fills allContactList; refresh
        // makes the same choice.
        if (engine.isTeacherVersion()) {
            allContactList = getTeacherContactList();
        } else {
            allContactList = getParentContactList();
        }
        contactListAdapter.setList(allContactList);

        if (savedInstanceState != null) {
            int pos = savedInstanceState.getInt("pos");
            // pos is the saved curSelection. getInt yields 0 when the key is absent, which also
            // passes this check.
            if (pos >= 0) {
                contactGroupList.setSelection(pos);
            }
        }

        contactGroupList.setAdapter(contactListAdapter);
        // The letter bar shows only initials that some contact in the list actually has, as
        // collected by getListNameFirstLetters.
        letterListView.setLetter(contactListAdapter.getListNameFirstLetters());

        contactGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    final int position, long id) {
                // The receiver type picks the next screen: 2 opens the new-contact list, 6 a
                // school's contacts, 0 a group's members, 1 a contact's details or a family's
                // expansion, 3 details, 4 the public account list and 5 the custom group list.
                final Receiver r = (Receiver) contactListAdapter.getItem(position);
                curSelection = position;
                if (r.getReciverType() == 2) {
                    engine.setState(MS_STATE_NEW_CONTACT_LIST);
                } else if (r.getReciverType() == 6) {
                    showInProgress("请稍后", true, true);
                    Contact c = (Contact) r;
                    // sameSchoolInfos is not null here, because getTeacherContactList adds type 6
                    // rows only when it holds at least one school.
                    engine.setState(MS_STATE_CONTACT_SAME, c.getContactID(), sameSchoolInfos.size());
                } else if (r.getReciverType() == 0) {
                    mContact.setCurGroup((Group) r);
                    engine.setState(MS_STATE_GROUP_MEMBER_LIST);
                } else if (r.getReciverType() == 1) {
                    if(r instanceof Family){
                        // 展开动画
                        final ImageView expandControlIv = (ImageView) view.findViewById(R.id.contact_expand_control_iv);
                        final Family f = (Family) r;
                        // Animates the sub-row container over 500 ms. The opened flag and the
                        // arrow icon change only when the animation ends, so a getView pass during
                        // the animation still sees the old state.
                        ExpandAnimation expandAni = new ExpandAnimation(view.findViewById(R.id.expand_container_ll), 500);
                        expandAni.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation arg0) {
                            }
                            @Override
                            public void onAnimationRepeat(Animation arg0) {
                            }
                            @Override
                            public void onAnimationEnd(Animation arg0) {
                                if(f.isOpened()){
                                    f.setOpened(false);
                                    expandControlIv.setImageResource(R.drawable.check_btn_expand_show);
                                } else {
                                    f.setOpened(true);
                                    expandControlIv.setImageResource(R.drawable.check_btn_expand_hidden);
                                }
                            }
                        });
                        view.findViewById(R.id.expand_container_ll).startAnimation(expandAni);
                    } else {
                        // A type 1 row that is not a family is a single contact and goes straight
                        // to the detail screen.
                        mContact.setCurContact((Contact) r);
                        engine.setState(MS_STATE_CONTACT_DETAIL);
                    }
                } else if (r.getReciverType() == 3) {
                    Contact c = (Contact) r;
                    mContact.setCurContact(c);
                    engine.setState(MS_STATE_CONTACT_DETAIL);
                } else if (r.getReciverType() == 4) {
                    engine.setState(MS_STATE_PUBACCOUNT_LIST);
                } else if (r.getReciverType() == 5) {
                    engine.setState(MS_STATE_CUSTOM_GROUP_LIST);
                }
            }
        });

        // Long presses on rows open the menu built in onCreateContextMenu. Row bodies and family
        // sub-rows forward their own long presses here through performLongClick on the row view.
        registerForContextMenu(contactGroupList);

        no_search_result_tv = (TextView) v.findViewById(R.id.no_search_result_tv);

        // 联系人名字查找
        searchList = new Vector<Receiver>();
        searchBar = (EditText) v.findViewById(R.id.contact_search_bar);
        // The text is set before the watcher is attached, so clearing it here does not run a
        // search.
        searchBar.setText("");

        clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
        clearSearchBtn.setVisibility(View.GONE);

        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Any non-empty text switches to search mode: the clear button shows, the letter
                // bar hides, and the adapter shows searchList without section headers.
                if (s.length() != 0) {
                    clearSearchBtn.setVisibility(View.VISIBLE);
                    letterListView.setVisibility(View.GONE);
                    // Refills searchList in place. The empty-result label is then shown when
                    // nothing matched.
                    getSearchConatct(s.toString());
                    if (searchList != null && searchList.size() > 0) {
                        no_search_result_tv.setVisibility(View.GONE);
                    } else {
                        no_search_result_tv.setVisibility(View.VISIBLE);
                    }
                    // The adapter keeps a reference to searchList itself, so each later search
                    // refills the same vector the adapter is already showing.
                    contactListAdapter.setList(searchList);
                    contactListAdapter.setSearchFlag(true);
                    contactListAdapter.notifyDataSetChanged();
                } else {
                    // Empty text restores the full list with headers and shows the letter bar
                    // again.
                    clearSearchBtn.setVisibility(View.GONE);
                    letterListView.setVisibility(View.VISIBLE);
                    contactListAdapter.setList(allContactList);
                    contactListAdapter.setSearchFlag(false);
                    contactListAdapter.notifyDataSetChanged();
                    no_search_result_tv.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        clearSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the text to empty also fires onTextChanged, which repeats this reset and
                // hides the letter bar's replacement label.
                clearSearchBtn.setVisibility(View.GONE);
                contactListAdapter.setList(allContactList);
                contactListAdapter.setSearchFlag(false);
                contactListAdapter.notifyDataSetChanged();
                searchBar.setText("");
            }
        });

        // Only the teacher layout asks the server for school entries. The reply arrives in
        // handleMessage, fills sameSchoolInfos and triggers refresh, which then adds one row per
        // school.
        if (engine.isTeacherVersion())
            protocolSendTeacher();

        engine.notifyShowScreenFinish();

        return v;
    }

    //关键字查找
    public Vector<Receiver> searchList = null;

    /**
     * Refills searchList with classes, then groups, then contacts whose name or pinyin name
     * contains the query, limited to the current user's rows. The database supplies only ids; each
     * entry added is the cached object from MSContact, so search rows are the same instances as in
     * the full list. For example the query ab matches a class named lab through class_name like
     * '%ab%'. A null or empty query leaves the list empty.
     */
    public void getSearchConatct(String condition) {
        long userId = UserManager.getInstance().getUserInfo().getUserId();
        // Clearing comes first, so old results never mix with new ones, even on the early return.
        searchList.clear();
        if (condition == null || condition.equals("")) {
            return;
        }
        // 去掉单引号，避免破坏拼接的查询语句
        String s = condition.replace("'", "");
        String[] classprojection = new String[]{"class_id", "class_name",
                "class_pinyin_name", "userId"};
        String classSelection = "(class_name like '%" + s
                + "%' or class_pinyin_name like '%"
                + PinYinSearchTool.getPYSearchRegExp(s, "%") + "%') and " +
                "userId=" + userId;
        Cursor cur = db.query("class_table", classprojection, classSelection,
                null, null, null, null, null);
        // On an empty cursor, moveToFirst leaves the position past the end, so the loop below runs
        // zero times.
        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            long id = cur.getLong(cur.getColumnIndex("class_id"));
            // The class object comes from MSContact by id rather than being built from the cursor
            // columns.
            SchoolClass c = mContact.getClass(id);
            searchList.add(c);
            cur.moveToNext();
        }
        cur.close();

        String[] groupProjection = new String[]{"group_id", "group_name",
                "group_pinyin_name", "userId"};
        String groupSelection = "(group_name like '%" + s
                + "%' or group_pinyin_name like '%"
                + PinYinSearchTool.getPYSearchRegExp(s, "%") + "%') and " +
                "userId=" + userId;
        cur = db.query("group_table", groupProjection, groupSelection, null,
                null, null, null, null);
        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            long id = cur.getLong(cur.getColumnIndex("group_id"));
            Group c = mContact.getGroup(id);
            searchList.add(c);
            cur.moveToNext();
        }
        cur.close();

        String[] projection = new String[]{"contact_id", "contact_name",
                "contact_aliass", "contact_pinyin_name", "contact_type"};

        // Contacts of type 4 never appear in results. A contact matches on its name, its alias or
        // its pinyin name.
        String selection = "contact_type<>" + 4
                + " and ( contact_name like " + "'%" + s + "%'"
                + " or contact_aliass like " + "'%" + s + "%'" + " or "
                + "contact_pinyin_name like '%" + PinYinSearchTool.getPYSearchRegExp(s, "%") + "%' )  " +
                "and userId=" + userId;

        cur = db.query("contact_table", projection, selection, null, null, null, null, null);
        cur.moveToFirst();
        while (cur.isAfterLast() == false) {
            long id = cur.getLong(cur.getColumnIndex("contact_id"));
            Contact c = mContact.getAContact(id);
            searchList.add(c);
            cur.moveToNext();
        }
        cur.close();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                .getMenuInfo();
        // info.position indexes the adapter's current list, which is searchList while a search is
        // showing.
        final Receiver t = (Receiver) contactListAdapter.getItem(info.position);
        switch (item.getItemId()) {
            // Item id 1 is added by onCreateContextMenu only for type 1 rows, and here it deletes
            // a contact after confirmation.
            case 1:
                if (t.getReciverType() == 1) {
                    Contact c;
                    // For a family row the contact acted on is the parent whose sub-row was
                    // long-pressed, taken from longClickItemPos.
                    if(t instanceof Family){
                        Family f = (Family) t;
                        c = (Contact) f.getParentList().get(longClickItemPos);
                    } else {
                        c = (Contact) t;
                    }

                    // Preset contacts are never deleted. A tip dialog is shown for teachers and
                    // parents, and break leaves the switch before any request is sent.
                    if (c.isPreset()) {
                        if (c instanceof Teacher) {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.tip)
                                    .setMessage(R.string.delete_preset_teacher_contact_tip)
                                    .setPositiveButton(R.string.yes, null)
                                    .show();

                        } else if (c instanceof Parent) {
                            new AlertDialog.Builder(context)
                                    .setTitle(R.string.tip)
                                    .setMessage(R.string.delete_preset_parent_contact_tip)
                                    .setPositiveButton(R.string.yes, null)
                                    .show();
                        }
                        break;
                    }
                    final Contact cc = c;
                    new AlertDialog.Builder(engine.getCurActivity())
                            .setTitle(getString(R.string.tip))
                            .setMessage(R.string.confirm_delete_contact)
                            .setPositiveButton(getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            ContactCustomDeleteProtocol pro = new ContactCustomDeleteProtocol();
                                            pro.command = USER_REQ_CONTACT_CUSTOM_DEL;
                                            // The request carries the relation id. handleMessage
                                            // looks up the reply's contactId in the
                                            // contact_server_id column to find the local row.
                                            pro.contactId = cc.getContactRelaID();
                                            engine.sendPack(new MSPackage(1, 0L, pro.clientPack()));
                                            showInProgress(R.string.wait, true, true);
                                            dialog.dismiss();

                                        }
                                    })
                            .setNegativeButton(getString(R.string.cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                }
                break;
            case 2:
                // Item id 2 deletes a group. Classes also appear as type 0 rows but only get a
                // tip; every other group goes through the confirmation dialog.
                if (t.getReciverType() == 0) {
                    if (t instanceof SchoolClass) {
                        new AlertDialog.Builder(context)
                                .setTitle(R.string.tip)
                                .setMessage(R.string.delete_preset_class_contact_tip)
                                .setPositiveButton(R.string.yes, null)
                                .show();
                    } else {
                        final Group g = (Group) t;
                        new AlertDialog.Builder(engine.getCurActivity())
                                .setTitle(getString(R.string.tip))
                                .setMessage(R.string.confirm_delete_group)
                                .setPositiveButton(getString(R.string.confirm),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                sendDelGroupMsg(g);
                                                dialog.dismiss();
                                            }
                                        })
                                .setNegativeButton(getString(R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                dialog.dismiss();
                                            }
                                        }).show();
                    }

                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Sends nothing when checkNetConnected reports no connection. Otherwise it sends the delete
     * request, marks the screen as waiting and starts a 10-second timer. The
     * ContactGroupDeleteProtocol reply clears the flag, so the timer reports a network failure
     * only when no reply arrived and the progress dialog is still showing.
     */
    private void sendDelGroupMsg(Group g) {
        if (checkNetConnected()) {

            ContactGroupDeleteProtocol pro = new ContactGroupDeleteProtocol();
            pro.command = USER_REQ_CONTACT_GROUP_DEL;
            pro.groupId = g.mGroupID;
            engine.sendPack(new MSPackage(1, 0L, pro.clientPack()));
            isWaitingForResponse = true;
            showInProgress(R.string.wait, true, true);
            // 超时未收到回包则提示网络不可用
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isWaitingForResponse) {
                        isWaitingForResponse = false;
                        if (isProgressDialogShow()) {
                            Toast.makeText(engine.getCurActivity(), getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
                            cancelInProgress();
                        }
                    }
                }
            }, 10 * 1000);

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // Builds a one-item menu whose item id tells onContextItemSelected what to do: 1 deletes a
        // contact and 2 deletes a group. New-contact rows return early, and rows of other types
        // get no items.
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final Receiver t = (Receiver) contactListAdapter.getItem(info.position);

        if (t.getReciverType() == 2) {
            return;
        }
        if (t.getReciverType() == 1) {

            Contact c = (Contact) t;
            if (c instanceof Family) {
                Family f = (Family) c;
                // For a family the header names the parent whose sub-row set longClickItemPos, not
                // the child.
                Parent p = (Parent) f.getParentList().get(longClickItemPos);
                menu.setHeaderTitle(p.getAlias());
                menu.add(0, 1, 0, R.string.delete_contact);
            } else if (c instanceof Teacher) {
                menu.setHeaderTitle(c.getAlias());
                menu.add(0, 1, 0, R.string.delete_contact);
            } else if (c instanceof Parent) {
                menu.setHeaderTitle(c.getAlias());
                menu.add(0, 1, 0, R.string.delete_contact);
            }
        } else if (t.getReciverType() == 0) {
            Group g = (Group) t;
            // Group rows, classes included, get the delete-group item; onContextItemSelected
            // rejects the classes.
            menu.setHeaderTitle(g.mGroupName);
            menu.add(0, 2, 0, R.string.delete_group);
        }
    }

    /**
     * 老师用的列表，联系人根据自定义的排序方式来排序，同一孩子的家长合并为一个家庭条目。
     */
    public Vector<Receiver> getTeacherContactList() {
        // Builds the teacher list in a fixed order: the new-contact marker if any new contacts
        // exist, the public account entry, the custom group entry, one row per school, the
        // classes, and then contacts sorted by pinyin with parents of the same child merged into
        // family rows.
        Vector<Receiver> contactList = new Vector<Receiver>();
        // 新联系人显示在最上面
        if (mContact.getNewContactList().size() > 0) {
            Receiver r = new Receiver();
            r.setReciverType(2);
            contactList.add(r);
        }
        // 官方公众号
        Contact official_account_enfold_contact = new Contact(
                (byte) 4);
        // The byte given to the constructor and the receiver type are both 4, the value that
        // onItemClick and getView check for this entry.
        official_account_enfold_contact.setReciverType(4);
        contactList.add(official_account_enfold_contact);

        // 群组通知
        Contact custom_group_enfold_contact = new Contact(
                (byte) 5);
        custom_group_enfold_contact.setReciverType(5);
        contactList.add(custom_group_enfold_contact);


        if (sameSchoolInfos != null && sameSchoolInfos.size() > 0) {
            for (SchoolInfo schoolInfo : sameSchoolInfos) {
                Contact sameclass = new Contact((byte) 6);
                // Each school becomes a Contact of type 6 whose contact id holds the school id,
                // which onItemClick passes on when the row is tapped.
                sameclass.setReciverType(6);
                sameclass.setContactID(schoolInfo.schoolId);
                sameclass.setContactName(schoolInfo.schoolName);
                contactList.add(sameclass);
            }
        }

        // 按班级添加
        if (mContact.getClassList().size() > 0) {
            for (Group g : mContact.getClassList()) {
                contactList.add(g);
            }
        }
        if (mContact.getContactList().size() > 0) {
            childIdsMap.clear();
            List<Contact> tempContactList = new ArrayList<Contact>();
            // Parents without a positive child id and all non-parent contacts stay single rows.
            // The first parent seen for a child is listed on its own row and recorded in a new
            // Family. When a later parent with that child id arrives while the family's list has
            // one entry, that lone row is swapped for the Family row. For example, parents A and B
            // of child 7 end as one Family row for child 7 holding both.
            for (Contact c : mContact.getContactList()) {
                if (c instanceof Parent) {
                    Parent p = (Parent) c;
                    long childId = p.getChildId();
                    if(childId <= 0){
                        tempContactList.add(c);
                    } else {
                        if (childIdsMap.containsKey(childId)) {
                            Family f = childIdsMap.get(childId);
                            // The swap happens only at this size, so a third parent of the same
                            // child adds to the list without adding the family row a second time.
                            if(f.getParentList().size() == 1){
                                tempContactList.remove(f.getParentList().get(0));
                                tempContactList.add(f);
                            }
                            f.getParentList().add(p);
                            childIdsMap.put(p.getChildId(), f);
                        } else {
                            Family f = new Family(p);
                            f.getParentList().add(p);
                            childIdsMap.put(p.getChildId(), f);
                            tempContactList.add(p);
                        }
                    }
                } else {
                    tempContactList.add(c);
                }
            }

            // 根据名字拼音首字母进行排序
            PinyinCompare pc = new PinyinCompare();
            // Only the contacts and families are sorted; the marker, the entries, the schools and
            // the classes stay above them in build order.
            Collections.sort(tempContactList, pc);
            contactList.addAll(tempContactList);
            return contactList;
        } else {
            return contactList;
        }
    }

    /**
     * 家长用的列表，预置老师排在其他联系人前面。
     */
    public Vector<Receiver> getParentContactList() {
        // Builds the parent list: the new-contact marker if any, the public account entry, the
        // groups, the preset teachers and then the remaining contacts in MSContact order. No
        // sorting is done and no family rows are built here.
        Vector<Receiver> contactList = new Vector<Receiver>();
        // 新联系人显示在最上面
        if (mContact.getNewContactList().size() > 0) {
            Receiver r = new Receiver();
            r.setReciverType(2);
            contactList.add(r);
        }
        // 官方公众号
        Contact official_account_enfold_contact = new Contact(
                (byte) 4);
        official_account_enfold_contact.setReciverType(4);
        contactList.add(official_account_enfold_contact);

        // 按群组进行添加
        if (mContact.getGroupsList().size() > 0) {
            for (Group g : mContact.getGroupsList()) {
                contactList.add(g);
            }
        }

        if (mContact.getPresetTeachers().size() > 0) {
            for (Contact c : mContact.getPresetTeachers()) {
                contactList.add(c);
            }
        }
        if (mContact.getContactList().size() > 0) {
            for (Contact c : mContact.getContactList()) {
                // Preset teachers are already listed above, so this check keeps them from
                // appearing twice.
                if (!mContact.getPresetTeachers().contains(c)) {
                    contactList.add(c);
                }
            }
            return contactList;
        } else {
            return contactList;
        }
    }

    @Override
    public void handleMessage(Bundle data) {
        // Each reply type is checked in turn with instanceof, and any other type passes through
        // unhandled. Every handled branch ends in refresh so the list matches the updated store.
        AbstractProtocol pack = (AbstractProtocol) data.get("pack");
        long userId = UserManager.getInstance().getUserInfo().getUserId();

        // 删除群的回包处理
        if (pack instanceof ContactGroupDeleteProtocol) {
            // The reply clears the wait flag, so the 10-second timer started in sendDelGroupMsg
            // does not report a network failure.
            isWaitingForResponse = false;
            ContactGroupDeleteProtocol pro = (ContactGroupDeleteProtocol) pack;
            String[] id = new String[]{pro.groupId + "", userId + ""};
            // Membership rows go first, then the group row, both limited to the current user.
            db.execSQL("delete from group_member_table where group_id=? and userId=? ", id);
            db.execSQL("delete from group_table where group_id=? and userId=? ", id);

            // The group also leaves the in-memory list, and its topic, fetched with the group id
            // and kind 1, is deleted.
            mContact.getGroupsList().remove(mContact.getGroup(pro.groupId));
            Topic t = MessageManager.getManager().getTopic(pro.groupId, (short) 1);
            MessageManager.getManager().delTopic(t);

            cancelInProgress();
            refresh(true);
        }

        // 创建群名称后的返回
        if (pack instanceof ContactQuickGroupCreateProtocol) {
            ContactQuickGroupCreateProtocol pro = (ContactQuickGroupCreateProtocol) pack;
            // Only an error code of 0 stores the group; otherwise the server's error text is
            // shown.
            if (pack.errorCode == 0) {
                Group g = MSContact.getContact().getTempCreatingGroup();
                if (g != null) {
                    String[] id = new String[]{pro.groupId + "", userId + ""};
                    Cursor result = db.rawQuery("select * from group_table where group_id = ? and userId=? ", id);
                    // The insert runs only when no row exists for this group id and user, so a
                    // repeated reply does not store the group twice.
                    if (result.getCount() == 0) {
                        String name = g.mGroupName;

                        // The temporary group takes the id the server assigned before it is
                        // written with its pinyin name and each member row.
                        g.mGroupID = pro.groupId;
                        Object[] info = new Object[]{pro.groupId, name,
                                Util.cn2Spell(name), userId};
                        db.execSQL("insert into group_table(group_id,group_name,group_pinyin_name, userId) values (?,?,?,?)",
                                info);
                        for (Contact c : g.mGroupMembers) {
                            Object[] info1 = new Object[]{pro.groupId,
                                    c.getContactID(), userId};
                            db.execSQL("insert into group_member_table(group_id,group_member_id,userId)values (?,?,?)",
                                    info1);
                        }
                        MSContact.getContact().getGroupsList().add(g);
                        cancelInProgress();
                    } else {
                        AppLogger.e("LXC", "the group has exit");
                    }
                    result.close();
                    // refresh runs even when the group already existed, but in that case the
                    // progress dialog is not dismissed here.
                    refresh(false);
                }
            } else {
                cancelInProgress();
                showNotifiyDialog(pro.errorInfo);
            }

        }
        // 删除联系人的回包
        if (pack instanceof ContactCustomDeleteProtocol) {
            ContactCustomDeleteProtocol pro = (ContactCustomDeleteProtocol) pack;
            String[] id = new String[]{pro.contactId + "", userId + ""};
            // Finds the local contact by its server id. When no row matches, only the dialog and
            // the list are reset below.
            Cursor result = db.rawQuery("select * from contact_table where contact_server_id = ? and userId=? ", id);
            if (result.getCount() > 0) {
                result.moveToFirst();
                long contactID = result.getLong(result.getColumnIndex("contact_id"));
                result.close();

                id = new String[]{contactID + "", userId + ""};
                result = db.rawQuery("select * from group_member_table where group_member_id =?  and userId=? ", id);
                result.moveToFirst();
                while (result.isAfterLast() == false) {
                    long groupId = result.getLong(result.getColumnIndex("group_id"));
                    // Removes the contact from the in-memory member list of every group that the
                    // membership table links it to.
                    mContact.getGroup(groupId).mGroupMembers.remove(mContact.getAContact(contactID));
                    result.moveToNext();
                }


                Contact c = mContact.getAContact(contactID);
                // The contact also leaves the contact list and the cache map, so the next list
                // build and getAContact no longer return it.
                if (c != null) {
                    mContact.getContactList().remove(c);
                    mContact.removeContactInCacheMap(c);
                }
                // Deletes rows from the membership, contact, teacher info and parent info tables,
                // all keyed by the local contact id and the user.
                db.execSQL("delete from group_member_table where group_member_id=? and userId=? ", id);
                db.execSQL("delete from contact_table where contact_id=? and userId=? ", id);
                db.execSQL("delete from teacher_info_table where contact_id=? and userId=? ", id);
                db.execSQL("delete from parent_info_table where contact_id=? and userId=? ", id);
                Topic t = MessageManager.getManager().getTopic(contactID, (short) 100);
                if (t != null) {
                    // Unread messages of the removed contact's topic, kind 100, are first reported
                    // as read and the engine is notified, then the topic is deleted.
                    if (t.unReadMsg > 0) {
                        MessageManager.getManager().notifyReadMsg(t.unReadMsg);
                        engine.nofityMsg();
                    }
                    MessageManager.getManager().delTopic(t);
                }
            }
            result.close();
            cancelInProgress();
            refresh(true);
        }
        // 联系人同校同班 按老师筛选的回包
        if (pack instanceof ContactSchoolTeacherProtocol) {
            ContactSchoolTeacherProtocol pro = (ContactSchoolTeacherProtocol) pack;
            if (pro != null) {
                // Storing the schools and refreshing adds one type 6 row per school to the teacher
                // list.
                sameSchoolInfos = pro.schoolinfos;
                refresh(true);
            }
        }
    }

    // 重新生成联系人列表并刷新
    @Override
    public void refresh(boolean changeList) {
        // Rebuilds the whole list from MSContact and shows it with section headers, replacing any
        // search results on screen; the text in the search bar is left as it is. Does nothing
        // until onCreateView has created the adapter.
        AppLogger.i("dcc", "contactscreen refreshing");
        if (contactListAdapter != null) {
            if (engine.isTeacherVersion()) {
                allContactList = getTeacherContactList();
            } else {
                allContactList = getParentContactList();
            }
            contactListAdapter.setList(allContactList);
            contactListAdapter.setSearchFlag(false);
            contactListAdapter.notifyDataSetChanged();
            letterListView.setLetter(contactListAdapter.getListNameFirstLetters());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void pause() {
        try {
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.removeView(overlay);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws whatever vector it is given, keeping a reference rather than a copy. Section headers
     * are worked out from each row and the row just before it, so they rely on the list's build
     * order.
     */
    public class ContactListAdapter extends BaseAdapter {
        private Vector<Receiver> list;
        private LayoutInflater mInflater;
        private boolean isSearchResult;

        public ContactListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Does not notify the view; every caller follows with notifyDataSetChanged.
         */
        public void setList(Vector<Receiver> list) {
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        public void setSearchFlag(boolean flag) {
            isSearchResult = flag;
        }

        @Override
        public Object getItem(int location) {
            return list.get(location);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, and the click forwarding in getView passes the body view's
            // id instead.
            return 0;
        }

        /**
         * Returns the index of the first type 1 row whose pinyin name starts with s, ignoring
         * case, or -1 when none does. Preset teachers are skipped in the parent layout, matching
         * getListNameFirstLetters. For example, in a list holding a marker, an account entry, a
         * group, Li, Liu and Wang, s = L returns 3.
         */
        public int getAlphaPosition(String s) {
            for (Receiver r : list) {
                if (r.getReciverType() == 1) {
                    Contact c = (Contact) r;
                    if (!engine.isTeacherVersion() && c.isPreset()
                            && c instanceof Teacher) {
                        continue;
                    }
                    if (c.getPinyinName().length() > 0
                            && c.getPinyinName().substring(0, 1).equalsIgnoreCase(s)) {
                        return list.indexOf(r);
                    }
                }
            }
            return -1;
        }

        /**
         * Collects the distinct upper-case first letters of type 1 rows in list order, skipping
         * empty pinyin names and, in the parent layout, preset teachers. For Li, Liu and Wang the
         * result is L then W.
         */
        public Vector<String> getListNameFirstLetters() {
            Vector<String> letters = new Vector<String>();
            for (Receiver r : list) {
                if (r.getReciverType() == 1) {
                    Contact c = (Contact) r;
                    if (!engine.isTeacherVersion() && c.isPreset()
                            && c instanceof Teacher) {
                        continue;
                    }
                    if (c.getPinyinName().length() < 1)
                        continue;
                    String s = c.getPinyinName().substring(0, 1).toUpperCase(Locale.getDefault());
                    if (!letters.contains(s)) {
                        letters.add(s);
                    }
                }
            }
            return letters;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ContactItemHolder holder;
            // Rows are recycled. A new row finds its child views once and stores them in a holder
            // tag, and reused rows read them back.
            if (convertView == null) {
                holder = new ContactItemHolder();
                convertView = mInflater.inflate(R.layout.contact_list_item, null);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.contact_avatar);
                holder.name = (TextView) convertView
                        .findViewById(R.id.contact_name);
                holder.signature = (TextView) convertView.findViewById(R.id.contact_signature);
                holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
                holder.listTitle = (LinearLayout) convertView.findViewById(R.id.list_title);
                holder.newIcon = (TextView) convertView.findViewById(R.id.new_icon);
                holder.expandIcon = (ImageView) convertView.findViewById(R.id.contact_expand_control_iv);
                holder.expandContainer = (LinearLayout) convertView.findViewById(R.id.expand_container_ll);
                holder.listBody = (RelativeLayout) convertView.findViewById(R.id.list_body);
                convertView.setTag(holder);
            } else {
                holder = (ContactItemHolder) convertView.getTag();
            }

            // Final copy of the row view so the listeners below can forward clicks and long
            // presses to it.
            final View cachView = convertView;
            ((RoundCornerImageView) holder.img).setShowVipIcon(false);

            final Context context = convertView.getContext();
            Receiver curContact = list.get(position);
            Receiver lastContact = null;
            if (position > 0) {
                lastContact = list.get(position - 1);
            }
            // Reused rows may carry state from another entry, so the badge, arrow and sub-row
            // container are reset before each type sets its own.
            holder.newIcon.setVisibility(View.GONE);
            holder.expandIcon.setVisibility(View.INVISIBLE);
            holder.expandContainer.setVisibility(View.GONE);
            final int posTemp = position;
            holder.listBody.setClickable(true);
            final long id1 = holder.listBody.getId();
            // The row body takes clicks itself, so it forwards them to the ListView as an item
            // click at this position, which reaches onItemClick.
            holder.listBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v = cachView;
                    contactGroupList.performItemClick(v, posTemp, id1);
                }
            });
            // Long presses are forwarded to the row view so the ListView's context menu opens for
            // this position.
            holder.listBody.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    cachView.performLongClick();
                    return true;
                }
            });
            if (curContact.getReciverType() == 2) {
                holder.img.setImageResource(R.drawable.new_contact);
                holder.name.setText(R.string.new_contact);
                holder.signature.setVisibility(View.GONE);
                holder.listTitle.setVisibility(View.GONE);
                // The new-contact row shows a count badge only when there are pending notices.
                int nc = ContactManager.getInstance().getNewContactNoticeCount();
                if (nc > 0) {
                    holder.newIcon.setText(nc + "");
                    holder.newIcon.setVisibility(View.VISIBLE);
                }
            } else if (curContact.getReciverType() == 4) {
                holder.img.setImageResource(R.drawable.pub_account);
                holder.name.setText(R.string.pubaccount_txt);
                holder.signature.setVisibility(View.GONE);
                holder.listTitle.setVisibility(View.GONE);
            } else if (curContact.getReciverType() == 5) {
                holder.img.setImageResource(R.drawable.custom_group_enfold);
                holder.name.setText(R.string.group_notification_txt);
                holder.signature.setVisibility(View.GONE);
                holder.listTitle.setVisibility(View.GONE);
            } else if (curContact.getReciverType() == 0) {
                Group g = (Group) curContact;
                holder.name.setText(g.mGroupName + "("
                        + g.mGroupMembers.size()
                        + context.getString(R.string.person) + ")");
                holder.signature.setVisibility(View.GONE);
                holder.img.setImageResource(R.drawable.group_avatar_default_mid);
                // Only the first group row after another type gets the my-group header; the
                // following group rows share it.
                if (lastContact == null
                        || lastContact.getReciverType() != curContact.getReciverType()) {
                    holder.listTitle.setVisibility(View.VISIBLE);
                    holder.alpha.setText(R.string.my_group);
                } else {
                    holder.listTitle.setVisibility(View.GONE);
                }
            } else if(curContact.getReciverType() == 6){
                // School rows get the my-school header on the first one in a run, as group rows
                // do.
                holder.img.setImageResource(R.drawable.same_class_contact);
                Contact c = (Contact) curContact;
                if (lastContact == null
                        || lastContact.getReciverType() != curContact.getReciverType()) {
                    holder.listTitle.setVisibility(View.VISIBLE);
                    holder.alpha.setText(R.string.my_school);
                } else {
                    holder.listTitle.setVisibility(View.GONE);
                }
                holder.img.setImageResource(R.drawable.same_class_contact);
                holder.name.setText(c.getContactName());
                holder.signature.setVisibility(View.GONE);
            } else if(curContact.getReciverType() == 1){
                Contact c = (Contact) curContact;
                if(c instanceof Family){
                    // Family rows replace the body's long-press listener with one that consumes
                    // the press and does nothing, so a family's menu opens only from one of its
                    // parent sub-rows.
                    holder.listBody.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });
                    Family family = (Family) c;
                    // A family row shows the child's name and how many parents it holds, for
                    // example a name followed by (2人) for two parents.
                    holder.name.setText(family.getChildName()+"("+family.getParentList().size()+"人)");
                    AppLogger.i("dcc", "position=" + position + ", c instanceof Family " + c.getPinyinName() + ", c instanceof Family " + family.getPinyinName());
                    if(family.getParentList().size() > 1){
                        holder.expandIcon.setVisibility(View.VISIBLE);
                        // Sub-rows are rebuilt on every bind, because a recycled container may
                        // still hold another family's parents.
                        holder.expandContainer.removeAllViews();
                        for(int i=0; i<family.getParentList().size(); i++){
                            final Parent p = (Parent) family.getParentList().get(i);
                            LinearLayout ll = (LinearLayout) mInflater.inflate(R.layout.contact_list_sub_item, null);
                            TextView contactName = (TextView) ll.findViewById(R.id.contact_name);
                            contactName.setText(p.getAlias());
                            ll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mContact.setCurContact(p);
                                    engine.setState(MS_STATE_CONTACT_DETAIL);
                                }
                            });
                            final int pos = i;
                            ll.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    // The parent's index is stored before the long press is
                                    // forwarded, so onCreateContextMenu and onContextItemSelected
                                    // read the right entry. Returning false lets the press go on
                                    // past this listener.
                                    longClickItemPos = pos;
                                    cachView.performLongClick();
                                    return false;
                                }
                            });
                            holder.expandContainer.addView(ll);
                        }

                        // Open families show the container with bottom margin 0. Closed ones set
                        // the bottom margin to minus the container's natural height and hide it,
                        // the two states the expand animation starts from.
                        if(family.isOpened()){
                            holder.expandIcon.setImageResource(R.drawable.check_btn_expand_hidden);
                            ((LinearLayout.LayoutParams)holder.expandContainer.getLayoutParams()).bottomMargin = 0;
                            holder.expandContainer.setVisibility(View.VISIBLE);
                        } else {
                            holder.expandIcon.setImageResource(R.drawable.check_btn_expand_show);
                            // Measuring with 0 for both sizes gives the unconstrained height of
                            // all sub-rows, and that height becomes the negative margin.
                            holder.expandContainer.measure(0, 0);
                            ((LinearLayout.LayoutParams)holder.expandContainer.getLayoutParams()).bottomMargin = -holder.expandContainer.getMeasuredHeight();
                            holder.expandContainer.setVisibility(View.GONE);
                        }
                    } else {
                        holder.expandIcon.setVisibility(View.INVISIBLE);
                        holder.expandContainer.setVisibility(View.GONE);
                    }
                } else {
                	holder.name.setText(c.getAlias());
                    holder.expandIcon.setVisibility(View.INVISIBLE);
                    holder.expandContainer.setVisibility(View.GONE);
                }
            	// The signature line shows only when the signature is non-empty; otherwise it is
            	// hidden.
            	if (c.getSignature() != "" && c.getSignature() != null && c.getSignature().length() > 0) {
            		holder.signature.setVisibility(View.VISIBLE);
                    holder.signature.setText(c.getSignature());
            	} else {
            		holder.signature.setVisibility(View.GONE);
            	}
            	
                setAvartar(c, holder.img, R.drawable.avatar_default_mid);
                // The first contact after a row of another type gets a header with its initial, or
                // the child-teacher label for a preset teacher in the parent layout. Consecutive
                // preset teachers in that layout share that label. The first non-preset contact
                // after a preset teacher starts its own initial. Otherwise a header appears only
                // when the initial differs from the row above, so Li then Liu share L and Wang
                // after Liu shows W.
                if (lastContact == null
                        || lastContact.getReciverType() != curContact.getReciverType()) {
                    holder.listTitle.setVisibility(View.VISIBLE);
                    holder.alpha.setText(StringUtils.initial(c.getPinyinName()));
                    if (!engine.isTeacherVersion() && c.isPreset()
                            && c instanceof Teacher) {
                        holder.alpha.setText(R.string.child_teacher);
                    }
                } else if (!engine.isTeacherVersion()
                        && ((Contact) lastContact).isPreset()
                        && c.isPreset() && c instanceof Teacher) {
                    holder.listTitle.setVisibility(View.GONE);
                } else if (!engine.isTeacherVersion()
                        && ((Contact) lastContact).isPreset()
                        && lastContact instanceof Teacher && !c.isPreset()) {
                    holder.listTitle.setVisibility(View.VISIBLE);
                    String curAlpha = StringUtils.initial(c.getPinyinName());
                    holder.alpha.setText(curAlpha);
                } else {
                    String curAlpha = StringUtils.initial(c.getPinyinName());
                    String lastAlpha = StringUtils.initial(((Contact) lastContact).getPinyinName());
                    if (curAlpha.compareToIgnoreCase(lastAlpha) == 0) {
                        holder.listTitle.setVisibility(View.GONE);
                    } else {
                        holder.listTitle.setVisibility(View.VISIBLE);
                        holder.alpha.setText(curAlpha);
                    }
                }
            }
            // 搜索结果不显示分组标题
            if(isSearchResult){
                // Runs after every type branch, so it overrides each header choice above whenever
                // search results are showing.
                holder.listTitle.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (searchBar != null && no_search_result_tv != null) {
            // Clearing the text fires the watcher, which restores the full list, hides the
            // empty-result label and shows the letter bar before the screen is shown again.
            searchBar.setText("");
            no_search_result_tv.setVisibility(View.GONE);
        }
    }

    /**
     * Set by sendDelGroupMsg, and cleared by the group delete reply or by the timeout, whichever
     * comes first.
     */
    boolean isWaitingForResponse = false;

    @Override
    public void onDetach() {
        super.onDetach();
        // Only hides the overlay; removing its window is left to pause.
        if (overlay != null) {
            overlay.setVisibility(View.GONE);
        }
        AppLogger.i("dcc", "onDetach");
    }

    /**
     * Scrolls the list to the first contact with the touched letter and shows that letter in the
     * overlay for 1.5 seconds.
     */
    private class LetterListViewListener implements
            MyLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            int position = contactListAdapter.getAlphaPosition(s);
            // -1 means no contact starts with that letter, and then neither the list nor the
            // overlay changes.
            if (position != -1) {
                contactGroupList.setSelection(position);
                overlay.setText(s);
                overlay.setVisibility(View.VISIBLE);
                // Cancelling the pending hide first means only the latest touch's timer hides the
                // overlay, so a quick slide across letters keeps it visible.
                handler.removeCallbacks(overlayThread);
                // 延迟1.5秒后执行，让overlay为不可见
                handler.postDelayed(overlayThread, 1500);
            }
        }
    }

    // 设置overlay不可见
    private class OverlayThread implements Runnable {
        @Override
        public void run() {
            // Posted on the handler, so this runs on the thread that created the handler rather
            // than on a thread of its own.
            overlay.setVisibility(View.GONE);
        }
    }

    // 按字母排序
    public class PinyinCompare implements Comparator<Contact> {
        @Override
        public int compare(Contact lhs, Contact rhs) {

            if (lhs == null || rhs == null || lhs.getPinyinName() == null
                    || rhs.getPinyinName() == null) {
                return 0;
            }
            // toUpperCase uses the default locale, so case folding follows the device's language
            // settings.
            char[] lchars = lhs.getPinyinName().toUpperCase().toCharArray();
            char[] rchars = rhs.getPinyinName().toUpperCase().toCharArray();
            int len = Math.min(lchars.length, rchars.length);
            for (int i = 0; i < len; i++) {
                if (lchars[i] < rchars[i]) {
                    return -1;
                } else if (lchars[i] > rchars[i]) {
                    return 1;
                }
            }
            // Names equal up to the shorter length are ordered by length: LI against LIU gives -1,
            // LIU against LI gives 1, and equal names give 0.
            if (lchars.length >= rchars.length) {
                return lchars.length > rchars.length ? 1 : 0;
            } else {
                return -1;
            }
        }
    }

    private void showRefreshContactDialog() {
        // The positive slot carries the cancel label and only dismisses the dialog; the negative
        // slot carries the confirm label and starts the full contact sync.
        new AlertDialog.Builder(engine.getCurActivity())
                .setTitle(getString(R.string.tip))
                .setMessage(R.string.confirm_sync_contact)
                .setPositiveButton(getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(getString(R.string.confirm),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // The progress dialog stays up while engine.getAllContact runs;
                                // closing it is left to code outside this screen.
                                showInProgress(R.string.txt_sync_all_contact, true, true);
                                engine.getAllContact();
                                dialog.dismiss();
                            }
                        }).show();

    }

    private void protocolSendTeacher() {
        // Asks for the school list with schoolId 0. The reply is handled in handleMessage, which
        // stores sameSchoolInfos and refreshes the list.
        ContactSchoolTeacherProtocol pro = new ContactSchoolTeacherProtocol();
        pro.command = USER_REQ_CONTACT_SCHOOL_TEACHER;
        pro.schoolId = 0L;
        engine.sendPack(new MSPackage(1, 0L, pro.clientPack()));
    }

}
