/*
 * Lists the user's official accounts with a search box, a side letter index and a floating letter
 * overlay. Tapping an account looks up its message topic (type 100), builds a new Topic when none
 * exists, and switches to the message content state. Typing replaces the list with the results of
 * a LIKE query on contact_table limited to contact_type 4, matching name, alias or a pinyin
 * pattern; clearing the text restores the full list. The overlay TextView is attached directly to
 * the WindowManager in onCreateView and detached in onDestroyView, together with any pending hide
 * callback.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Receiver;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.PinYinSearchTool;
import com.obnolio.xiaoxuntong.bj.util.StringUtils;
import com.obnolio.xiaoxuntong.bj.widget.MyLetterListView;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

public class ContactOfficialAccountScreen extends ScreenBase implements
		SQL_DEF, CMD {
	private MSContact mContact;
	private EditText searchBar;
	private ListView contactGroupList;
	private ContactListAdapter contactListAdapter;
	/**
	 * Full account list built once in onCreateView and shown again whenever the search text
	 * becomes empty.
	 */
	private Vector<Receiver> allContactList;
	/**
	 * Refilled by each getSearchConatct call; the adapter points at this vector while the search
	 * text is non-empty.
	 */
	public Vector<Receiver> searchList = null;
	private SQLiteDatabase db;
	private Button clearSearchBtn;
	private MyLetterListView letterListView;
	/**
	 * Written to the saved-state bundle under "pos" and applied as the list selection when the
	 * view is recreated.
	 */
	private int curSelection;
	private Handler handler;
	/**
	 * The single hide Runnable, kept in a field so that removeCallbacks can cancel a pending hide.
	 */
	private OverlayThread overlayThread;

	Context context;
	private TextView overlay;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("pos", curSelection);
	}

	@Override
	public void onDestroyView() {
		// Cancels a pending hide so it cannot run after the view has been destroyed.
		if (handler != null) {
			handler.removeCallbacks(overlayThread);
		}
		if (overlay != null && context != null) {
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			// Removal is wrapped because addView in onCreateView is also wrapped and may have
			// failed, leaving the overlay unattached.
			try {
				windowManager.removeView(overlay);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mContact = MSContact.getContact();
		db = MSsqlite.getDb();
		View v = inflater
				.inflate(R.layout.contact_pubaccount_list, container, false);
		context = v.getContext();
		// 加载顶部栏
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte()
				.setText(R.string.address_official_accounts_title);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				engine.backToLastState();
			}

		});

		// 初始化群组List列表
		contactGroupList = (ListView) v.findViewById(R.id.contact_group_list);
		contactListAdapter = new ContactListAdapter(container.getContext());
		letterListView = (MyLetterListView) v
				.findViewById(R.id.letter_list_view);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// The overlay is neither focusable nor touchable (the two flags are distinct bits, so +
		// combines them) and translucent, so it floats over the screen without taking input.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						+ WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		try {
			windowManager.addView(overlay, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		handler = new Handler();
		overlayThread = new OverlayThread();
		allContactList = getOffcialAccountContactList();
		// The list must be set before setAdapter and getListNameFirstLetters, because getCount and
		// the letter scan dereference it and a null list would throw.
		contactListAdapter.setList(allContactList);
		if (savedInstanceState != null) {
			int pos = savedInstanceState.getInt("pos");
			// getInt returns 0 when "pos" is absent, so the first row is selected in that case.
			if (pos >= 0) {
				contactGroupList.setSelection(pos);
			}
		}
		contactGroupList.setAdapter(contactListAdapter);
		// The index letters are the first pinyin characters of the type-1 receivers, in list order
		// with duplicates skipped.
		letterListView.setLetter(contactListAdapter.getListNameFirstLetters());
		contactGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes whichever list the adapter currently holds, either the full
				// list or the search results.
				Receiver r = (Receiver) contactListAdapter.getItem(position);
				Contact c = (Contact) r;
				mContact.setCurContact(c);
				Topic t = MessageManager.getManager().getTopic(
						c.getContactID(), (short) 100);
				// With no existing topic, a new one is built in memory with the alias as its title
				// and both its creation time and latest-received time set to now.
				if (t == null) {
					t = new Topic(c.getContactID(),
							(short) 100);
					t.setTopicTilte(c.getAlias());
					t.mLatestRecTime = new Date(System.currentTimeMillis());
					t.mCreateTime = new Date(System.currentTimeMillis());
				}
				MessageManager.getManager().setCurTopic(t);
				engine.setState(MS_STATE_MESSAGE_CONTENT);
			}
		});

		searchList = new Vector<Receiver>();
		// 搜索框
		searchBar = (EditText) v.findViewById(R.id.contact_search_bar);
		searchBar.setText("");
		// 清除按钮
		clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
		clearSearchBtn.setVisibility(View.GONE);
		searchBar.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Non-empty text runs the query and shows searchList; empty text shows
				// allContactList again and hides the clear button.
				if (s.length() != 0) {
					clearSearchBtn.setVisibility(View.VISIBLE);
					getSearchConatct(s.toString());
					contactListAdapter.setList(searchList);
					contactListAdapter.notifyDataSetChanged();
				} else {
					clearSearchBtn.setVisibility(View.GONE);
					contactListAdapter.setList(allContactList);
					contactListAdapter.notifyDataSetChanged();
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
				clearSearchBtn.setVisibility(View.GONE);
				contactListAdapter.setList(allContactList);
				contactListAdapter.notifyDataSetChanged();
				// Setting empty text also triggers onTextChanged, which repeats the restore of the
				// full list.
				searchBar.setText("");
			}
		});

		engine.notifyShowScreenFinish();
		return v;
	}

	public void getSearchConatct(String condition) {
		// Cleared first, so a null or empty condition leaves an empty result.
		searchList.clear();
		if (condition == null || condition.equals(""))
			return;

		// Single quotes are stripped because the condition is concatenated inside single-quoted
		// LIKE literals below.
		condition = condition.replace("'", "");
		String[] projection = { "contact_id", "contact_name",
				"contact_aliass", "contact_pinyin_name", "contact_type" };
		// For example, the condition "ab" gives contact_type=4 and ( contact_name like '%ab%' or
		// contact_aliass like '%ab%' or contact_pinyin_name like '%' + the PinYinSearchTool
		// pattern for "ab" with "%" separators + '%' ).
		String selection = "contact_type" + "=4" + " and ( "
				+ "contact_name" + " like '%" + condition + "%' or "
				+ "contact_aliass" + " like '%" + condition + "%' or "
				+ "contact_pinyin_name" + " like '%"
				+ PinYinSearchTool.getPYSearchRegExp(condition, "%") + "%' ) ";

		Cursor cur = db.query("contact_table", projection, selection, null,
				null, null, null, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			long id = cur.getLong(cur.getColumnIndex("contact_id"));
			// Row ids are mapped to in-memory Contact objects; getView returns a row unfilled when
			// the contact is null.
			Contact c = mContact.getAContact(id);
			searchList.add(c);
			cur.moveToNext();
		}
		cur.close();
	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// Returns -1 when no type-1 receiver's pinyin starts with the touched letter (compared
			// ignoring case); the list and overlay are then left unchanged.
			int position = contactListAdapter.getAlphaPosition(s);

			if (position != -1) {
				contactGroupList.setSelection(position);
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				// 延迟1.5秒后执行，让overlay为不可见
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}

	public Vector<Receiver> getOffcialAccountContactList() {
		// Each official account is copied into a fresh vector, so swapping lists for search never
		// alters MSContact's own collection.
		Vector<Receiver> contactList = new Vector<Receiver>();
		if (mContact.getOfficalAccounts().size() > 0) {
			for (Contact c : mContact.getOfficalAccounts()) {
				AppLogger.i("contact:" + c.getContactName());
				contactList.add(c);
			}
			return contactList;
		}
		return contactList;
	}

	/**
	 * Holds a reference to the vector passed to setList, not a copy.
	 */
	public class ContactListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public ContactListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public void setList(Vector<Receiver> list) {
			this.list = list;
		}

		private Vector<Receiver> list;

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int location) {
			return list.get(location);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		public int getAlphaPosition(String s) {
			for (Receiver r : list) {
				if (r.getReciverType() != 1)
					continue;
				Contact c = (Contact) r;
				if (c.getPinyinName().length() >= 1
						&& c.getPinyinName().substring(0, 1).equalsIgnoreCase(s)) {
					// indexOf returns the first occurrence of r, which is this item unless the
					// same receiver appears earlier in the list.
					return list.indexOf(r);
				}
			}
			return -1;
		}

		public Vector<String> getListNameFirstLetters() {
			Vector<String> letters = new Vector<String>();
			for (Receiver r : list) {
				if (r.getReciverType() != 1)
					continue;
				Contact c = (Contact) r;
				if (c.getPinyinName().length() < 1)
					continue;
				// Letters keep their original case; getAlphaPosition matches them ignoring case.
				String s = c.getPinyinName().substring(0, 1);
				if (!letters.contains(s))
					letters.add(s);
			}
			return letters;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ContactItemHolder holder;

			if (convertView == null) {
				holder = new ContactItemHolder();
				convertView = mInflater.inflate(R.layout.contact_list_item,
						null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.contact_avatar);
				holder.name = (TextView) convertView
						.findViewById(R.id.contact_name);
				holder.signature = (TextView) convertView
						.findViewById(R.id.contact_signature);
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.listTitle = (LinearLayout) convertView
						.findViewById(R.id.list_title);
				convertView.setTag(holder);
			} else {
				holder = (ContactItemHolder) convertView.getTag();
			}
			((RoundCornerImageView) holder.img).setShowVipIcon(false);
			// Overwrites the screen's context field with the row's context.
			context = convertView.getContext();
			Receiver curContact = list.get(position);

			Contact c = (Contact) curContact;
			if (c == null)
				return convertView;
			holder.name.setText(c.getContactName());
			holder.alpha.setText(StringUtils.initial(c.getPinyinName()));
			// The signature line is shown only when the signature is non-null and non-empty,
			// otherwise it is hidden.
			if (c.getSignature() != ""
					&& c.getSignature() != null
					&& c.getSignature().length() > 0) {
				holder.signature.setVisibility(View.VISIBLE);
				holder.signature.setText(c.getSignature());
			} else {
				holder.signature.setVisibility(View.GONE);
			}
			setAvartar(c, holder.img, R.drawable.avatar_default_mid);

			return convertView;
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

}
