/*
 * Lets the user pick message recipients, either by ticking whole classes and groups or by ticking
 * single contacts, then opens a conversation with them. Three sub-states share one ListView: a
 * group list, the full contact list, and the members of one chosen group. setSubState runs the
 * matching init method, which rewires the top bar, resets the counter and clears part of the
 * selection. Checkbox and click listeners fill the shared reciverGroups and reciverContacts
 * vectors and update selectedNum, and the finish button reads them to build a topic before
 * switching the engine to the message screen. Text typed in the search bar queries the contact
 * table and puts the active contact adapter into search mode.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.GroupTopic;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.MulContactTopic;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.PinYinSearchTool;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The screen itself is passed as the checkbox listener to every contact adapter, so ticks from any
 * contact list reach onCheckedChanged.
 */
public class ReciverSelScreen extends ScreenBase implements SQL_DEF,CMD,CompoundButton.OnCheckedChangeListener
{
	/**
	 * Values for curSubState, which only setSubState assigns, after the matching init method has
	 * run.
	 */
	public static final int SELECT_RECIVER_GROUP_STATE = 0;
	public static final int SELECT_RECIVER_CONTACT_STATE = 1;
	public static final int SELECT_RECIVER_CLASS_CONTACT_STATE = 2;
	public static final String TAG = ReciverSelScreen.class.getCanonicalName();
	private MSContact mContact;
	private ListView contactGroupList;
	/**
	 * Groups ticked in group state. initGroupState empties this vector.
	 */
	private Vector<Group> reciverGroups;
	/**
	 * The recipient set, kept free of duplicates by contains checks before every add. Its order is
	 * the order in which contacts were selected.
	 */
	private Vector<Contact> reciverContacts;
	private int curSubState;
	private ReciverGroupListAdapter reciverGroupListAdapter;
	private ReciverSelListAdapter reciverContactListAdapter;
	private ReciverSelListAdapter reciverClassContactListAdapter;
	private EditText reciverSearchBar;
	private TextView no_search_result_tv = null;
	/**
	 * Cleared and refilled by each getSearchConatct call, then handed to the active contact
	 * adapter while a search is showing.
	 */
	public Vector<Contact> searchList = null;
	private Button clearSearchBtn;
	private MessageManager mMessageManager;
	private SQLiteDatabase db;
	/**
	 * The group whose members are listed in class-contact state. It must be set before that state
	 * is entered, because the init method and the search filter read its members.
	 */
	private Group selGroup;	
	private String defaultMulTopicName;
	private RelativeLayout searchArea;
	private Button selFinishBtn;
	private TextView selTip;
	/**
	 * The count shown in selTip. The check listeners recompute it from reciverContacts.size(),
	 * while the search-row and select-all listeners raise or lower it one step at a time.
	 */
	private int selectedNum;
	private Context context;
	TopBar topbar;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The singletons are fetched again on each view creation.
		mContact = MSContact.getContact();
		mMessageManager = MessageManager.getManager();
		db = MSsqlite.getDb();
		// Dialogs and the selTip strings later use this context, so container must not be null.
		this.context = container.getContext();
		View v = inflater.inflate(R.layout.reciver_list, container, false);
		topbar=(TopBar)v.findViewById(R.id.top_bar);
    	topbar.setMode(1);
    	// A default back handler is installed here; the setSubState call at the end replaces it
    	// with the one for the starting sub-state.
    	topbar.getTilte().setText(R.string.select_receivers_txt);
    	topbar.getLeftBtn().setOnClickListener(new View.OnClickListener()
    	{
			
			@Override
			public void onClick(View arg0) 
			{
				// Clearing the search first puts the full list back and hides the clear button
				// before the screen is left.
				if (clearSearchBtn != null )
				{
					clearSearchBtn.performClick();
				}
				engine.backToLastState();
			}
		});
		// New vectors on each view creation drop any earlier selection.
		reciverContacts = new Vector<Contact>();
		reciverGroups = new Vector<Group>();
		defaultMulTopicName = v.getContext().getString(R.string.group_message);
		searchArea = (RelativeLayout)v.findViewById(R.id.contact_search_area);
		searchArea.setVisibility(View.GONE);
		
		reciverSearchBar = (EditText)v.findViewById(R.id.reciver_search_bar);
		searchList = new Vector<Contact>();
		
		clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
		clearSearchBtn.setVisibility(View.GONE);
		
		selFinishBtn = (Button)v.findViewById(R.id.recive_sel_ok);
		selTip = (TextView)v.findViewById(R.id.recive_sel_tip);
		AppLogger.i("selectedNum="+selectedNum);
		// The tip is the "selected" label, the count, then the "person" label; with selectedNum 3
		// it reads label, 3, label.
		selTip.setText(""+v.getContext().getText(R.string.selected)+selectedNum+v.getContext().getText(R.string.person));
		selFinishBtn.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				// An empty selection leaves the button with nothing to do.
				if (0 == selectedNum)
				{
					return;
				}
				// Non-teacher builds may send to one recipient only, so the user gets a dialog and
				// stays on this screen.
				if (!engine.isTeacherVersion() && selectedNum >1)
				{
					new AlertDialog.Builder(context)
					.setTitle(R.string.tip)
					.setMessage(R.string.send_msg_illegal)
					.setNegativeButton(R.string.confirm, null)
					.show();
				}
				else
				{

					switch (curSubState)
					{
					case SELECT_RECIVER_GROUP_STATE:
						// With one group ticked, the existing topic for that group id and type is
						// reused. Only when none exists is a GroupTopic built with a title and
						// timestamps.
						if (reciverGroups.size() == 1)
						{
							Group g = reciverGroups.get(0);
							Topic t = mMessageManager.getTopic(g.mGroupID, g.groupType);
							if (t == null)
							{
								t = new GroupTopic(g.mGroupID, g.groupType);
								t.setTopicTilte(g.mGroupName);
								t.mLatestRecTime = new Date(System.currentTimeMillis());
								t.mCreateTime = new Date (System.currentTimeMillis());
							}
							mMessageManager.setCurTopic(t);
						}
						else if (reciverGroups.size() > 1)
						{
							//创建多人聊天窗口
							reciverContacts.clear();
							// Members of all ticked groups are merged without duplicates. Example:
							// groups A{1,2} and B{2,3} give receivers [1,2,3] and the title "A、B";
							// a third ticked group adds "..." to the title.
							for (Group g : reciverGroups)
							{
								for (Contact c : g.mGroupMembers)
								{
									if (!reciverContacts.contains(c))
									{
										reciverContacts.add(c);
									}
								}
							}
							long[] receivers = new long[reciverContacts.size()];
							for (int i = 0; i < reciverContacts.size();i++)
							{
								receivers[i] = reciverContacts.get(i).getContactID();
							}
							// A multi-recipient topic is always built from scratch, never looked
							// up, so each such send starts from a new MulContactTopic.
							Topic t = new MulContactTopic(-1,receivers);
							String topicTitle = reciverGroups.get(0).mGroupName+"、"+reciverGroups.get(1).mGroupName;
							if (reciverGroups.size() > 2)
							{
								topicTitle += "...";
							}
							t.setTopicTilte(topicTitle);
							t.mLatestRecTime = new Date(System.currentTimeMillis());
							mMessageManager.setCurTopic(t);
						}
						break;
					case SELECT_RECIVER_CONTACT_STATE:
					case SELECT_RECIVER_CLASS_CONTACT_STATE:
						// The title is the alias of the first selected contact plus a fixed
						// suffix. The vector keeps selection order, so receivers[0] is the contact
						// picked first.
						if (reciverContacts.size() > 1)
						{
							long[] receivers = new long[reciverContacts.size()];
							for (int i = 0; i < reciverContacts.size(); i++)
							{
								Contact c = reciverContacts.get(i);
								receivers[i]= c.getContactID();
							}
							Topic t = new MulContactTopic(-1 , receivers);
							Contact c = MSContact.getContact().getAContact(receivers[0]);
							String topicTitle = c.getAlias()+"等...";
							t.setTopicTilte(topicTitle);
							t.mLatestRecTime = new Date(System.currentTimeMillis());
							mMessageManager.setCurTopic(t);
						}
						else if (reciverContacts.size() == 1)
						{
							Contact c = reciverContacts.get(0);
							// Type 100 is used for both the lookup and the creation, so an
							// existing one-to-one conversation is reused when there is one.
							Topic t = mMessageManager.getTopic(c.getContactID(), (short) 100);
							if (t == null)
							{
								t = new Topic(c.getContactID(),(short) 100);
								t.setTopicTilte(c.getAlias());
								t.mLatestRecTime = new Date(System.currentTimeMillis());
							}
							mMessageManager.setCurTopic(t);
						}
						break;
					}
					// Both branches end by moving to the message content state with the topic just
					// made current.
					engine.setState(MS_STATE_MESSAGE_CONTENT);

				}
			}
		});
		contactGroupList = (ListView) v.findViewById(R.id.reciver_group_list);
		// The contact adapter is built once over the full contact list. The class-contact adapter
		// is rebuilt for each group in initClassGroupState.
		reciverContactListAdapter = new ReciverSelListAdapter(container.getContext(),this ,mContact.getContactList());
		reciverGroupListAdapter = new ReciverGroupListAdapter(container.getContext(),this );
		
		no_search_result_tv = (TextView) v.findViewById(R.id.no_search_result_tv);
		reciverSearchBar.addTextChangedListener(new TextWatcher(){
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-empty text runs the query and gives searchList to whichever contact adapter
				// is active, in show mode 1. In group state only the clear button and the
				// no-result label change.
				if (s.length()!=0) {
					clearSearchBtn.setVisibility(View.VISIBLE);
					getSearchConatct(s.toString());
					if( searchList != null && searchList.size() > 0 )
					{
						no_search_result_tv.setVisibility(View.GONE);
					}
					else
					{
						no_search_result_tv.setVisibility(View.VISIBLE);
					}
					if (curSubState == SELECT_RECIVER_CONTACT_STATE)
					{
						reciverContactListAdapter.setContacts(searchList);
						reciverContactListAdapter.setShowMode(1);
						reciverContactListAdapter.isSearchResult(true);
						reciverContactListAdapter.notifyDataSetChanged();
					}
					else if ( curSubState == SELECT_RECIVER_CLASS_CONTACT_STATE)
					{
						reciverClassContactListAdapter.setContacts(searchList);
						reciverClassContactListAdapter.setShowMode(1);
						reciverContactListAdapter.isSearchResult(true);
						reciverClassContactListAdapter.notifyDataSetChanged();
					}	
				}else{
					// Empty text returns the active adapter to its full list in show mode 0.
					clearSearchBtn.setVisibility(View.GONE);
					if (curSubState == SELECT_RECIVER_CONTACT_STATE)
					{ 
						reciverContactListAdapter.setContacts(mContact.getContactList());
						reciverContactListAdapter.setShowMode(0);
						reciverContactListAdapter.isSearchResult(false);
						reciverContactListAdapter.notifyDataSetChanged();
					}
					else if (curSubState == SELECT_RECIVER_CLASS_CONTACT_STATE)
					{
						reciverClassContactListAdapter.setContacts(selGroup.mGroupMembers);
						reciverClassContactListAdapter.setShowMode(0);
						reciverContactListAdapter.isSearchResult(false);
						reciverClassContactListAdapter.notifyDataSetChanged();
					}
					no_search_result_tv.setVisibility(View.GONE);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		clearSearchBtn.setOnClickListener(new View.OnClickListener() {//取消搜索按钮
			public void onClick(View v) {
				clearSearchBtn.setVisibility(View.GONE);
				// Setting the text also fires the TextWatcher above. The block below resets the
				// active adapter directly as well.
				reciverSearchBar.setText("");
				if (curSubState == SELECT_RECIVER_CONTACT_STATE)
				{ 
					reciverContactListAdapter.setContacts(mContact.getContactList());
					reciverContactListAdapter.setShowMode(0);
					reciverContactListAdapter.isSearchResult(false);
					reciverContactListAdapter.notifyDataSetChanged();
				}
				else if (curSubState == SELECT_RECIVER_CLASS_CONTACT_STATE)
				{
					reciverClassContactListAdapter.setContacts(selGroup.mGroupMembers);
					reciverClassContactListAdapter.setShowMode(0);
					reciverContactListAdapter.isSearchResult(false);
					reciverClassContactListAdapter.notifyDataSetChanged();
				}	
			}
		});
    	reciverSearchBar.setText("");
    	// Teacher builds start at the group list; other builds start at the contact list.
    	if (engine.isTeacherVersion())
    	{
    		setSubState(SELECT_RECIVER_GROUP_STATE);
    	}
    	else
    	{
    		setSubState(SELECT_RECIVER_CONTACT_STATE);
    	}
		
		return v;
	}
	@Override
	public void handleMessage(Bundle data) {
	}

	@Override
	public void refresh(boolean init) {
		

	}

	/**
	 * Toggles made through the contact adapters arrive here. Ticking a group adds the group and
	 * merges its members. Unticking a group rebuilds the contact set from the groups still ticked,
	 * because a member may also belong to one of them. Example: with A{1,2} and B{2,3} ticked,
	 * unticking A leaves {2,3}, so contact 2 stays.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		// These guards let the listener work even when no vectors exist yet.
		if (reciverGroups == null)
		{
			reciverGroups = new Vector<Group>();
		}
		if (reciverContacts == null){
			reciverContacts = new Vector<Contact>();
		}
		Object tag = buttonView.getTag();
		if (isChecked)
		{
			if (tag instanceof Group)
			{
				reciverGroups.add((Group)tag);
				Group g = (Group)tag;
				for (Contact c :g.mGroupMembers)
				{
					if (!reciverContacts.contains(c))
					{
						reciverContacts.add(c);
					}
				}
			}
			else if (tag instanceof Contact)
			{
				if (!reciverContacts.contains((Contact)tag))
				{
					reciverContacts.add((Contact)tag);
				}
			}
		}
		else
		{
			if (tag instanceof Group)
			{
				reciverGroups.remove((Group)tag);
				reciverContacts.removeAllElements();
				if (reciverGroups.size() > 0)
				{
					for (int i = 0; i < reciverGroups.size();i++)
					{
						Group g = reciverGroups.get(i);
						for (Contact c :g.mGroupMembers)
						{
							if (!reciverContacts.contains(c))
							{
								reciverContacts.add(c);
							}
						}
					}
				}
			}
			else if (tag instanceof Contact)
			{
				if (reciverContacts.contains((Contact)tag))
				{
					reciverContacts.remove((Contact)tag);
				}
			}
		}
		// This logs the count from before the update.
		AppLogger.i("selectedNum:"+selectedNum);
		// Recounting from the set after every change keeps the tip in line with the actual
		// recipients.
		selectedNum = reciverContacts.size();
		selTip.setText(""+context.getText(R.string.selected)+selectedNum+context.getText(R.string.person));	
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}
	/**
	 * Set on the group-row checkboxes of the group adapter. It decides add or remove by whether
	 * the tagged group is already in reciverGroups, not by the checkbox state, and on removal it
	 * rebuilds the contact set in the same way as onCheckedChanged.
	 */
	public class OnClickResultListenr implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			if (reciverGroups == null)
			{
				reciverGroups = new Vector<Group>();
			}
			if (reciverContacts == null)
			{
				reciverContacts = new Vector<Contact>();
			}
			// Only a Group tag changes the selection here; any other tag just recounts.
			Object tag = v.getTag();
			if (tag instanceof Group)
			{
				Group g = (Group)tag;
				if(reciverGroups.contains(g))
				{
					reciverGroups.remove((Group)tag);
					reciverContacts.removeAllElements();
					if (reciverGroups.size() > 0)
					{
						for (int i = 0; i < reciverGroups.size();i++)
						{
							g = reciverGroups.get(i);
							for (Contact c :g.mGroupMembers)
							{
								if (!reciverContacts.contains(c))
								{
									reciverContacts.add(c);
								}
							}
						}
					}
				}
				else
				{
					reciverGroups.add((Group)tag);
					for (Contact c :g.mGroupMembers)
					{
						if (!reciverContacts.contains(c))
						{
							reciverContacts.add(c);
						}
					}
				}
			}
			selectedNum = reciverContacts.size();
			AppLogger.i("selectedNum:"+selectedNum);
			selTip.setText(""+context.getText(R.string.selected)+selectedNum+context.getText(R.string.person));
		}	
	}
	/**
	 * Attached only to rows not yet selected while a search is showing. It adds the contact,
	 * raises the count and clears the search, which returns the list to mode 0.
	 */
	public class OnClickSearchResultListenr implements View.OnClickListener
	{
		Contact contact;
		public OnClickSearchResultListenr(Contact c)
		{
			contact = c;
		}
		@Override
		public void onClick(View v) 
		{
			// No contains check is needed, because ReciverSelListAdapter attaches this listener
			// only when the contact is missing from reciverContacts.
			reciverContacts.add(contact);
			selectedNum ++;
			reciverSearchBar.setText("");
			clearSearchBtn.setVisibility(View.GONE);
			if (curSubState == SELECT_RECIVER_CONTACT_STATE)
			{ 
				reciverContactListAdapter.setContacts(mContact.getContactList());
				reciverContactListAdapter.setShowMode(0);
				reciverContactListAdapter.isSearchResult(false);
				reciverContactListAdapter.notifyDataSetChanged();
			}
			else if (curSubState == SELECT_RECIVER_CLASS_CONTACT_STATE)
			{
				reciverClassContactListAdapter.setContacts(selGroup.mGroupMembers);
				reciverClassContactListAdapter.setShowMode(0);
				reciverContactListAdapter.isSearchResult(false);
				reciverClassContactListAdapter.notifyDataSetChanged();
			}	
		}
		
	}
	/**
	 * Row layout: position 0 is the by-name entry, position 1 the by-group heading, then every
	 * class, then every group. Example: 3 classes and 2 groups give 7 rows, classes at positions
	 * 2–4 and groups at 5–6.
	 */
	public class ReciverGroupListAdapter extends BaseAdapter
	{
		public static final int LIST_ITEM_COUNT = 3;
		public static final int LIST_ITEM_FIRST = 0;
		public static final int LIST_ITEM_SECOND = 1;
		public static final int LIST_ITEM_OTHER = 2;
		CompoundButton.OnCheckedChangeListener listener;

		private LayoutInflater mInflater;

		public ReciverGroupListAdapter(Context context , CompoundButton.OnCheckedChangeListener checkListener) 
		{
			mInflater = LayoutInflater.from(context);
			listener = checkListener;
		}
		@Override
		public int getCount() {
			// LIST_ITEM_COUNT - 1 is the two heading rows added to the class and group counts.
			return mContact.getClassList().size() + mContact.getGroupsList().size() + LIST_ITEM_COUNT -1 ;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}
		@Override
		public int getViewTypeCount() {
			return LIST_ITEM_COUNT;
		}
		@Override
		public int getItemViewType(int position) {
			if (position == 0)
			{
				return LIST_ITEM_FIRST;
			}
			if (position == 1)
			{
				return LIST_ITEM_SECOND;
			}
			return LIST_ITEM_OTHER;
		}
		@Override
		public View getView(int position, View convertView,  ViewGroup parent) 
		{
			ReciverItemHolder holder = null;
			int type = getItemViewType(position);
			// Heading holders only fill reciverName. Only LIST_ITEM_OTHER rows get the image,
			// checkbox and the hidden title and state views.
			if (convertView == null)
			{
				switch (type)
				{
				case LIST_ITEM_FIRST:
					convertView = mInflater.inflate(R.layout.reciver_list_first_item,null);
					holder = new ReciverItemHolder();
					holder.reciverName = (TextView)convertView.findViewById(R.id.reciver_name);
					break;
				case LIST_ITEM_SECOND:
					convertView = mInflater.inflate(R.layout.reciver_list_second_item,null);
					holder = new ReciverItemHolder();
					holder.reciverName = (TextView)convertView.findViewById(R.id.reciver_name);
					break;
				case LIST_ITEM_OTHER:
					convertView = mInflater.inflate(R.layout.reciver_list_item_indent, null);
					holder = new ReciverItemHolder();
					holder.img = (ImageView)convertView.findViewById(R.id.reciver_avatar);
					holder.reciverName = (TextView)convertView.findViewById(R.id.reciver_name);
					holder.alpha = (LinearLayout)convertView.findViewById(R.id.list_title);
					holder.isSelect = (CheckBox)convertView.findViewById(R.id.is_select);
					holder.alpha.setVisibility(View.GONE);
					holder.selectState = (TextView)convertView.findViewById(R.id.select_state);
					holder.selectState.setVisibility(View.GONE);
					holder.isSelect.setVisibility(View.VISIBLE);					
					break;
				}
				convertView.setTag(holder);
			}
			else
			{
				holder = (ReciverItemHolder)convertView.getTag();
			}
			
			if (type == LIST_ITEM_FIRST)
			{
				holder.reciverName.setText(R.string.select_by_name);
			}
			else if (type == LIST_ITEM_SECOND)
			{
				holder.reciverName.setText(R.string.select_by_group);
			}
			else if (position < (mContact.getClassList().size() + LIST_ITEM_COUNT - 1))
			{
				holder.img.setImageResource(R.drawable.group_avatar_default_mid);
				int index = position - (LIST_ITEM_COUNT-1);
				Group g = mContact.getClassList().get(index);
				holder.reciverName.setText(g.mGroupName+"("+g.mGroupMembers.size()+convertView.getContext().getString(R.string.person)+")");
				// The checked state is set on every bind because a recycled checkbox keeps the
				// state of its last row.
				if (reciverGroups.contains(g))
				{
					holder.isSelect.setChecked(true);
				}	
				else
				{
					holder.isSelect.setChecked(false);
				}
				// The tag tells OnClickResultListenr which group was tapped.
				holder.isSelect.setTag(g);
				holder.isSelect.setOnClickListener(new OnClickResultListenr());
			}
			else 
			{
				// Group rows follow the classes. With 3 classes, position 5 gives 5 - 2 - 3 = 0,
				// the first group.
				int index = position - (LIST_ITEM_COUNT - 1) - mContact.getClassList().size();
				holder.img.setImageResource(R.drawable.group_avatar_default_mid);
				Group g = mContact.getGroupsList().get(index);
				holder.reciverName.setText(g.mGroupName+"("+g.mGroupMembers.size()+convertView.getContext().getString(R.string.person)+")");
				if (reciverGroups.contains(g))
				{
					holder.isSelect.setChecked(true);
				}	
				else
				{
					holder.isSelect.setChecked(false);
				}
				holder.isSelect.setTag(g);
				holder.isSelect.setOnClickListener(new OnClickResultListenr());
			}
			// 只有群组条目有复选框，非教师版隐藏
			if((type != LIST_ITEM_FIRST && type != LIST_ITEM_SECOND) && !engine.isTeacherVersion())
			{
				holder.isSelect.setVisibility(View.GONE);
			}
			return convertView;
		}
		
	}
	/**
	 * Decorates each row built by the base contact adapter with the current selection. In mode 0
	 * it sets the checkbox. In search mode it shows a selected marker, and rows not yet selected
	 * become tappable.
	 */
	public class ReciverSelListAdapter extends ScreenBase.ReciverContactListAdapter
	{
		
		
		public ReciverSelListAdapter(Context context,
				CompoundButton.OnCheckedChangeListener checkListener,
				Vector<Contact> contacts) {
			super(context, checkListener, contacts);
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// The base adapter builds the row and stores the holder in its tag. contacts and
			// listMode also come from it.
			View view = (View) super.getView(position, convertView, parent);
			ReciverItemHolder holder = (ReciverItemHolder)view.getTag();
			Contact curContact = contacts.get(position);
			if ( reciverContacts.contains(curContact) )
			{
				if(listMode==0)
				{
					holder.isSelect.setChecked(true);
					// Clearing the row listener matters because a recycled row may still carry a
					// search-mode click listener.
					view.setOnClickListener(null);
				}
				else
				{
					holder.selectState.setVisibility(View.VISIBLE);
					view.setOnClickListener(null);
				}
			}
			else
			{
				if ( listMode == 0 )
				{
					holder.isSelect.setChecked(false);
					view.setOnClickListener(null);
				}
				else
				{
					holder.selectState.setVisibility(View.GONE);
					// A new listener is bound to this row's contact, so a recycled row never adds
					// the contact it showed before.
					view.setOnClickListener(new OnClickSearchResultListenr(curContact));
				}
			}
			return view;
		}
		
		
	
	}
	/**
	 * The init method runs before curSubState is assigned, so during init curSubState still holds
	 * the previous state.
	 */
	public void setSubState(int state)
	{
		switch (state)
		{
		case SELECT_RECIVER_GROUP_STATE:
			initGroupState();
			break;
		case SELECT_RECIVER_CONTACT_STATE:
			initContactState();
			break;
		case SELECT_RECIVER_CLASS_CONTACT_STATE:
			initClassGroupState();
			break;
		}
		curSubState = state;
	}

	/**
	 * Opens the member list of selGroup. The count and reciverContacts are reset, so a group's
	 * selection starts empty. Back returns to the group list, and the right button offers
	 * select-all.
	 */
	public void initClassGroupState()
	{
		if (selGroup != null)
		{
			selectedNum =0;
		}
		AppLogger.i("selectedNum:"+selectedNum);
		selTip.setText(""+context.getText(R.string.selected)+selectedNum+context.getText(R.string.person));
		topbar.getTilte().setText(selGroup.mGroupName);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) 
			{
				if (clearSearchBtn != null )
				{
					clearSearchBtn.performClick();
				}
				setSubState(SELECT_RECIVER_GROUP_STATE);
			}
		});
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setText(R.string.select_all);
		topbar.getRightBtn().setOnClickListener(new selAllBtnListener());
		// A new adapter is built over this group's member vector each time the state is entered.
		reciverClassContactListAdapter = new ReciverSelListAdapter(context, this, selGroup.mGroupMembers);
		contactGroupList.setAdapter(reciverClassContactListAdapter);
		// A no-op item listener replaces the group-state listener, so tapping a member row does
		// not navigate.
		contactGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {


			}
		});
		searchArea.setVisibility(View.VISIBLE);
		if (reciverContacts !=null)
			reciverContacts.removeAllElements();
		
	}
	/**
	 * Removes every member of selGroup from the selection, lowering the count once per contact
	 * actually removed, then turns the right button back into select-all.
	 */
	class cancelBtnListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			if (reciverContacts == null)
			{
				reciverContacts = new Vector<Contact>();
			}
			for (Contact c : selGroup.mGroupMembers)
			{
				if (reciverContacts.contains(c) )
				{
					reciverContacts.remove(c);
					selectedNum--;
				}
			}
			reciverClassContactListAdapter.notifyDataSetChanged();
			topbar.getRightBtn().setText(R.string.select_all);
			topbar.getRightBtn().setOnClickListener(new selAllBtnListener());
		}
		
	}
	/**
	 * Adds every member of selGroup not already selected, raising the count once per addition.
	 * Example: a 5-member group with 2 already ticked adds 3 and raises selectedNum by 3. The
	 * right button then becomes cancel-all.
	 */
	class selAllBtnListener implements View.OnClickListener
	{

		@Override
		public void onClick(View v) 
		{
			if (reciverContacts == null)
			{
				reciverContacts = new Vector<Contact>();
			}
			for (Contact c : selGroup.mGroupMembers)
			{
				if (!reciverContacts.contains(c))
				{
					reciverContacts.add(c);
					selectedNum ++;
				}
			}
			reciverClassContactListAdapter.notifyDataSetChanged();
			topbar.getRightBtn().setText(R.string.cancel_select_all);
			topbar.getRightBtn().setOnClickListener(new cancelBtnListener());
		}
		
	}
	/**
	 * Shows the class and group list. Back leaves the screen, the right button is hidden, the
	 * count is reset and ticked groups are cleared.
	 */
	public void initGroupState()
	{
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getTilte().setText(R.string.select_receivers_txt);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) 
			{
				if (clearSearchBtn != null )
				{
					clearSearchBtn.performClick();
				}
				engine.backToLastState();
			}
		});
		selectedNum = 0;
		AppLogger.i("selectedNum"+selectedNum);
		selTip.setText(""+context.getText(R.string.selected)+selectedNum+context.getText(R.string.person));

		searchArea.setVisibility(View.GONE);
		contactGroupList.setAdapter(reciverGroupListAdapter);
		contactGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The offset is 3 - 1 = 2 heading rows, the same mapping the adapter uses. With 3
				// classes, position 4 opens class 2 and position 6 opens group 1.
				int offset = reciverGroupListAdapter.getViewTypeCount()-1;
				if( position == 0 )//按姓名选择
				{
					setSubState(SELECT_RECIVER_CONTACT_STATE);
				}
				else if( position == 1 )//按群组选择标题，无操作
				{
					
				}
				else if( position < (mContact.getClassList().size()+offset) )
				{
					int index = position - offset;
					selGroup = mContact.getClassList().get(index);
					setSubState(SELECT_RECIVER_CLASS_CONTACT_STATE);
					
				}
				else//我的群组
				{
					// Group index = position - classCount - 2; with 3 classes, position 5 opens
					// group 0.
					int index = position - mContact.getClassList().size() - offset;
					selGroup = mContact.getGroupsList().get(index);
					setSubState(SELECT_RECIVER_CLASS_CONTACT_STATE);
				}
				
			}
		});
		if (reciverGroups !=null)
			reciverGroups.removeAllElements();
	}
	/**
	 * Shows the full contact list with search. Back goes to the group list in teacher builds and
	 * otherwise leaves the screen. The count and reciverContacts are reset.
	 */
	public void initContactState()
	{	
		topbar.getTilte().setText(R.string.select_receivers_txt);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0) 
			{
				if (clearSearchBtn != null )
				{
					clearSearchBtn.performClick();
				}
				if (engine.isTeacherVersion()){
					setSubState(SELECT_RECIVER_GROUP_STATE);
				}else{
					engine.backToLastState();
				}
			}
		});
		selectedNum =0;
		AppLogger.i("selectedNum:"+selectedNum);
		selTip.setText(""+context.getText(R.string.selected)+selectedNum+context.getText(R.string.person));
		// A no-op item listener replaces any group-state navigation; selection happens through the
		// row checkboxes.
		contactGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

			}
		});
		contactGroupList.setAdapter(reciverContactListAdapter);
		searchArea.setVisibility(View.VISIBLE);
		if (reciverContacts !=null)
			reciverContacts.removeAllElements();
	}
	/**
	 * Fills searchList with contacts matching the text. It queries contact_table for the current
	 * user, leaving out contact_type 4, and matches name or alias by substring or the pinyin
	 * column by a pattern derived from the text. Each id is then mapped to the in-memory contact.
	 */
	public void getSearchConatct(String condition){
		searchList.clear();
		// Null or empty input leaves searchList empty.
		if (condition == null || condition.equals(""))
		{
			return;
		}
		// The text is concatenated into quoted LIKE literals, so single quotes are removed to keep
		// it from ending the literal early.
		String s = condition.replace("'", "");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		String[] projection = new String[]{
				"contact_id",
				"contact_name",
				"contact_aliass",
				"contact_pinyin_name",
				"contact_type"
		};
		String selection ="" +
				"contact_type"+"<>" + 4 +" and ( "+
				"contact_name"+" like '%" + s +"%' or "+
				"contact_aliass"+" like '%" + s + "%' or "+
				"contact_pinyin_name"+" like '%"+PinYinSearchTool.getPYSearchRegExp(s, "%")+ "%' )  and "+
				"userId"+"=" + userId;
		Cursor cur = db.query("contact_table", projection, selection, null, null, null, null, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		cur.moveToFirst();
		while ( !cur.isAfterLast())
		{
			long id =cur.getLong(cur.getColumnIndex("contact_id"));
			Contact c = mContact.getAContact(id);
			// Contact state keeps every hit. Class-contact state keeps only members of selGroup,
			// and other states keep none.
			if (curSubState==SELECT_RECIVER_CONTACT_STATE ||(curSubState== SELECT_RECIVER_CLASS_CONTACT_STATE&&selGroup.mGroupMembers.contains(c)))
			{
				searchList.add(c);
			}
			cur.moveToNext();
		}
		cur.close();
	}
	/**
	 * The system back key reuses whichever back handler the current sub-state installed on the top
	 * bar.
	 */
	@Override
	public void onBack() {
		topbar.getLeftBtn().performClick();
	}
	
	
	
}
