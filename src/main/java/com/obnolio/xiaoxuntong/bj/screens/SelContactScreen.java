/*
 * Lets the user pick a set of contacts from a list the caller supplies, with a search bar that
 * queries the contact table of the encrypted database. The caller sets the title, tip, contacts to
 * show and callback before onCreateView runs, because they are read only there. Checkbox toggles
 * reach onCheckedChanged, which adds or removes the contact held in the checkbox tag and refreshes
 * the count on the confirm button. Typing swaps the adapter between showContacts and searchList,
 * and the adapter reads selContacts to mark each row as chosen.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.PinYinSearchTool;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/* 
 * 功能描述：选择联系人
 */

public class SelContactScreen extends ScreenBase implements SQL_DEF,
		CMD, OnCheckedChangeListener {
	public static final String TAG = SelContactScreen.class.getCanonicalName();
	/**
	 * Shown in the top bar only if set before onCreateView, which reads it once; otherwise the bar
	 * stays empty.
	 */
	private String title="";
	private String tip="";

	
	private SQLiteDatabase db;
	private ListView contactList;
	private TextView selTip;
	private ReciverSelListAdapter listAdapter;
	/**
	 * Contacts picked so far, shared by the check handler, the search-result click listener, the
	 * adapter's row marking and the confirm button.
	 */
	private Vector<Contact> selContacts;
	ScreenBase self;
	private Button clearSearchBtn;
	private EditText reciverSearchBar;
	private Context context;
	private MSContact mContact;
	private Button selFinishBtn;
	/**
	 * Full list handed to the adapter at creation and restored whenever the search text becomes
	 * empty or a search result is tapped.
	 */
	private Vector<Contact> showContacts;
	private SelContactCallBackListener listener;
	public void setScreenTitle(String title) {
		this.title = title;
	}

	public void setScreenTip(String tip) {
		this.tip = tip;
	}
	public void setShowContacts(Vector<Contact> showContacts) {
		this.showContacts = showContacts;
	}
	/**
	 * Returns the live vector; after a confirm whose callback returns true the field points at a
	 * new vector, so an older reference keeps the confirmed contacts.
	 */
	public Vector<Contact> getSelContacts() {
		return selContacts;
	}
	
	public void setCallbackListener(SelContactCallBackListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		self = this;
		db = MSsqlite.getDb();
		mContact = MSContact.getContact();
		View v = inflater.inflate(R.layout.reciver_list, container, false);
		context = v.getContext();
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(title);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});
		// Built fresh each time the view is created, so earlier picks are dropped and the confirm
		// label starts at a count of 0.
		selContacts = new Vector<Contact>();
		
		selFinishBtn = (Button)v.findViewById(R.id.recive_sel_ok);
		selFinishBtn.setBackgroundResource(R.drawable.default_btn);
		// Label is the confirm string followed by the count in parentheses, e.g. "(2)" after two
		// picks; onCheckedChanged rebuilds it in the same form.
		String s=v.getContext().getString(R.string.confirm)+"("+selContacts.size()+")";
		selFinishBtn.setText(s);
		selTip = (TextView)v.findViewById(R.id.recive_sel_tip);
		selTip.setText(tip);
		selFinishBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (selContacts != null) {
					// Only a true result from the callback drops the selection, which is
					// replaced by a new empty vector.
					if (listener.callBackAction(selContacts)) {
					selContacts = new Vector<Contact>();
					}
				}
			}
		});
		// The screen itself is the check listener, so toggling a row's checkbox ends up in
		// onCheckedChanged.
		listAdapter = new ReciverSelListAdapter(container.getContext(),
				this, showContacts);
		contactList = (ListView) v.findViewById(R.id.reciver_group_list);
		contactList.setAdapter(listAdapter);
		reciverSearchBar = (EditText) v.findViewById(R.id.reciver_search_bar);
		clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
		clearSearchBtn.setVisibility(View.GONE);
		// Must exist before the watcher fires, because getSearchConatct clears it first.
		searchList = new Vector<Contact>();
		reciverSearchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Non-empty text runs the query and shows searchList in mode 1 as search results;
				// empty text returns to showContacts in mode 0.
				if (s.length() != 0) {
					clearSearchBtn.setVisibility(View.VISIBLE);
					getSearchConatct(s.toString());
					listAdapter.setContacts(searchList);
					listAdapter.setShowMode(1);
					listAdapter.isSearchResult(true);
					listAdapter.notifyDataSetChanged();
				} else {
					clearSearchBtn.setVisibility(View.GONE);
					listAdapter.setContacts(showContacts);
					listAdapter.setShowMode(0);
					listAdapter.isSearchResult(false);
					listAdapter.notifyDataSetChanged();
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
		clearSearchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSearchBtn.setVisibility(View.GONE);
				reciverSearchBar.setText("");
				listAdapter.setContacts(showContacts);
				listAdapter.setShowMode(0);
				listAdapter.isSearchResult(false);
				listAdapter.notifyDataSetChanged();
			}
		});
		reciverSearchBar.setText("");
		return v;
	}
	public Vector<Contact> searchList = null;

	/**
	 * Fills searchList with the current user's contacts whose name or alias contains the text, or
	 * whose pinyin name matches the pattern built by PinYinSearchTool.
	 */
	public void getSearchConatct(String condition) {

		// Cleared before the empty check, so an empty query leaves no stale hits from the previous
		// search.
		searchList.clear();
		if (condition == null || condition.equals("")) {
			return;
		}

		// Single quotes are removed because the text is placed directly between single quotes in
		// each LIKE clause.
		condition = condition.replace("'", "");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		String table = "contact_table";
		String columns[] = { "contact_id", "contact_name", "contact_aliass",
				"contact_pinyin_name" };
		// For input "li" this gives (contact_name like '%li%' or contact_aliass like '%li%' or
		// contact_pinyin_name like '%<pinyin pattern>%') and userId=<id>; the parentheses make the
		// user filter apply to all three alternatives.
		String selection = "("
				+ "contact_name"
				+ " like '%"
				+ condition
				+ "%' or "
				+ "contact_aliass"
				+ " like '%"
				+ condition
				+ "%' or "
				+ "contact_pinyin_name"
				+ " like '%"
				+ PinYinSearchTool.getPYSearchRegExp(condition, "%")
				+ "%') and userId=" + userId;
		Cursor cur = db.query(table, columns, selection, null, null, null,
				null, null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// never runs.
		cur.moveToFirst();
		while (cur.isAfterLast() == false) {
			long id = cur.getLong(cur.getColumnIndex("contact_id"));
			// Rows give only ids; the Contact objects come from MSContact.
			Contact c = mContact.getAContact(id);
			searchList.add(c);
			cur.moveToNext();
		}
		cur.close();
	}
	
	/**
	 * Marks chosen rows from selContacts: in mode 0 through the checkbox, in other modes through
	 * selectState visibility.
	 */
	public class ReciverSelListAdapter extends ReciverContactListAdapter {

		public ReciverSelListAdapter(Context context,
				OnCheckedChangeListener checkListener, Vector<Contact> contacts) {
			super(context, checkListener, contacts);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = super.getView(position, convertView, parent);

			ReciverItemHolder holder = (ReciverItemHolder) view.getTag();
			Contact curContact = contacts.get(position);
			// Membership relies on contains, i.e. on Contact equality.
			if (selContacts.contains(curContact)) {
				if (listMode == 0) {
					holder.isSelect.setChecked(true);
				} else {
					holder.selectState.setVisibility(View.VISIBLE);
				}
			} else {
				if (listMode == 0) {
					holder.isSelect.setChecked(false);
				} else {
					holder.selectState.setVisibility(View.GONE);
					// Only unchosen rows outside mode 0 get this listener, so tapping a search hit
					// picks it and returns to the full list.
					view.setOnClickListener(new OnClickSearchResultListenr(curContact));
				}
			}
			return view;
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

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A missing selection starts again empty.
		if (selContacts == null)
			selContacts = new Vector<Contact>();
		// The checkbox tag holds the row's Contact and is cast back to it.
		Object tag = buttonView.getTag();
		if (isChecked) {
			// The contains check stops duplicates when getView re-checks an already chosen row
			// during binding and this handler fires again.
			if (!selContacts.contains(tag))
				selContacts.add((Contact) tag);
		} else {
			if (selContacts.contains(tag))
				selContacts.remove((Contact) tag);
		}
		String s=context.getString(R.string.confirm)+"("+selContacts.size()+")";
		selFinishBtn.setText(s);
	}

	public class OnClickSearchResultListenr implements OnClickListener {

		Contact contact;

		public OnClickSearchResultListenr(Contact c) {
			contact = c;
		}

		@Override
		public void onClick(View v) {
			// No duplicate check here; the adapter attaches this listener only to rows not yet in
			// selContacts.
			selContacts.add(contact);
			reciverSearchBar.setText("");
			clearSearchBtn.setVisibility(View.GONE);
			listAdapter.setContacts(showContacts);
			listAdapter.isSearchResult(false);
			listAdapter.setShowMode(0);
			listAdapter.notifyDataSetChanged();
		}
	}
	public interface SelContactCallBackListener{
		public boolean callBackAction(Vector<Contact> contacts);
	}
}
