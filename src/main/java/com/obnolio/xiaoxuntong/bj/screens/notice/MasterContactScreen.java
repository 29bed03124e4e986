/*
 * Lets the user pick notice receivers from a two-level contact tree built from the school
 * currently selected in NoticeMessageManager: each contact group becomes a level-1 node under a
 * school root, and each member becomes a level-2 node. initTreeNode fills groupBeanList and
 * childBeanList, kept index-aligned, before setAdaper hands them to TreeExpandableAdapter. Each
 * edit in the search bar re-filters those lists by name or spelling and pushes the result into the
 * adapter. Confirm counts the checked members and, when at least one is checked, stores the tree
 * root in NoticeMessageManager and moves to the send state.
 */
package com.obnolio.xiaoxuntong.bj.screens.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.notice.ContactGroup;
import com.obnolio.microschool.protocol.notice.SchoolGroup;
import com.obnolio.microschool.protocol.notice.UserInfo;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.notice.ClassGroup;
import com.obnolio.xiaoxuntong.bj.notice.ContactTreeNode;
import com.obnolio.xiaoxuntong.bj.notice.NoticeMessageManager;
import com.obnolio.xiaoxuntong.bj.notice.adapter.TreeExpandableAdapter;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.List;

public class MasterContactScreen extends ScreenBase {

    public static final String TAG = SelectReciverContactScreen.class.getCanonicalName();
    /**选中的 联系人个数*/
    private int seleced_num  = 0;
    private EditText searchBar;
    private Context context;
    private Button clearSearchBtn;
    private TextView noSearchResultTv;

    private ExpandableListView mTreeListView;
    private ImageButton contacts_select_image;

    private TreeExpandableAdapter mTreeListViewAdapter;
    private PinyinComparator pinyinComparator;
    private NoticeMessageManager mNoticeMessageManager;
    private TextView mSelectExpandText;

    List<ClassGroup> groups = null;
    private List<ContactTreeNode> groupBeanList = new ArrayList<>();//一级列表
    /**
     * Entry i holds the members of groupBeanList entry i; filterData and the confirm count both
     * rely on this pairing by index.
     */
    private List<List<ContactTreeNode>> childBeanList = new ArrayList<>();//二级列表，嵌套于一级列表中
    ScreenBase self;
    /**
     * Level-0 node built by initTreeNode; every member node whose checked flag confirm counts is a
     * descendant of it, which is why confirm hands over this root.
     */
    private ContactTreeNode mRoot = null;
    TopBar topbar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        self = this;
        pinyinComparator = new PinyinComparator();
        mNoticeMessageManager = NoticeMessageManager.getInstance();
        View v = inflater.inflate(R.layout.notice_select_contact2, container, false);
        context = v.getContext();

        topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.getTilte().setText(R.string.select_contact_receivers_txt);
        topbar.getRightBtn().setVisibility(View.VISIBLE);
        // Wrap-content params aligned to the parent's right edge replace the right button's
        // layout, so the confirm label sits at the far right sized to its text.
        RelativeLayout.LayoutParams par = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        par.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topbar.getRightBtn().setLayoutParams(par);
        topbar.getRightBtn().setText(context.getString(R.string.text_confirm));
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // When NoticeMessageManager holds exactly one school group, back goes straight to
                // the sent-message list state; with zero or several groups it returns to the
                // previous state.
                if(NoticeMessageManager.getInstance().getSchoolGroups().size()==1){
                    engine.setState(MS_STATE_NOTICE_SENDED_NESSAGE_LIST,false);
                }else{
                    engine.backToLastState();
                }
            }
        });

        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Confirm counts the checked members, then hands the tree root to
                // NoticeMessageManager only while seleced_num is above zero; otherwise a toast asks
                // for a receiver.
                seleced_num = 0;
                // Only level-2 member nodes are scanned, so a checked group node adds nothing to
                // the count by itself.
                for (List<ContactTreeNode> members : childBeanList) {
                    for (ContactTreeNode member : members) {
                        if (member.isChecked()) {
                            seleced_num++;
                        }
                    }
                }
                if (seleced_num> 0) {
                    NoticeMessageManager.getInstance().setTreeNode(mRoot);
                    engine.setState(MS_STATE_NOTICE_MESSAGE_SEND);
                } else {
                    Toast.makeText(context, R.string.select_recv_contact_tip, Toast.LENGTH_LONG).show();
                }
            }
        });

        // initView must run first because initListener attaches to searchBar; initTreeNode must
        // fill the lists before setAdaper builds the adapter over them.
        initView(v);
        initListener();
        // The result is read at once inside initTreeNode, so a school must already be selected
        // before this screen is created.
        SchoolGroup school = mNoticeMessageManager.getSelectedSchool();
        initTreeNode(school);
        setAdaper();
        return v;
    }

    private void initListener() {

        searchBar.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                // Fires on every edit, including deleting back to an empty box, which filterData
                // treats as restoring the full lists.
                AppLogger.i("dcc","onTextChanged");
                //根据输入框输入值的改变来过滤搜索
                filterData(s.toString());
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });
        clearSearchBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

            }
        });
    }

    private void setAdaper() {
        // The adapter starts from the full, unfiltered lists; filterData later swaps lists in
        // through updateListView.
        mTreeListViewAdapter = new TreeExpandableAdapter(context,groupBeanList, childBeanList);
        mTreeListView.setAdapter(mTreeListViewAdapter);
    }

    private void initView(View v) {

        searchBar = (EditText) v.findViewById(R.id.reciver_search_bar);
        clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
        noSearchResultTv = (TextView) v.findViewById(R.id.no_search_result_tv);
        mTreeListView = (ExpandableListView) v.findViewById(R.id.contact_listview );
        contacts_select_image = (ImageButton)v.findViewById(R.id.contacts_teacher_select_image);
        mSelectExpandText = (TextView)v.findViewById(R.id.contacts_select_view);
        contacts_select_image.setOnClickListener(new View.OnClickListener() {
            // flag is true while the selection text is collapsed to one ellipsized line; each
            // click flips between that and a multi-line view without ellipsis, and swaps the arrow
            // icon to match.
            Boolean flag = true;
            public void onClick(View arg0) {
                if(flag){
                    flag = false;
                    mSelectExpandText.setSingleLine(false);
                    mSelectExpandText.setEllipsize(null);
                    contacts_select_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_close));
                }else{
                    flag = true;
                    mSelectExpandText.setSingleLine(true);
                    mSelectExpandText.setEllipsize(TextUtils.TruncateAt.END);
                    contacts_select_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_open));
                }
            }
        });
        // Starts collapsed to a single line, matching flag's initial true state.
        mSelectExpandText.setMinLines(1);
        mSelectExpandText.setSingleLine(true);
    }

    /**
     * Appends to the lists without clearing them, so a second call would duplicate every group.
     * Groups become level-1 nodes under the school's root node and members level-2 nodes; a null
     * or empty groups list leaves both lists empty.
     */
    public void initTreeNode(SchoolGroup school) {
        // The root takes level 0 and id -1L, groups take level 1 with their groupId, and members
        // take level 2 with their userId; school itself must not be null because its fields are
        // read here.
        mRoot = new ContactTreeNode(null, school.groupName, 0, -1L);
        if (school.groups != null && school.groups.size() > 0) {
            for (ContactGroup c : school.groups) {
                ContactTreeNode groupNode  =
                        new ContactTreeNode(mRoot,c.groupName,1,c.groupId);
                groupBeanList.add(groupNode);
                mRoot.addChildNode(groupNode);
                // 每个分组都对应一个子列表，保持与一级列表下标一致
                List<ContactTreeNode> memberList = new ArrayList<ContactTreeNode>();
                // A group with null or no members still gets an empty list added below, so the
                // indexes of the two lists stay aligned.
                if(c.members != null && c.members.size() > 0){
                    for(UserInfo user:c.members){
                        ContactTreeNode second =
                                new ContactTreeNode(groupNode, user.userName, 2,user.userId);
                        memberList.add(second);
                        groupNode.addChildNode(second);
                    }
                }
                childBeanList.add(memberList);
            }
        }
    }
    /**
     * 根据输入框中的值来过滤数据并更新ListView
     */
    private void filterData(String filterStr) {
        List<ContactTreeNode> groupFilterList = new ArrayList<ContactTreeNode>();
        List<List<ContactTreeNode>> childFilterList = new ArrayList<List<ContactTreeNode>>();
        // With no text the full lists are used as they are, so every group comes back; with text,
        // fresh filtered lists are built.
        if (TextUtils.isEmpty(filterStr)) {
            groupFilterList = groupBeanList;
            childFilterList = childBeanList;
            noSearchResultTv.setVisibility(View.GONE);
        } else {
            groupFilterList.clear();
            childFilterList.clear();
            // A member matches when its name contains filterStr or when Util.cn2Spell of the name
            // starts with it. Example: groups A {Li, Wang} and B {Zhao} with filter "Wa" give
            // groupFilterList [A] and childFilterList [[Wang]]; B is dropped because none of its
            // members matched.
            for (int i = 0; i < groupBeanList.size(); i++) {//对第一级进行遍历
                List<ContactTreeNode> tempFilterList = new ArrayList<ContactTreeNode>();
                boolean isAddGroup = false;
                for (int j = 0; j < childBeanList.get(i).size(); j++) {//对第二级进行遍历
                    ContactTreeNode sortChildModel = childBeanList.get(i).get(j);
                    String childName = sortChildModel.getNodeName();
                    if (childName.indexOf(filterStr.toString()) != -1 || Util.cn2Spell(childName).startsWith(filterStr.toString())) {
                        tempFilterList.add(sortChildModel);
                        // The contains check adds a group only at its first matching member;
                        // isAddGroup then adds that group's matched list once after the inner
                        // loop, keeping both filtered lists in step.
                        if (!groupFilterList.contains(groupBeanList.get(i))) {
                            groupFilterList.add(groupBeanList.get(i));
                            isAddGroup = true;
                        }
                    }
                }
                if (isAddGroup) {
                    childFilterList.add(tempFilterList);
                }
            }
        }
        // Before setAdaper has run the adapter is null, so only the no-result label below is
        // updated.
        if (mTreeListViewAdapter != null) {
            mTreeListViewAdapter.updateListView(groupFilterList, childFilterList);
            if (TextUtils.isEmpty(filterStr)) {
                // Clearing the search shows the first group expanded and all others collapsed;
                // while searching, every matched group is expanded so each hit is visible.
                for (int i = 0; i < groupFilterList.size(); i++) {
                    if (i == 0) {
                        mTreeListView.expandGroup(i);
                    } else {
                        mTreeListView.collapseGroup(i);
                    }
                }
            } else {
                for (int i = 0; i < groupFilterList.size(); i++) {
                    mTreeListView.expandGroup(i);   //当搜索的时候全部展示
                }
            }
        }
        // This also shows the no-result label when the search is cleared but the school has no
        // groups at all.
        if (groupFilterList.size() == 0) {
            noSearchResultTv.setVisibility(View.VISIBLE);
        } else {
            noSearchResultTv.setVisibility(View.GONE);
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
    @Override
    public void onBack() {
        // Routes the back action through the left button's listener, so it follows the same
        // one-school-or-previous-state rule.
        topbar.getLeftBtn().performClick();
    }
}
