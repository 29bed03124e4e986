/*
 * Shows the detail page of the topic that MessageManager holds as current: a grid of up to eight
 * receivers, its title, a pin checkbox, and rows to view all receivers, rename, save as a group,
 * clear messages and delete the session. onCreateView builds the views and wires the listeners,
 * refresh installs the grid adapter, and TopicActionBtnClickListener routes row clicks by view id.
 * Saving and deleting happen in two steps: a click sends a protocol pack through engine and shows
 * a progress dialog, and handleMessage later gets the server reply, updates the database and
 * MessageManager, and cancels the progress. Listeners and handlers read the current topic from
 * MessageManager again when they run, so a topic replaced during a save is the one later clicks
 * see.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactQuickGroupCreateProtocol;
import com.obnolio.microschool.protocol.DeleteMessageProtocol;
import com.obnolio.microschool.protocol.SessionPair;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.OfficialAccount;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.message.GroupTopic;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.SessionInfo;
import com.obnolio.xiaoxuntong.bj.message.SyncSessionManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class TopicDetailScreen extends ScreenBase
{
    public static final String TAG = TopicDetailScreen.class
            .getCanonicalName();

    /**
     * Assigned from the container near the end of onCreateView; refresh, the save dialog and the
     * toasts in handleMessage and requestDeleteMessage use it, so refresh must not run before that
     * assignment.
     */
    Context context;
    ImageView img;
    private GridView contactList;
    TopBar topbar;
    private Button deleteTopic;
    /**
     * Database from MSsqlite, taken in onCreateView; handleMessage writes group and topic rows
     * through it and requestDeleteMessage reads the topic's messages from it.
     */
    private SQLiteDatabase db;
    private MessageManager mMessageManager;
    /**
     * Caps the grid in getCount, and above it the all-receivers row is shown: 12 receivers give 8
     * cells plus the row, while exactly 8 give 8 cells and no row.
     */
    public static final int MAX_CONTACT_GRID_SHOW_NUM = 8;
    // 是否置顶
    private CheckBox isSetTop;

    /**
     * Builds the screen from the current topic; labels and row visibility depend on its receiver
     * type and receiver count, and refresh(false) at the end fills the grid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        mMessageManager = MessageManager.getManager();
        db = MSsqlite.getDb();
        View v = inflater.inflate(R.layout.topic_detail, container, false);
        topbar = (TopBar)v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.topic_msg_detail);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Leaves for the message content state; onBack performs this same click, so both
                // back paths behave the same.
                engine.setState(MS_STATE_MESSAGE_CONTENT);
            }
        });
        
        Topic t = mMessageManager.getCurTopic();
        contactList = (GridView)v.findViewById(R.id.contact_grid_view);
        contactList.setClickable(false);
        deleteTopic = (Button)v.findViewById(R.id.topic_detail_delete_topic);
        deleteTopic.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String tipMessage="";
                // Receiver type 100 puts the first fixed label into the confirmation text and any
                // other type the second; only the yes button acts.
                if (mMessageManager.getCurTopic().mReceiverType == 100)
                {
                    tipMessage = getString(R.string.check_delete_topic,"聊天");
                }else {
                    tipMessage = getString(R.string.check_delete_topic,"通知");
                }
                
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.tip)
                        .setMessage(tipMessage)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which)
                                    {
                                        // The topic is read again at confirm time, and
                                        // requestDeleteSession does nothing without a network
                                        // connection or a matching sync session.
                                        requestDeleteSession(mMessageManager
                                                .getCurTopic());
                                    }
                                }).setNegativeButton(R.string.no, null).show();
            }
        });

        // 查看所有接收人是否显示
        RelativeLayout allContactBtn = (RelativeLayout)v
                .findViewById(R.id.topic_detail_all_receivers_btn);
        RelativeLayout topicTitleBtn = (RelativeLayout)v
                .findViewById(R.id.topic_detail_topic_title_btn);
        RelativeLayout topicSaveBtn = (RelativeLayout)v
                .findViewById(R.id.topic_detail_topic_save_btn);
        
        RelativeLayout topicTopBtn = (RelativeLayout)v
                .findViewById(R.id.topic_detail_topic_top_btn);
        
        RelativeLayout topicBgBtn = (RelativeLayout)v
                .findViewById(R.id.topic_detail_topic_set_bg_btn);
        RelativeLayout topicEmptyBtn = (RelativeLayout)v
                .findViewById(R.id.topic_detail_topic_empty_btn);

        TextView topic_detail_all_receivers_tv = (TextView)v
                .findViewById(R.id.topic_detail_all_receivers_tv);

        // The count in this row text is the full number of contact ids, not the grid's capped
        // count.
        topic_detail_all_receivers_tv
                .setText(getString(
                        R.string.look_all_receivers, 
                        mMessageManager.getCurTopic().getContactIds().length
                       ));
        
        // 会话名称 
        TextView topicName = (TextView)v.findViewById(R.id.topic_detail_topic_title);
        TextView saveTip = (TextView)v.findViewById(R.id.topic_detail_topic_save);
        
        TextView topic_detail_topic_top_tv = (TextView)v.findViewById(R.id.topic_detail_topic_top_tv);
        TextView topic_detail_topic_empty_tv = (TextView)v.findViewById(R.id.topic_detail_topic_empty_tv);
        
        TextView topic_detail_topic_title_tv = (TextView)v.findViewById(R.id.topic_detail_topic_title_tv);

        
        // hasTitleInit decides whether the topic's own title or the no_name string fills both the
        // title row and the save row.
        if (t.hasTitleInit())
        {
            topicName.setText(t.getTopicTilte(v.getContext()));
            saveTip.setText(t.getTopicTilte(v.getContext()));
        }
        else
        {
            topicName.setText(R.string.no_name);
            saveTip.setText(R.string.no_name);
        }
        
        // 会话置顶
        isSetTop = (CheckBox)v.findViewById(R.id.topic_detail_set_top);
        
        // The initial state mirrors mTopicGroup being 5; it is set before the listener below is
        // attached, so it does not call setTopicTop or removeTopTopic.
        if (t.mTopicGroup == 5) {
            isSetTop.setChecked(true);
        }
        else{
            isSetTop.setChecked(false);
        }
        
        isSetTop.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean checked) {
                Topic t = mMessageManager.getCurTopic();
                if(checked)
                {
                    // setTopicTop returns false when it refuses; unchecking then fires this
                    // listener again with checked false, so a refused pin also runs removeTopTopic
                    // before the max_top_topic dialog appears.
                    boolean success = mMessageManager.setTopicTop(t);
                    isSetTop.setChecked(success);
                    if (!success) {
                        new AlertDialog.Builder(arg0.getContext())
                        .setTitle(R.string.tip)
                        .setMessage(R.string.max_top_topic)
                        .setNegativeButton(R.string.yes, null).show();
                    }
                }
                else {
                    mMessageManager.removeTopTopic(t);
                    isSetTop.setChecked(false);
                }
               
                
            }
        });
        
        // Each row gets its own instance of the same listener class, which tells the rows apart by
        // view id.
        allContactBtn.setOnClickListener(new TopicActionBtnClickListener());
        topicTitleBtn.setOnClickListener(new TopicActionBtnClickListener());
        topicSaveBtn.setOnClickListener(new TopicActionBtnClickListener());
        topicBgBtn.setOnClickListener(new TopicActionBtnClickListener());
        topicEmptyBtn.setOnClickListener(new TopicActionBtnClickListener());
        topicTopBtn.setOnClickListener(new TopicActionBtnClickListener());

        // 如果超过一屏幕，显示查看所有接收人按钮
        int count = mMessageManager.getCurTopic().getContactIds().length;
        // With more receivers than the grid shows, the all-receivers row and the grid are drawn as
        // the first and last item of one block and the grid's top margin is removed; padding is
        // read first and reapplied because setting a background drawable can replace a view's
        // padding.
        if (count > MAX_CONTACT_GRID_SHOW_NUM)
        {
            allContactBtn.setVisibility(View.VISIBLE);
            // 调整ToIc详情其他项的背景
            int padding = allContactBtn.getPaddingLeft();
            allContactBtn
                    .setBackgroundResource(R.drawable.is_preference_first_item);
            allContactBtn.setPadding(padding, 0, padding, 0);
            contactList
                    .setBackgroundResource(R.drawable.is_preference_last_item);
            contactList.setPadding(padding, 0, padding, 0);

            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)contactList
                    .getLayoutParams();
            lp.topMargin = 0;
            contactList.setLayoutParams(lp);
        }
        else
        {
            allContactBtn.setVisibility(View.GONE);
        }

        // 聊天Topic,无标题，无保存选项
        if (t.mReceiverType == 100)
        {
            // For receiver type 100 the title and save rows are hidden, so the pin row gets the
            // single-item background, reusing the all-receivers row's left padding.
            topicTitleBtn.setVisibility(View.GONE);
            topicSaveBtn.setVisibility(View.GONE);

            // 调整最后一个的背景
            int padding = allContactBtn.getPaddingLeft();

            topicTopBtn
                    .setBackgroundResource(R.drawable.is_preference_single_item);
            topicTopBtn.setPadding(padding, 0, padding, 0);
        } 
        
        context = container.getContext();
        // The same receiver-type test picks between two string sets for the top bar, pin row,
        // clear row, delete button and title label.
        if (t.mReceiverType == 100)
        {
            topbar.getTilte().setText(R.string.topic_msg_detail);
            topic_detail_topic_top_tv.setText(R.string.top_msg);
            topic_detail_topic_empty_tv.setText(R.string.clear_msg_record);
            deleteTopic.setText(R.string.delete_msg);
            topic_detail_topic_title_tv.setText(R.string.topic_detail_msg_title);
        }
        else {
            topbar.getTilte().setText(R.string.topic_notification_detail);
            topic_detail_topic_top_tv.setText(R.string.top_notification);
            topic_detail_topic_empty_tv.setText(R.string.clear_notification_record);
            deleteTopic.setText(R.string.delete_notification);
            topic_detail_topic_title_tv.setText(R.string.topic_detail_notification_title);
        }
        
        // Installs the grid adapter, which needs context assigned just above.
        refresh(false);
        return v;
    }

    /**
     * Handles replies to this screen's own requests: the pack under key "pack" is either a
     * group-create reply from the save row or a delete reply from the clear or delete actions;
     * other pack types fall through untouched.
     */
    @Override
    public void handleMessage(Bundle data)
    {
        AbstractProtocol pack = (AbstractProtocol)data.get("pack");// 取出需要处理的报文
        long userId = UserManager.getInstance().getUserInfo().getUserId();

        if (pack instanceof ContactQuickGroupCreateProtocol)
        {
            ContactQuickGroupCreateProtocol pro = (ContactQuickGroupCreateProtocol)pack;
            if (pro.errorCode == 0) // 成功
            {
                // Looks for the new group id for this user; the whole conversion below runs only
                // when no such row exists yet, otherwise only a log line is written.
                String[] id = { "" + pro.groupId, userId + "" };
                Cursor result = db
                        .rawQuery(
                                "select * from group_table where group_id = ? and userId=? ",
                                id);

                Topic t = mMessageManager.getCurTopic();

                if (result.getCount() == 0)
                {
                    String name = t
                            .getTopicTilte(engine.getCurActivity());
                    // The group row stores the topic title and its spelling form from
                    // Util.cn2Spell, keyed by group id and user id.
                    Object[] info = { pro.groupId, name, Util.cn2Spell(name),
                            userId};

                    db.execSQL(
                            "insert into group_table(group_id,group_name,group_pinyin_name, userId) values (?,?,?,?)",
                            info);

                    Group g = new Group(pro.groupId, name, (byte)1,
                            Util.cn2Spell(name));

                    // Every topic contact id becomes a member row, but only ids that MSContact
                    // resolves are also added to the in-memory Group, so the table can list
                    // members the Group object lacks.
                    for (int j = 0; j < t.getContactIds().length; j++)
                    {
                        Object[] info1 = { pro.groupId,
                                t.getContactIds()[j], userId };
                        db.execSQL(
                                "insert into group_member_table(group_id,group_member_id,userId)values (?,?,?)",
                                info1);

                        Contact c = MSContact.getContact().getAContact(
                                t.getContactIds()[j]);
                        if (c != null)
                        {
                            g.mGroupMembers.add(c);
                        }
                    }

                    MSContact.getContact().getGroupsList().add(g);

                    // 插入成功
                    ContentValues cv = new ContentValues();
                    // The topic row is pointed at the new group with receiver type 1 and its
                    // receiver link rows are deleted, so the stored topic now refers to the group
                    // instead of the separate receivers.
                    cv.put("topic_name",
                            t.getTopicTilte(engine.getCurActivity()));
                    cv.put("topic_receiver_id", pro.groupId);
                    cv.put("topic_receiver_type", (short)1);

                    String[] topicid = { t.mTopicId + "", userId + "" };
                    // 更新Session名称
                    db.update("topic_table", cv,
                            "topic_id =?  and userId=? ", topicid);
                    // 删除Session和群组格式关联表中的数据
                    db.execSQL(
                            "delete from topic_receiver_table where topic_id = ?  and userId=? ",
                            topicid);

                    // A GroupTopic takes over the old topic's id, create time, title and group
                    // value, so its messages and place in the list carry over.
                    GroupTopic newTopic = new GroupTopic(pro.groupId, (short)1);
                    // Topic 标题
                    newTopic.mTopicId = t.mTopicId;
                    newTopic.mCreateTime = t.mCreateTime;
                    newTopic.setTopicTilte(t.getTopicTilte(engine
                            .getCurActivity()));
                    newTopic.mTopicGroup = t.mTopicGroup;
                    // Order matters: the old topic is unpinned before it leaves the list, the new
                    // one is pinned again only after it is added and only when its group value is
                    // 5, and sorting happens before it becomes current.
                    mMessageManager.loadTopicMsgs(newTopic);// 加载此Topic所有消息
                    mMessageManager.removeTopTopic(t);
                    mMessageManager.getTopics().remove(t); // 删除原来的临时Group
                    mMessageManager.addTopicToList(newTopic);
                    if (newTopic.mTopicGroup == 5) {
                        mMessageManager.setTopicTop(newTopic);
                    }
                    mMessageManager.SortTopic();
                    mMessageManager.setCurTopic(newTopic);
                    // The progress from the save click is closed here or in the error branch
                    // below, in both cases before a dialog is shown.
                    cancelInProgress();
                    new AlertDialog.Builder(this.context)
                            .setTitle(R.string.tip)
                            .setMessage(R.string.topic_save_success)
                            .setNegativeButton(R.string.yes, null).show();
                }
                else
                {
                    AppLogger.e("LXC", "the group has exit");
                }

                result.close();
            }
            else
            {
                cancelInProgress();
                // A server error shows the reply's errorInfo text and changes nothing locally.
                showNotifiyDialog(pro.errorInfo);
            }
        } 
        //消息删除结果处理
        else if(pack instanceof DeleteMessageProtocol)
        {
            // Both delete requests share this reply type: a non-empty sessionResults is treated as
            // a session deletion, which removes the topic and leaves for the topic list, while
            // otherwise only the topic's messages are cleared and the screen stays.
            DeleteMessageProtocol protocol = (DeleteMessageProtocol)pack;
            AppLogger.i("dcc","DeleteMessageProtocol handleMessage pro.errorCode=" +
                    protocol.errorCode+", pro.errorInfo=" +protocol.errorInfo);
            
            cancelInProgress();
            if(protocol.errorCode == 0)
            {
                Topic t = mMessageManager.getCurTopic(); 
                if (protocol.sessionResults != null && protocol.sessionResults.size()>0)
                {
                    mMessageManager.delTopic(t);
                    Toast.makeText(this.context, R.string.tip_delete_msg_success, Toast.LENGTH_SHORT).show();
                    engine.setState(MS_STATE_TOPIC, false);
                }
                else{
                    mMessageManager.clearTopicMsg(t);
                    Toast.makeText(this.context, R.string.tip_delete_msg_success, Toast.LENGTH_SHORT).show();
                }
            }
            else{
                Toast.makeText(this.context, R.string.tip_delete_msg_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Grid adapter showing up to MAX_CONTACT_GRID_SHOW_NUM receivers; every call reads the current
     * topic's contact ids again, so a new adapter is not needed just because the ids changed, only
     * to redraw.
     */
    public class ContactGridViewAdapter extends BaseAdapter
    {
        private LayoutInflater mInflater;
        /**
         * One holder field shared by all getView calls and reassigned on each, holding the holder
         * of the cell being bound.
         */
        TopicContactHolder holder = null;
        public ContactGridViewAdapter(Context context)
        {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            int count = mMessageManager.getCurTopic().getContactIds().length;
            if (count > MAX_CONTACT_GRID_SHOW_NUM)
            {
                count = MAX_CONTACT_GRID_SHOW_NUM;
            }
            return count;
        }

        @Override
        public Object getItem(int arg0)
        {
            return null;
        }

        @Override
        public long getItemId(int arg0)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new cell inflates the item layout and keeps its views in a holder stored as the
            // tag; a recycled cell takes the holder back from its tag.
            if (convertView == null)
            {
                holder = new TopicContactHolder();
                convertView = mInflater.inflate(R.layout.topic_detail_contact_item,
                        null);
                holder.avatar = (ImageView)convertView.findViewById(R.id.topic_contact_avatar);
                holder.name = (TextView)convertView.findViewById(R.id.topic_contact_name);
                convertView.setTag(holder);
            }
            else
            {
                holder = (TopicContactHolder)convertView.getTag();
            }
            
            
            ((RoundCornerImageView)holder.avatar).setShowVipIcon(false);
            // Cells whose id has no contact in MSContact get no avatar, name or click listener
            // here.
            if (position < mMessageManager.getCurTopic().getContactIds().length)
            {
                final Contact c = MSContact
                        .getContact()
                        .getAContact(
                                mMessageManager.getCurTopic().getContactIds()[position]);

                if (c != null)
                {
                   int defaultAvatarResourceId = R.drawable.avatar_default_mid;
                  // Official accounts fall back to the pub_account image when no avatar is
                  // available; other contacts use avatar_default_mid.
                  if (c instanceof OfficialAccount)
                  {
                      defaultAvatarResourceId = R.drawable.pub_account;
                  }
                   setAvartar(c, holder.avatar, defaultAvatarResourceId);
                   holder.name.setVisibility(View.VISIBLE);
                    holder.name.setText(c.getAlias());

                    convertView.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View arg0)
                        {
                            // The contact is made current in MSContact before the state change, so
                            // the contact detail screen can read it.
                            MSContact.getContact().setCurContact(c);
                            engine.setState(MS_STATE_CONTACT_DETAIL);
                        }
                    });

                }
            }

            return convertView;
        }

        
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {

    }

    /**
     * A fresh adapter each time makes the grid rebind from the current topic; the init flag is not
     * used.
     */
    @Override
    public void refresh(boolean init)
    {
    	contactList.setAdapter(new ContactGridViewAdapter(context));
    }

    
    // 内部类,按钮点击监听
    class TopicActionBtnClickListener implements View.OnClickListener
    {
        /**
         * Every branch reads the current topic at click time; the background row's branch has no
         * body, so that click does nothing.
         */
        @Override
        public void onClick(View v)
        {
            Topic t = mMessageManager.getCurTopic();

            if (v.getId() == R.id.topic_detail_all_receivers_btn)
            {
                engine.setState(MS_STATE_TOPIC_ALL_CONTACT);
            }
            
            if (v.getId() == R.id.topic_detail_topic_title_btn)
            {
                changeTopicTitle(v);
            }
            
            if (v.getId() == R.id.topic_detail_topic_save_btn)
            {
                // Saving as a group is offered only for receiver types other than 0 and 1; those
                // two get the topic_already_save dialog instead.
                if (t.mReceiverType != 0
                        && t.mReceiverType != 1)
                {

                    ContactQuickGroupCreateProtocol pro = new ContactQuickGroupCreateProtocol();
                    pro.command = CMD.USER_REQ_CONTACT_QUICK_GROUP_CREATE;// 新建临时群

                    // Without a title, the default group_message name is also written into the
                    // topic as its title before the request goes out, so the title row and the new
                    // group agree.
                    String name = v.getContext().getString(R.string.group_message);// 缺省名称

                    // 填写群名称，如果有标题，保存标题，没有，保存缺省名称
                    if (!t.hasTitleInit())
                        t.setTopicTilte(name);
                    else
                    {
                        name = t.getTopicTilte(engine.getCurActivity());
                    }
                    pro.groupName = name;

                    // 填写群成员联系人ID
                	long[] contactUserIds=t.getContactIds();
                	// A topic with no contact ids stops here with topic_save_error1 and sends
                	// nothing.
                	if (contactUserIds == null || contactUserIds.length <=0) {
						 new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.tip)
						.setMessage(R.string.topic_save_error1)
						.setNegativeButton(R.string.yes, null).show();
						 return;
					}
                	int i;
                	int validContact=0;
                	List<Contact> validContacts=new ArrayList<Contact>();
                	Contact contact;
                	// Only ids that MSContact resolves are sent, as their relation ids: ids {11,
                	// 12, 13} with 12 unknown give an array of two relation ids for 11 and 13, in
                	// that order, while handleMessage later stores all three topic ids as member
                	// rows.
                	for (i = 0; i < contactUserIds.length; i++) {
                		contact = MSContact.getContact().getAContact(contactUserIds[i]);
                		if (contact != null) {
                			validContact++;
                			validContacts.add(contact);
						}  
                	}
                	if (validContact <= 0) {
						 new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.tip)
						.setMessage(R.string.topic_save_error1)
						.setNegativeButton(R.string.yes, null).show();
						 return;
					}
                	long[] contactIds=new long[validContact];
                	for(i=0;i<validContacts.size();++i){
                		contactIds[i]=validContacts.get(i).getContactRelaID();
                	}
                	
                    pro.contactIds = contactIds;

                    // The reply arrives in handleMessage, which closes the progress shown next.
                    engine.sendPack(new MSPackage(1, 0,
                            pro.clientPack()));
                    showInProgress(R.string.creating_group, true, true);

                }
                else
                {
                    new AlertDialog.Builder(v.getContext())
                            .setTitle(R.string.tip)
                            .setMessage(R.string.topic_already_save)
                            .setNegativeButton(R.string.yes, null).show();
                }
            }

            // 设置聊天背景
            
            if (v.getId() == R.id.topic_detail_topic_set_bg_btn)
            {
            }

            if (v.getId() == R.id.topic_detail_topic_empty_btn)
            {
                String tipMessage="";
                // Same label choice as the delete confirmation; the clear runs only on yes.
                if (t.mReceiverType == 100)
                {
                    tipMessage = getString(R.string.check_delete_topic_message, "聊天");
                }
                else {
                    tipMessage = getString(R.string.check_delete_topic_message, "通知");
                }
                new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.tip)
                        .setMessage(tipMessage)
                        .setPositiveButton(R.string.yes,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which)
                                    {
                                        Topic t = mMessageManager
                                                .getCurTopic();
                                        requestDeleteMessage(t);
                                    }
                                }).setNegativeButton(R.string.no, null).show();
            }
            
            if (v.getId() == R.id.topic_detail_topic_top_btn)
            {
                // Clicking the row flips the checkbox, which fires its change listener and so the
                // pin or unpin logic.
                if(!isSetTop.isChecked())
                    isSetTop.setChecked(true);
                else
                    isSetTop.setChecked(false);
            }
        }
    };

    // 请求删除消息
    public void requestDeleteMessage(Topic t)
    {
        AppLogger.i("dcc", "requestDeleteMessage() MessageListScreen");
        // Without a network connection nothing happens and no message is shown here.
        if (checkNetConnected())
        {
            // Two passes over the topic's stored messages: the first counts rows sent by this user
            // against rows from others, arrays are sized from those counts, and the second fills
            // them with message_originate_id; for 5 rows with 2 sent by the user that gives an
            // originate array of 2 and a terminate array of 3.
            long userId = UserManager.getInstance().getUserInfo().getUserId(); 
            String[] info={t.mTopicId+"", userId+""};
            Cursor cursor = db.rawQuery("select * from message_table where message_topic_id = ?  and userId=? ",
                    info);
            int originateMsgCnt=0;
            int terminateMsgCnt=0;
            long[] originateMsgIds=null;
            long[] terminateMsgIds=null;
            long oId;
            long senderId; 
            
            if(cursor != null && cursor.getCount()>0){
                while (cursor.moveToNext()) { 
                    oId = cursor.getLong(cursor.getColumnIndex("message_originate_id")); 
                    senderId = cursor.getLong(cursor.getColumnIndex("message_sender_id"));
                    if(userId==senderId)
                        originateMsgCnt++;
                    else
                        terminateMsgCnt++;
                }
                // Rewinds to before the first row so the second moveToNext loop starts from the
                // first message again.
                cursor.moveToPosition(-1);
                // An array stays null when its count is 0, and that protocol field is then left
                // unset.
                if(originateMsgCnt>0)
                    originateMsgIds=new long[originateMsgCnt];
                if(terminateMsgCnt>0)
                    terminateMsgIds=new long[terminateMsgCnt];
                
                int i=0,j=0;
                while (cursor.moveToNext()) { 
                    oId = cursor.getLong(cursor.getColumnIndex("message_originate_id")); 
                    senderId = cursor.getLong(cursor.getColumnIndex("message_sender_id"));
                    if(userId==senderId){
                        originateMsgIds[i] = oId;
                        i++;
                    }else{
                        terminateMsgIds[j] = oId;
                        j++;
                    }
                }
                cursor.close();
                
                // Progress is shown before sending and closed by the DeleteMessageProtocol branch
                // of handleMessage.
                showInProgress(R.string.submit_loading_tip, true, true);
                DeleteMessageProtocol protocol = new DeleteMessageProtocol(); 
                protocol.command = CMD.MSG_REQ_MSG_DELETE_MSG;
                if(originateMsgCnt>0)
                    protocol.originateMessageIDs=originateMsgIds;
                if(terminateMsgCnt>0)
                    protocol.terminateMessageIDs=terminateMsgIds;
                byte[] data = protocol.clientPack();
                if (data != null)
                    engine.sendPack(new MSPackage(
                            1, 0L, data));
            }else{
                // No stored messages means no request: the cursor is closed and only the
                // no_msg_to_delete_tip toast is shown.
                if (cursor != null)
                    cursor.close();
                Toast.makeText(this.context, R.string.no_msg_to_delete_tip, Toast.LENGTH_SHORT).show();
            }
       } 
    }

    // 检查当前topic已经删除,关闭
    @Override
    public void checkCurState()
    {
        // When MessageManager no longer finds the current topic by its id, the screen leaves for
        // the topic list.
        Topic t = MessageManager.getManager().getCurTopic();
        if (MessageManager.getManager().getTopic(t.mTopicId) == null)
            engine.setState(MS_STATE_TOPIC, false);
    }

    // 请求删除Session
    public void requestDeleteSession(Topic t)
    {
        AppLogger.i("dcc", "requestDeleteSession() TopicScreen");

        if (checkNetConnected())
        {
            // Deleting needs the sync session for this user and topic; without one nothing is sent
            // and no progress appears.
            long userId = UserManager.getInstance().getUserInfo().getUserId();
            SessionInfo session = SyncSessionManager.getInstance()
                    .getSessionByTopic(userId, t.mTopicId);
            if (session != null)
            {
                showInProgress(R.string.submit_loading_tip, true, true);

                // Exactly one session pair, copied from the found session's index and type, is
                // sent; the reply's sessionResults leads handleMessage to delete the whole topic.
                SessionPair sessionPair = new SessionPair();
                sessionPair.sessionID = session.getSessionIndex();
                sessionPair.sessionType = session.getSessionType();

                SessionPair[] sessions = { sessionPair };
                DeleteMessageProtocol protocol = new DeleteMessageProtocol();
                protocol.command = CMD.MSG_REQ_MSG_DELETE_MSG;
                protocol.sessions = sessions;
                byte[] data = protocol.clientPack();
                if (data != null)
                    engine.sendPack(new MSPackage(
                            1, 0L, data));
            }

        }
    }

    @Override
    public void onBack()
    {
    	topbar.getLeftBtn().performClick();
    }
    
    private void changeTopicTitle(View v)
    {
        Topic t = mMessageManager.getCurTopic();
        // Receiver type 0 cannot be renamed and gets only an explanatory dialog; every other type
        // opens the change-name state.
        if (t.mReceiverType == 0)
        {
            new AlertDialog.Builder(v.getContext())
            .setTitle(R.string.tip)
            .setMessage(R.string.dialog_tip_can_not_modify_class_topic_title)
            .setPositiveButton(R.string.iknow,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(
                                DialogInterface dialog, int arg1)
                        {
                            dialog.dismiss();
                        }
                    }).show();
        } else {
            engine.setState(MS_STATE_CHANGE_TOPIC_NAME);
        }
    }
    
}
