/*
 * Shows the whole contact list so the user can start a message, with the same contact-table search
 * as the selection screen. No contacts are collected here: every row, including search hits, opens
 * a conversation when tapped. The adapter hides checkboxes and, for Parent rows, shows the class
 * taken from the first childClassInfo entry, plus an icon when there are several entries. A tap
 * clears the search and calls writeMsg, which gets or builds a Topic for the contact, makes it
 * current in MessageManager and moves the engine to the message content state.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.PinYinSearchTool;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

public class SelTeacheReciverScreen extends ScreenBase implements SQL_DEF,
		CMD
{
	public static final String TAG = SelTeacheReciverScreen.class
			.getCanonicalName();

	private SQLiteDatabase db;
	private ListView contactList;
	private ReciverSelListAdapter listAdapter;
	ScreenBase self;
	private Button clearSearchBtn;
	private EditText reciverSearchBar;
	private Context context;
	private MSContact mContact;
	private TextView no_search_result_tv = null;
	/**
	 * The default of 30 is replaced in onCreateView by the classes_icon_dimen resource in pixels;
	 * it serves as both width and height of the multi-class icon.
	 */
	private int classes_icon_dimen = 30;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		self = this;
		db = MSsqlite.getDb();
		mContact = MSContact.getContact();
		View v = inflater.inflate(R.layout.reciver_contact_list, container,
				false);
		context = v.getContext();
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.getTilte().setText(R.string.select_contact_receivers_txt);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				engine.backToLastState();
			}
		});
		
		// Read before the adapter is built, since getView sizes the icon from it.
		classes_icon_dimen = getResources().getDimensionPixelSize(R.dimen.classes_icon_dimen);
		
		// Starts on MSContact's full list, which is also what the list returns to when the search
		// text is cleared.
		listAdapter = new ReciverSelListAdapter(container.getContext(),
				mContact.getContactList());
		contactList = (ListView) v.findViewById(R.id.reciver_group_list);
		contactList.setAdapter(listAdapter);
		reciverSearchBar = (EditText) v.findViewById(R.id.reciver_search_bar);
		clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
		clearSearchBtn.setVisibility(View.GONE);
		searchList = new Vector<Contact>();
		no_search_result_tv = (TextView) v.findViewById(R.id.no_search_result_tv);
		reciverSearchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count)
			{
				// Non-empty text runs the query, shows the no-result label only when searchList is
				// empty, and switches the adapter to the hits in mode 1; empty text returns to the
				// full list in mode 0 and hides the label.
				if (s.length() != 0) {
					clearSearchBtn.setVisibility(View.VISIBLE);
					 getSearchConatct(s.toString());
					 if (searchList != null && searchList.size() > 0) {
						 no_search_result_tv.setVisibility(View.GONE);
					}else {
						no_search_result_tv.setVisibility(View.VISIBLE);
					}
					listAdapter.setContacts(searchList);
					listAdapter.isSearchResult(true);
					listAdapter.setShowMode(1);
					listAdapter.notifyDataSetChanged();	
				} else {
					clearSearchBtn.setVisibility(View.GONE);
					listAdapter.setContacts(mContact.getContactList());
					listAdapter.isSearchResult(false);
					listAdapter.setShowMode(0);
					listAdapter.notifyDataSetChanged();	
					no_search_result_tv.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after)
			{
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
				clearSearchBtn.setOnClickListener(new OnClickListener()
				{
					
					@Override
					public void onClick(View v) {
						clearSearchBtn.setVisibility(View.GONE);
						reciverSearchBar.setText("");
						listAdapter.setContacts(mContact.getContactList());
						listAdapter.setShowMode(1);
						listAdapter.isSearchResult(true);
						listAdapter.notifyDataSetChanged();
					}
				});

				// Clearing the text fires the watcher with empty input, which puts the adapter on
				// the full list in mode 0.
				reciverSearchBar.setText("");

				return v;
			}

	public Vector<Contact> searchList = null;
			
			/**
			 * Fills searchList with the current user's contacts whose name or alias contains the
			 * text, or whose pinyin name matches the PinYinSearchTool pattern; clearing first
			 * means an empty query leaves no old hits.
			 */
			public void getSearchConatct(String condition)
			{
				searchList.clear();
				if (condition == null || condition.equals(""))
				{
					return;
				}
				
				// Quotes are removed because the text is placed between single quotes inside the
				// LIKE clauses.
				condition = condition.replace("'", "");
				long userId = UserManager.getInstance().getUserInfo()
						.getUserId();
				String table = "contact_table";
				String columns[] =
				{ "contact_id", "contact_name", "contact_aliass",
						"contact_pinyin_name" };
				String selection = "(" + "contact_name" + " like '%" + condition
						+ "%' or " + "contact_aliass" + " like '%" + condition
						+ "%' or " + "contact_pinyin_name"
						+ " like '%"
						+ PinYinSearchTool.getPYSearchRegExp(condition, "%")
						+ "%') and userId=" + userId;
				Cursor cur = db.query(table, columns, selection, null, null,
						null, null, null);
				// An empty result leaves the cursor after the last row, so nothing is added.
				cur.moveToFirst();
				while (cur.isAfterLast() == false)
				{
					long id = cur.getLong(cur.getColumnIndex("contact_id"));
					Contact c = mContact.getAContact(id);
					searchList.add(c);
					cur.moveToNext();
				}
				cur.close();
			}
			
			public class ReciverSelListAdapter extends
					ReciverContactListAdapter
			{
				
				public ReciverSelListAdapter(Context context,
						Vector<Contact> contacts)
				{
					super(context, contacts);
				}
				
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent)
				{
					
					View view = super.getView(position, convertView, parent);
					Contact contact = contacts.get(position);
					ReciverItemHolder holder = (ReciverItemHolder) view.getTag();
					// The checkbox is hidden on every row, since one contact is chosen by tapping
					// instead.
					holder.isSelect.setVisibility(View.GONE);
					if (contact instanceof Teacher)
					{ 
						holder.selectState.setVisibility(View.GONE);
					}
					else if (contact instanceof Parent)
					{
						Parent p = (Parent) contact;
						holder.selectState.setVisibility(View.VISIBLE);
						// More than one class entry adds the multi-class icon on the right, sized
						// classes_icon_dimen square.
						if(p.childClassInfo.size()>1){
							Drawable drawable1 = getResources().getDrawable(R.drawable.multi_classes_info_icon);
							drawable1.setBounds(0, 0, classes_icon_dimen, classes_icon_dimen); 
							holder.selectState.setCompoundDrawables(null, null, drawable1, null);
						}
						
						// The class name is the second "-"-separated part of the first entry, e.g.
						// "a-b" or "a-b-c" both give "b"; an entry without "-" hides the label.
						if (p.childClassInfo.get(0)!=null&&
								p.childClassInfo.get(0).indexOf("-")>=0) {
							String className = p.childClassInfo.get(0).split("-")[1];
							holder.selectState.setText(className);
						}else {
							holder.selectState.setVisibility(View.GONE);
						}
						
						
					}
					else
					{
						holder.selectState.setVisibility(View.GONE);
					}
					// Attached on every row, so any tap leads to writeMsg for that contact.
					view.setOnClickListener(new OnClickSearchResultListenr(contact));
					return view;
				}
			}
			
			@Override
			public void handleMessage(Bundle data)
			{
				
			}
			
			@Override
			public void refresh(boolean init)
			{
				
			}
			
			@Override
			public void onActivityResult(int requestCode, int resultCode,
					Intent data)
			{
				
			}
			
			public class OnClickSearchResultListenr implements OnClickListener
			{
				
				Contact contact;
				
				public OnClickSearchResultListenr(Contact c)
				{
					contact = c;
				}
				
				@Override
				public void onClick(View v)
				{
					// Clearing the search first puts the list back in full mode before the screen
					// switches.
					reciverSearchBar.setText("");
					clearSearchBtn.setVisibility(View.GONE);
					writeMsg(contact);
				}
			}
			
			/**
			 * Reuses the topic for this contact id and topic type 100, or builds one titled with
			 * the contact's alias and stamped with the current time as both its latest-received
			 * and creation time, then makes it current and switches to the message content state.
			 */
			public void writeMsg(Contact c)
			{
				
				Topic t = MessageManager.getManager().getTopic(
						c.getContactID(), (short) 100);
				if (t == null)
				{
					t = new Topic(c.getContactID(), (short) 100);
					t.setTopicTilte(c.getAlias());
					t.mLatestRecTime = new Date(System.currentTimeMillis());
					t.mCreateTime = new Date(System.currentTimeMillis());
					
				}
				MessageManager.getManager().setCurTopic(t);
				engine.setState(MS_STATE_MESSAGE_CONTENT);
			}
			
			public interface SelContactCallBackListener
			{
				public void callBackAction(Vector<Contact> contacts);
			}
		}
