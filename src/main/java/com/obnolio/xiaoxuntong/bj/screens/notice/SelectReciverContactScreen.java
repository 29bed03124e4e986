/*
 * Shows the selected school's groups and members as a checkable tree so the user can pick notice
 * receivers. onCreateView sets up the top bar, views and search box. initTreeNode then turns the
 * school held by NoticeMessageManager into the mRoot tree, and setAdaper binds that tree to the
 * list. Each row click recounts the checked members into seleced_num and rebuilds the summary text
 * and the confirm label. Confirm hands mRoot to NoticeMessageManager only when that count is above
 * zero. Typing in the search bar calls filterData, which shows a filtered copy of the tree whose
 * member rows are still the nodes of mRoot.
 */
package com.obnolio.xiaoxuntong.bj.screens.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.notice.ContactGroup;
import com.obnolio.microschool.protocol.notice.SchoolGroup;
import com.obnolio.microschool.protocol.notice.UserInfo;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.notice.ClassGroup;
import com.obnolio.xiaoxuntong.bj.notice.ContactTreeNode;
import com.obnolio.xiaoxuntong.bj.notice.NoticeMessageManager;
import com.obnolio.xiaoxuntong.bj.notice.adapter.TreeHelper;
import com.obnolio.xiaoxuntong.bj.notice.adapter.TreeListViewAdapter;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/***
 * 选择联系人
 */
public class SelectReciverContactScreen extends ScreenBase {
    @SuppressWarnings("unused")
    public static final String TAG = SelectReciverContactScreen.class.getCanonicalName();
   TopBar topbar;
    private Context context;
    private EditText searchBar;
    private Button clearSearchBtn;
    /**
     * Number of chosen members, worked out again from the whole tree on every row click; the
     * confirm button only moves on while it is above zero.
     */
    private int seleced_num = 0;
    ScreenBase self;
    private ListView mTreeListView;
    private TextView mSelectExpandText;
    private ImageButton contacts_select_image;
    List<ClassGroup> groups = null;
    /**
     * Members taken in through a checked group during the last recount; it keeps one node from
     * being counted twice and is rebuilt on every click.
     */
    private List<ContactTreeNode> userList = new ArrayList<ContactTreeNode>();
    /**
     * Full, unfiltered tree of the selected school. Search shows copies of its groups but reuses
     * its member nodes, and confirm passes this root on.
     */
    private ContactTreeNode mRoot = null;
    private TreeListViewAdapter mTreeListViewAdapter;

    private NoticeMessageManager mNoticeMessageManager;

    private MSContact mContact;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        self = this;
        mNoticeMessageManager = NoticeMessageManager.getInstance();

        mContact = MSContact.getContact();

        View v = inflater.inflate(R.layout.notice_select_contact, container,
                false);
        context = v.getContext();

        topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.getTilte().setText(R.string.select_contact_receivers_txt);
        topbar.getRightBtn().setVisibility(View.VISIBLE);
        // The right button gets wrap-content size and is aligned to the parent's right edge before
        // it is given the confirm text.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topbar.getRightBtn().setLayoutParams(params);
        topbar.getRightBtn().setText(context.getString(R.string.text_confirm));

        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the manager holds exactly one school group, back jumps to the sent message
                // list state; any other count returns to the previous state.
                if (NoticeMessageManager.getInstance().getSchoolGroups().size() == 1) {
                    engine.setState(MS_STATE_NOTICE_SENDED_NESSAGE_LIST, false);
                } else {
                    engine.backToLastState();
                }

            }
        });


        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                        // The tree is stored in the manager before the state
                                                        // change, so it is already there when the send state
                                                        // starts. With nothing chosen, the user only gets a
                                                        // toast and stays on this screen.
                                                        if (seleced_num > 0) {
                                                            NoticeMessageManager.getInstance().setTreeNode(mRoot);
                                                            engine.setState(MS_STATE_NOTICE_MESSAGE_SEND);

                                                        } else {
                                                            Toast.makeText(context, R.string.select_recv_contact_tip,
                                                                    Toast.LENGTH_LONG).show();
                                                        }

                                                    }
                                                }

        );

        // Views must be looked up before initListener uses them, and mRoot must be built by
        // initTreeNode before setAdaper makes the adapter from it.
        initView(v);
        initListener();
        SchoolGroup school = NoticeMessageManager.getInstance().getSelectedSchool();
        initTreeNode(school);
        setAdaper(groups);
        return v;
    }

    private void initListener() {
        searchBar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppLogger.i("dcc", "onTextChanged");
                // Every text change rebuilds the filtered tree; an empty text brings back the full
                // one.
                filterData(s.toString());

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        clearSearchBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    private void setAdaper(List<ClassGroup> groups) {
        addChildNode(groups);
        mTreeListViewAdapter = new TreeListViewAdapter(context, mRoot, true);
        mTreeListViewAdapter.setOnTreeNodeClickListener(new TreeListViewAdapter.OnTreeNodeClickListener() {
            @Override
            public void onClick(ContactTreeNode node, int position) {
                // The count and summary text are rebuilt from the whole tree on every click, so
                // they always match the current check state.
                // A group or root row checked in the filtered list sets only members, so each
                // group's own check is worked out again from its members first.
                for (ContactTreeNode group : mRoot.getChildren()) {
                    // get(0) always finds a member, because initTreeNode attaches a group to the
                    // root only when it has at least one member.
                    TreeHelper.setNodeChecked(group.getChildren().get(0), group.getChildren().get(0).isChecked());
                }
                seleced_num = 0;
                userList = new ArrayList<ContactTreeNode>();
                StringBuilder sb = new StringBuilder();
                sb.append("已选中：");

                if (mRoot.getChildren() != null) {
                    for (ContactTreeNode group : mRoot.getChildren()) {
                        // A checked group is listed by its own name and all its members are
                        // counted. In an unchecked group, each checked member is listed by name
                        // and counted. For example, group A checked with 3 members plus one
                        // checked member m in group B gives 已选中：A、m、 and a count of 4.
                        if (group.isChecked()) {
                            sb.append(group.getNodeName()).append("、");
                        }

                        for (ContactTreeNode child : group.getChildren()) {
                            if (group.isChecked() && !userList.contains(child)) {
                                userList.add(child);
                                seleced_num++;
                            } else if (child.isChecked() && !userList.contains(child)) {
                                sb.append(child.getNodeName()).append("、");
                                seleced_num++;
                            }

                        }
                    }
                }


                SpannableString spanString = new SpannableString(sb.toString());
                ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(
                        R.color.grey));
                // Greys the first four characters, the 已选中： prefix, and leaves the names after it
                // in the default colour.
                spanString.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mSelectExpandText.setText(spanString);
                String s = context.getString(R.string.confirm);
                if (seleced_num > 0) {
                    // With a count of 4 the label becomes the confirm text followed by (4); with a
                    // count of zero it stays the plain text.
                    s = new StringBuilder(s).append("(").append(seleced_num).append(")").toString();
                }
                topbar.getRightBtn().setText(s);
            }

            @Override
            public void onCheckChange(ContactTreeNode node, int position,
                                      List<ContactTreeNode> checkIds) {

            }
        });
        mTreeListView.setAdapter(mTreeListViewAdapter);

        // Unfolds the first visible node so the list opens with it expanded, when there is one.
        if (mTreeListViewAdapter.getShowNodeList().size() > 0) {
            ContactTreeNode g = mTreeListViewAdapter.getShowNodeList().get(0);
            mTreeListViewAdapter.onClickNodeExpandOrFoldIcon(g);
        }
    }


    private void initView(View v) {
        searchBar = (EditText) v.findViewById(R.id.reciver_search_bar);
        clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);

        mTreeListView = (ListView) v.findViewById(R.id.contact_listview);
        contacts_select_image = (ImageButton) v.findViewById(R.id.contacts_teacher_select_image);
        mSelectExpandText = (TextView) v.findViewById(R.id.contacts_select_view);
        contacts_select_image.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own toggle: true means the summary line is collapsed, so the
            // first click expands it.
            Boolean flag = true;

            @Override
            public void onClick(View v) {
                if (flag) {
                    flag = false;
                    // Expanding lets the summary wrap over several lines with no ellipsis, and
                    // swaps the arrow icon; the else branch restores one line ending in an
                    // ellipsis.
                    mSelectExpandText.setSingleLine(false);
                    mSelectExpandText.setEllipsize(null);
                    contacts_select_image.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.arrow_close));
                } else {
                    flag = true;
                    mSelectExpandText.setSingleLine(true);
                    mSelectExpandText.setEllipsize(TextUtils.TruncateAt.END);
                    contacts_select_image.setBackgroundDrawable(getResources().getDrawable(
                            R.drawable.arrow_open));
                }
            }
        });
        // The summary starts as a single line, which matches the toggle's starting value of true.
        mSelectExpandText.setMinLines(1);
        mSelectExpandText.setSingleLine(true);
    }


    public void addChildNode(List<ClassGroup> groups) {
    }

    public void initTreeNode(SchoolGroup school) {
        // mRoot is always built; it gets children only when the school has groups. Levels are 0
        // for the school, 1 for groups and 2 for members, and the root id is -1.
        mRoot = new ContactTreeNode(null, school
                .groupName, 0, -1L);
        if (school.groups != null && school.groups.size() > 0) {


            for (ContactGroup c : school.groups) {
                ContactTreeNode node = new ContactTreeNode(mRoot, c.groupName, 1, c.groupId, c.groupType);


                if (c.members != null && c.members.size() > 0) {
                    // Members are sorted in place with PinyinComparator before their nodes are
                    // made, so the school's own member lists are reordered too.
                    PinyinComparator pc = new PinyinComparator();
                    Collections.sort(c.members, pc);
                    for (UserInfo user : c.members) {
                        ContactTreeNode node2 = new ContactTreeNode(node, user
                                .userName, 2, user.userId);
                        node.addChildNode(node2);
                    }

                    // Groups without members are never attached, so every group under the root has
                    // at least one child.
                    mRoot.addChildNode(node);
                }
            }


        }

    }

    @Override
    public void handleMessage(Bundle data) {

    }


    @Override
    public void refresh(boolean init) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    private void filterData(String filterStr) {
        // Each search builds a fresh root and groups, copying only name, level, id and type from
        // the originals, over the matching original members.
        ContactTreeNode newRoot = new ContactTreeNode(null, "某某学校", 0, -1L);

        ContactTreeNode filterRootNode = mRoot;
        if (TextUtils.isEmpty(filterStr)) {
            filterRootNode = mRoot;
            // An empty filter shows the full tree again
            if (mTreeListViewAdapter != null && filterRootNode != null) {
                mTreeListViewAdapter.updateListView(filterRootNode);
                mTreeListViewAdapter.notifyDataSetChanged();
            }
        } else {
            if (mRoot.getChildren() != null) {

                for (ContactTreeNode group : mRoot.getChildren()) {

                    // The copied group has no parent until a match is found. Groups without a
                    // matching member are left out of the filtered tree.
                    ContactTreeNode newGroup = new ContactTreeNode(group.getNodeName(), 1, group
                            .getId(), group.getNodeType());
                    boolean isAddGroup = false;
                    for (ContactTreeNode child : group.getChildren()) {
                        String childName = child.getNodeName();
                        // A member matches when its name contains the text, or when the spelling
                        // from Util.cn2Spell starts with it. Both tests are case sensitive. So
                        // typing the start of a name's spelling matches even when the name itself
                        // does not contain those letters.
                        if (childName.indexOf(filterStr.toString()) != -1 || Util.cn2Spell(childName).startsWith(filterStr.toString())) {
                            // The member itself is listed, and its parent stays its own group,
                            // so a check here reaches the tree that the count and confirm read.
                            newGroup.addChildNode(child);
                            isAddGroup = true;
                        }
                    }

                    if (isAddGroup) {
                        newGroup.setParent(newRoot);
                        newRoot.addChildNode(newGroup);
                    }
                }
            }

            // An existing adapter is reused and pointed at the new root; a new one is made only if
            // none exists yet.
            if (mTreeListViewAdapter == null) {
                mTreeListViewAdapter = new TreeListViewAdapter(context, newRoot, true);
            } else {
                mTreeListViewAdapter.updateListView(newRoot);
                mTreeListViewAdapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onBack() {
        // Hardware back follows the same path as the top bar's left button, including the
        // one-school rule.
        topbar.getLeftBtn().performClick();
    }
}
