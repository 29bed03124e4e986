/*
 * Builds the main topic list screen: a ListView over MessageManager's topic vector, a header for
 * the missing-avatar and offline tips, a search box that queries the SQLCipher database, a top-bar
 * popup menu, and a long-press menu for deleting and pinning topics. onCreateView must run first,
 * because it sets the static db, the manager, the views and the popup that every other method
 * uses. Typing swaps the adapter's vector for search matches and turns on search mode, and
 * clearing the text restores the manager's vector. Deleting a topic that has a synced session
 * takes two steps: a request goes to the server, and the result, delivered through handleMessage,
 * removes the session and topic locally.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.DeleteMessageProtocol;
import com.obnolio.microschool.protocol.SessionPair;
import com.obnolio.microschool.protocol.UserFavoriteProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.FavoriteManager;
import com.obnolio.xiaoxuntong.bj.message.MSMessage;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.SessionInfo;
import com.obnolio.xiaoxuntong.bj.message.SyncSessionManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The fragment is driven by the engine from ScreenBase: engine.setState switches screens,
 * engine.sendPack sends protocol packets, and handleMessage and netStateChange are called back
 * with results and network changes.
 */
public class TopicScreen extends ScreenBase implements SQL_DEF, CMD {
	public static final String TAG = TopicScreen.class.getCanonicalName();
	/**
	 * Static and reassigned on every onCreateView; getSearchConatct queries it, so a search can
	 * only run after a view has been created.
	 */
	private static SQLiteDatabase db;
	/**
	 * These action codes reuse string resource ids as their int values.
	 */
	public static final int ACTION_SEND_MSG = R.string.send_msg;
	public static final int ACTION_SPEAK_PHONE_MODE = R.string.speak_phone_mode;
	public static final int ACTION_INCALL_MODE = R.string.in_call_mode;
	public static final int ACTION_FAVORITE = R.string.favorite;
	public static final int ACTION_DEL_TOPIC = R.string.delete_topics;

	TopBar topbar;
	private ListView mTopicList;
	private Button mSendMsg;
	private MainTopicListAdapter topicListAdapter;
	private MessageManager mMessageManger;
	Context context;
	private EditText searchBar;
	private Button clearSearchBtn;
	private ImageView modeIcon;
	private TextView modeText;
	private PopupWindow menuPopWindow = null;
	private View menuPopWindowLayout = null;
	private View headerView = null;
	private ImageView pop_menu_item_msg_iv;
	private TextView unread_notice_msg;
	private Button no_avatar_to_set_btn = null;
	private View tip_divider = null;
	private View net_disconnect_tip_rl = null;
	private View no_avatar_tip_rl = null;
	private TextView pop_menu_item_msg_tv = null;
	/**
	 * The topic whose server-side session delete is in flight; dealDeleteSessionResult compares
	 * each returned session with this topic's session.
	 */
	private Topic deleteTopic = null;
	private LinearLayout noticeRecvLayout;
	private TextView no_search_result_tv = null;
	/**
	 * Reused buffer of search matches; getSearchConatct clears it on each call, and the adapter
	 * points at it while search mode is on.
	 */
	public Vector<Topic> searchList = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		AppLogger.i("LXC", "onCreateView");
		// ADJUST_PAN keeps the layout from resizing when the keyboard opens for the search bar.
		if (engine.getCurActivity() != null) {
			engine.getCurActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		db = MSsqlite.getDb();
		mMessageManger = MessageManager.getManager();
		// Sorted before the adapter wraps the same vector, so the first draw already uses the
		// manager's order.
		mMessageManger.sortAllTopicMessage();
		View v = inflater.inflate(R.layout.topic_list, container, false);
		context = v.getContext();

		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(0);
		topbar.getTilte().setText(getString(R.string.topic_tab_title));

		// The action button toggles the popup; its background stays pressed while the popup shows,
		// and the popup's dismiss listener resets it however the popup closes.
		topbar.getActionBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (menuPopWindow != null) {
					if (!menuPopWindow.isShowing()) {
						// 当PopupWindow显示的时候，按钮背景变成灰色背景
						int[] xy = new int[2];
						view.getLocationOnScreen(xy);
						// Anchored to the screen's top-right edge and pushed down to just under
						// the top bar. Example: button top at y=50, height 40, top bar height 60
						// gives 50 + 40 + (60 − 40) / 2 = 100.
						menuPopWindow.showAtLocation(view, Gravity.TOP | Gravity.RIGHT, 0, xy[1] + view.getHeight() + (topbar.getHeight() - view.getHeight()) / 2);
						view.setBackgroundResource(R.drawable.topbar_function_pressed);
					}
					else {
						// 否则，背景变成白色
						menuPopWindow.dismiss();
						view.setBackgroundResource(R.drawable.topbar_function_normal);
					}
				}
			}
		});

		mTopicList = (ListView) v.findViewById(R.id.topic_list);
		// Inflated without a parent so it can be added as a list header; the avatar tip, offline
		// tip and notice-receive row all live in this one view.
		headerView = inflater.inflate(R.layout.topic_list_item_no_avatar_tip, null);
		no_avatar_tip_rl = headerView.findViewById(R.id.no_avatar_tip_rl);
		no_avatar_to_set_btn = (Button) headerView.findViewById(R.id.no_avatar_to_set_btn);
		noticeRecvLayout = (LinearLayout) headerView.findViewById(R.id.notice_recv_layout);
		unread_notice_msg = (TextView) headerView.findViewById(R.id.unread_notice_msg);
		if (engine.isTeacherVersion()) {
			no_avatar_to_set_btn.setText(R.string.tip_setting_portrait_for_teacher);
		} else {
			no_avatar_to_set_btn.setText(R.string.tip_setting_portrait_for_parent);
		}

		tip_divider = headerView.findViewById(R.id.tip_divider);
		net_disconnect_tip_rl = headerView.findViewById(R.id.net_disconnect_tip_rl);

		no_avatar_to_set_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				engine.setState(MS_STATE_SET_AVATAR);
			}
		});

		noticeRecvLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				engine.setState(MS_STATE_NOTICE_RECV_NESSAGE_LIST);
			}
		});

		controlHeaderView();

		topicListAdapter = new MainTopicListAdapter(container.getContext(), mMessageManger.getTopics());
		topicListAdapter.setSearch(false);
		mTopicList.setAdapter(topicListAdapter);
		mTopicList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Header rows are ignored. pos still counts headers here, and getItem subtracts
				// them.
				if (pos >= mTopicList.getHeaderViewsCount()) {
					Topic t;
					if (topicListAdapter.isSearch) {
						t = (Topic) topicListAdapter.getItem(pos);
						// For a hit on message text, searchResultId is that message's id. For a
						// hit on the topic title it is -1, so findTopicMsg is given -1.
						t.searchMsgIndex = mMessageManger.findTopicMsg(t, t.searchResultId);
					}
					else {
						t = (Topic) topicListAdapter.getItem(pos);
						t.searchMsgIndex = -1;
					}
					mMessageManger.setCurTopic(t);
					engine.setState(MS_STATE_MESSAGE_CONTENT);
				}
			}
		});
		// Must run before the mode lines below and before setSpeakerphone, because it is what
		// assigns modeIcon, modeText and pop_menu_item_msg_tv.
		initMenuPopupWindow();

		registerForContextMenu(mTopicList);
		if (isSpeakPhoneMode()) {
			modeIcon.setImageResource(R.drawable.pop_menu_icon_headsetmode);
			modeText.setText(R.string.in_call_mode);
		} else {
			modeIcon.setImageResource(R.drawable.pop_menu_icon_speakmode);
			modeText.setText(R.string.speak_phone_mode);
		}

		if (engine.isTeacherVersion()) {
			pop_menu_item_msg_tv.setText(R.string.pop_menu_send_msg_notification);
		} else {
			pop_menu_item_msg_tv.setText(R.string.pop_menu_send_msg_txt);
		}

		no_search_result_tv = (TextView) v.findViewById(R.id.no_search_result_tv);

		searchList = new Vector<Topic>();
		searchBar = (EditText) v.findViewById(R.id.topic_search_bar);
		searchBar.setText("");
		clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
		clearSearchBtn.setVisibility(View.GONE);

		// Any non-empty text reruns the whole database search on each keystroke. Empty text,
		// including setText("") from the clear button or onPause, restores the manager's full
		// topic list and leaves search mode.
		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() != 0) {
					clearSearchBtn.setVisibility(View.VISIBLE);
					getSearchConatct(s.toString());

					// The "no result" label depends only on whether searchList ended up empty
					// after the query.
					if (searchList != null && searchList.size() > 0) {
						no_search_result_tv.setVisibility(View.GONE);
					} else {
						no_search_result_tv.setVisibility(View.VISIBLE);
					}

					topicListAdapter.setTopics(searchList);
					topicListAdapter.setSearch(true);
					topicListAdapter.notifyDataSetChanged();
				} else {
					clearSearchBtn.setVisibility(View.GONE);
					topicListAdapter.setTopics(mMessageManger.getTopics());
					topicListAdapter.setSearch(false);
					topicListAdapter.notifyDataSetChanged();
					no_search_result_tv.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// setText("") below also fires onTextChanged with empty text, which sets the same adapter
		// state again and hides the no-result label.
		clearSearchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				clearSearchBtn.setVisibility(View.GONE);
				topicListAdapter.setTopics(mMessageManger.getTopics());
				topicListAdapter.notifyDataSetChanged();
				topicListAdapter.setSearch(false);
				searchBar.setText("");
			}
		});

		// 按照保存的状态设置扬声器模式
		setSpeakerphone(UserManager.getInstance().getUserInfo().isSpeakerphoneOn());
		// Tells the engine the screen is ready; it comes after all views are wired.
		engine.notifyShowScreenFinish();

		return v;
	}

	/**
	 * The network-change variant takes the state from the callback instead of checkNetConnected,
	 * and posts the header update to a Handler on the calling thread, which needs a Looper.
	 */
	private void controlHeaderView(final boolean isConnected) {

		new Handler().post(new Runnable() {

			@Override
			public void run() {
				// Neither no-avatar branch sets no_avatar_tip_rl back to visible; it keeps
				// whatever visibility it already has. Only the network tip and divider change.
				if (!hasAvatar() && isConnected) {
					tip_divider.setVisibility(View.GONE);
					net_disconnect_tip_rl.setVisibility(View.GONE);
					addHeaderViewAnytime();
				} else if (!hasAvatar() && !isConnected) {
					tip_divider.setVisibility(View.VISIBLE);
					net_disconnect_tip_rl.setVisibility(View.VISIBLE);
					addHeaderViewAnytime();
				} else if (hasAvatar() && !isConnected) {
					no_avatar_tip_rl.setVisibility(View.GONE);
					tip_divider.setVisibility(View.GONE);
					net_disconnect_tip_rl.setVisibility(View.VISIBLE);
					addHeaderViewAnytime();
				} else {
					no_avatar_tip_rl.setVisibility(View.GONE);
					tip_divider.setVisibility(View.GONE);
					net_disconnect_tip_rl.setVisibility(View.GONE);
					addHeaderViewAnytime();
				}
			}
		});

		// Runs at once, before the posted header change, so the list and the unread marker refresh
		// ahead of the header visibility.
		refresh(false);
	}

	/**
	 * Checks the network synchronously and applies the four avatar/network combinations directly.
	 * Each branch ends by making sure the header is attached and refreshing.
	 */
	private void controlHeaderView() {
		if (!hasAvatar() && checkNetConnected()) {
			tip_divider.setVisibility(View.GONE);
			net_disconnect_tip_rl.setVisibility(View.GONE);
			addHeaderViewAnytime();
			refresh(false);
		} else if (!hasAvatar() && !checkNetConnected()) {
			tip_divider.setVisibility(View.VISIBLE);
			net_disconnect_tip_rl.setVisibility(View.VISIBLE);
			addHeaderViewAnytime();
			refresh(false);
		} else if (hasAvatar() && !checkNetConnected()) {
			no_avatar_tip_rl.setVisibility(View.GONE);
			tip_divider.setVisibility(View.GONE);
			net_disconnect_tip_rl.setVisibility(View.VISIBLE);
			addHeaderViewAnytime();
			refresh(false);
		} else {
			no_avatar_tip_rl.setVisibility(View.GONE);
			tip_divider.setVisibility(View.GONE);
			net_disconnect_tip_rl.setVisibility(View.GONE);
			addHeaderViewAnytime();
			refresh(false);
		}
	}

	/**
	 * A header is added only once. The adapter is detached first because ListView on older Android
	 * rejects addHeaderView after an adapter is set; re-setting the adapter makes the list wrap it
	 * together with the header.
	 */
	private void addHeaderViewAnytime() {
		if (mTopicList.getHeaderViewsCount() <= 0) {
			if (mTopicList.getAdapter() != null) {
				mTopicList.setAdapter(null);
			}
			mTopicList.addHeaderView(headerView);
			mTopicList.setAdapter(topicListAdapter);
		}
	}

	/**
	 * Two passes fill searchList: text messages whose content matches, then topics whose name
	 * matches. A topic already found by a message keeps that message as its result, so message
	 * hits win over title hits. The list is then sorted by searchDate, oldest first; the adapter
	 * shows it reversed.
	 */
	public void getSearchConatct(String condition) {
		searchList.clear();
		if (condition == null || condition.equals("")) {
			return;
		}
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		// Single quotes are removed because the term is spliced between quotes inside the LIKE
		// pattern. For example, "it's" is searched as "its".
		String s = condition.replace("'", "");
		long topicId;
		long msgId;
		String cotent;
		Date date;

		// 搜文本消息
		String table = "message_table";
		String[] col = { "message_topic_id", "message_content", "message_id", "message_recive_time" };
		// Only content type 1 is matched; the adapter previews type 1 by showing searchResult as
		// text. Rows are also limited to the logged-in user.
		String contentSelection = "message_content like '%" + s + "%' and message_content_type=1  and userId=" + userId;
		Cursor cur = db.query(table, col, contentSelection, null, null, null, null, null);
		// On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop body
		// never runs.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			topicId = cur.getLong(cur.getColumnIndex("message_topic_id"));
			cotent = cur.getString(cur.getColumnIndex("message_content"));
			msgId = cur.getLong(cur.getColumnIndex("message_id"));
			date = Util.StringToDate(cur.getString(cur.getColumnIndex("message_recive_time")), "yyyy-MM-dd HH:mm:ss");
			// Rows whose topic isn't loaded in the manager are skipped.
			Topic t = mMessageManger.getTopic(topicId);
			if (t == null) {
				cur.moveToNext();
				continue;
			}
			// Only a topic's first matching row sets its search fields. Later matches in the same
			// topic are dropped, so searchResultId is the first hit's id in query order.
			if (!searchList.contains(t)) {
				t.searchResultId = msgId;
				t.searchResultType = 1;
				t.searchResult = cotent;
				t.searchDate = date;
				searchList.add(mMessageManger.getTopic(topicId));
			}
			cur.moveToNext();
		}
		cur.close();

		// 搜话题标题
		table = "topic_table";
		String[] col1 = { "topic_id" };
		String topicNameSelection = "topic_name like '%" + s + "%' and userId=" + userId;
		cur = db.query(table, col1, topicNameSelection, null, null, null, null, null);
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			topicId = cur.getLong(cur.getColumnIndex("topic_id"));
			Topic t = mMessageManger.getTopic(topicId);
			if (t == null) {
				cur.moveToNext();
				continue;
			}

			// Title hits need at least one message. They preview the topic's last message with
			// searchResultId -1 and use the topic's latest receive time as the date, which then
			// drives sorting and the time label.
			if (!searchList.contains(t) && t.mMsgs.size() >= 1) {
				MSMessage msg = t.mMsgs.get(t.mMsgs.size() - 1);
				t.searchResultId = -1L;
				t.searchResultType = msg.mType;
				t.searchResult = msg.mContent;
				t.searchDate = t.mLatestRecTime;

				searchList.add(mMessageManger.getTopic(topicId));
			}
			cur.moveToNext();
		}
		cur.close();
		SortTopic(searchList);
	}

	/**
	 * Sorts in place, oldest first; TopicCompare treats topics with a null searchDate as equal to
	 * any other topic.
	 */
	public void SortTopic(Vector<Topic> topics) {
		TopicCompare tc = new TopicCompare();
		Collections.sort(topics, tc);
	}

	/**
	 * The speaker state is read from the current user's stored UserInfo, not from any local field.
	 */
	public boolean isSpeakPhoneMode() {
		return UserManager.getInstance().getUserInfo().isSpeakerphoneOn();
	}

	/**
	 * While the speaker is on, the popup item shows the headset icon and the in-call label, so the
	 * item names the mode a tap would switch to. Either way the choice is saved in UserInfo.
	 */
	public void setSpeakerphone(boolean open) {
		if (open) {
			modeIcon.setImageResource(R.drawable.pop_menu_icon_headsetmode);
			modeText.setText(R.string.in_call_mode);
			UserManager.getInstance().getUserInfo().setSpeakerOn(true);
		} else {
			modeIcon.setImageResource(R.drawable.pop_menu_icon_speakmode);
			modeText.setText(R.string.speak_phone_mode);
			UserManager.getInstance().getUserInfo().setSpeakerOn(false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// info.position counts header rows; getItem subtracts them. On the placeholder row getItem
		// returns null.
		Topic t = (Topic) topicListAdapter.getItem(info.position);

		switch (item.getItemId()) {
			case 1:
				// 删除话题
				long userId = UserManager.getInstance().getUserInfo().getUserId();
				// With no synced session the topic is removed locally at once. Otherwise removal
				// waits for the server's reply, handled in dealDeleteSessionResult.
				SessionInfo session = SyncSessionManager.getInstance().getSessionByTopic(userId, t.mTopicId);
				if (session == null) {
					mMessageManger.delTopic(t);
					refresh(false);
				}
				else {
					deleteTopic = t;
					// If the network is down, requestDeleteSession sends nothing, and deleteTopic
					// stays set until a later delete replaces it.
					requestDeleteSession(t);
				}
				break;
			case 2:
				// 设置置顶
				mMessageManger.setTopicTop(t);
				refresh(false);
				break;
			case 3:
				// 移除置顶
				mMessageManger.removeTopTopic(t);
				refresh(false);
				break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		Topic t = (Topic) topicListAdapter.getItem(info.position);
		menu.setHeaderTitle(t.getTopicTilte(v.getContext()));
		menu.add(0, 1, 0, R.string.delete_topic);
		// 置顶分组为5，最多3个置顶话题
		if (mMessageManger.getTopTopicNum() < 3 && t.mTopicGroup != 5) {
			menu.add(0, 2, 0, R.string.set_to_top);
		} else if (t.mTopicGroup == 5) {
			menu.add(0, 3, 0, R.string.set_to_normal);
		}
	}

	/**
	 * getItem and getItemId return null and 0 for every position. getView only creates or reuses
	 * the view holder and sets no text. setTopicList must be called before getCount, because list
	 * starts as null.
	 */
	public class ContactListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		public Vector<Topic> list = null;

		public ContactListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public void setTopicList(Vector<Topic> list) {
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TopicItemHolder holder;
			if (convertView == null) {
				holder = new TopicItemHolder();
				convertView = mInflater.inflate(R.layout.topic_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.topic_contact_avatar);
				holder.title = (TextView) convertView.findViewById(R.id.topic_title);
				holder.contactName = (TextView) convertView.findViewById(R.id.topic_contact_name);
				holder.msgPreview = (TextView) convertView.findViewById(R.id.topic_contact_preview);
				holder.time = (TextView) convertView.findViewById(R.id.topic_contact_time);
				convertView.setTag(holder);
			} else {
				holder = (TopicItemHolder) convertView.getTag();
			}

			return convertView;
		}
	}

	/**
	 * Adds search mode and a "no messages today" placeholder row on top of TopicListAdapter. The
	 * topic vector is shown in reverse, so its last element is the first row.
	 */
	public class MainTopicListAdapter extends TopicListAdapter {
		boolean isSearch;

		public MainTopicListAdapter(Context context, Vector<Topic> topics) {
			super(context, topics);
		}

		@Override
		public void setTopics(Vector<Topic> list) {
			topics = list;
		}

		public void setSearch(boolean isSearch) {
			this.isSearch = isSearch;
		}

		@Override
		public int getCount() {
			// Outside search mode, when there is no today topic, one extra row is counted for the
			// placeholder that sits right after the pinned topics.
			if (mMessageManger.hasTodayTopic(engine.isTeacherVersion()) || isSearch) {
				return topics.size();
			} else {
				return topics.size() + 1;
			}
		}

		@Override
		public Object getItem(int position) {
			// Callers here pass list positions that include header rows, so those are removed
			// first.
			if (mTopicList.getHeaderViewsCount() > 0) {
				position -= mTopicList.getHeaderViewsCount();
			}

			Object o;
			if (!isSearch) {
				int todayTopicPosition = mMessageManger.getTopTopicNum();
				// Example: one header, 2 pinned topics, no today topic. Click pos 3 becomes
				// position 2, which equals todayTopicPosition, so null is returned for the
				// placeholder. Pos 4 becomes 3, is shifted to 2, and maps to topics[size − 3].
				if (mMessageManger.hasTodayTopic(engine.isTeacherVersion()) || position != todayTopicPosition) {
					if (!mMessageManger.hasTodayTopic(engine.isTeacherVersion()) && position > todayTopicPosition) {
						position -= 1;
					}
					o = topics.get(topics.size() - 1 - position);
				} else {
					o = null;
				}
			} else {
				o = topics.get(topics.size() - position - 1);
			}
			return o;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			int todayTopicPosition = mMessageManger.getTopTopicNum();
			if (!mMessageManger.hasTodayTopic(engine.isTeacherVersion()) && position == todayTopicPosition && !isSearch) {
				view = mInflater.inflate(R.layout.topic_list_item_no_msg_tip, null);
				mSendMsg = (Button) view.findViewById(R.id.today_send_msg);
				mSendMsg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						engine.setState(MS_STATE_SELECT_RECIVER);
					}
				});
			} else {
				if (!mMessageManger.hasTodayTopic(engine.isTeacherVersion()) && position > todayTopicPosition) {
					position -= 1;
				}
				// A tagless view, such as a recycled placeholder, is not reused; a null
				// convertView makes the base adapter inflate a new row.
				if (convertView == null || convertView.getTag() == null) {
					view = super.getView(position, null, parent);
				} else {
					view = super.getView(position, convertView, parent);
				}

				TopicListHolder holder = (TopicListHolder) view.getTag();
				int lastIndex = topics.size() - 1;
				Topic curTopic = topics.get(lastIndex - position);
				Topic lastTopic = null;
				// lastTopic is the topic drawn in the row just above. The group heading shows only
				// on the first row of each group: for groups 1,1,2 it shows on rows 0 and 2.
				if (position > 0) {
					lastTopic = topics.get(lastIndex - position + 1);
				}
				Context context = view.getContext();
				CharSequence t = null;
				if (curTopic.mTopicGroup == 1) {
					t = context.getText(R.string.topic_of_today);
				} else if (curTopic.mTopicGroup == 2) {
					t = context.getText(R.string.topic_of_yestoday);
				} else if (curTopic.mTopicGroup == 3) {
					t = context.getText(R.string.topic_of_the_day_before_yestoday);
				} else if (curTopic.mTopicGroup == 4) {
					t = context.getText(R.string.topic_of_several_days_ago);
				} else if (curTopic.mTopicGroup == 5) {
					t = context.getText(R.string.top_topic);
				}
				if (lastTopic == null || curTopic.mTopicGroup != lastTopic.mTopicGroup) {
					holder.topicTitle.setText(t);
					holder.topicTitleBar.setVisibility(View.VISIBLE);
				} else {
					holder.topicTitleBar.setVisibility(View.GONE);
				}

				// Search rows hide the group heading and show the matched content, or a type label
				// for picture (2), audio (4) or flower (8). Any other type leaves the preview the
				// base adapter set. Topics with no messages get an empty preview.
				if (isSearch && curTopic.searchDate != null) {
					if (curTopic.mMsgs.size() > 0) {
						holder.topicTitleBar.setVisibility(View.GONE);
						if (curTopic.searchResultType == 1) {
							holder.contentPreview.setText(curTopic.searchResult);
						} else if (curTopic.searchResultType == 2) {
							holder.contentPreview.setText(R.string.picture);
						} else if (curTopic.searchResultType == 4) {
							holder.contentPreview.setText(R.string.audio);
						} else if (curTopic.searchResultType == 8) {
							holder.contentPreview.setText(R.string.flower);
						}
					} else {
						holder.contentPreview.setText("");
					}

					// Zero-padded HH:mm, for example 9 hours 5 minutes gives "09:05".
					// Date.getHours and getMinutes use the default time zone.
					String time = (curTopic.searchDate.getHours() > 9 ? "" : "0") + curTopic.searchDate.getHours() + ":" + (curTopic.searchDate.getMinutes() > 9 ? "" : "0") + curTopic.searchDate.getMinutes();
					if (checkDate(curTopic.searchDate) == 1) {
						holder.time.setText(time);
					} else if (checkDate(curTopic.searchDate) == 4) {
						// Older results show month/day from mLatestRecTime, not searchDate;
						// getMonth is zero-based, hence the +1.
						holder.time.setText((curTopic.mLatestRecTime.getMonth() + 1) + "月" + curTopic.mLatestRecTime.getDate() + "日");
					} else if (checkDate(curTopic.searchDate) == 2) {
						holder.time.setText("昨天" + " " + time);
					} else if (checkDate(curTopic.searchDate) == 3) {
						holder.time.setText("前天" + " " + time);
					}
				}
			}
			return view;
		}
	}

	/**
	 * Buckets a date against local midnight today: 1 = later today, 2 = up to 24 h before
	 * midnight, 3 = 24–48 h before, 4 = older. Example: midnight at 00:00, date yesterday 15:00 is
	 * 9 h before, which gives 2. Exactly midnight gives 2, and a date 24 h or more after midnight
	 * also gives 2.
	 */
	public short checkDate(Date date) {
		short pattern = 0;
		Calendar cal = Calendar.getInstance();
		// Milliseconds aren't cleared, so the midnight value can carry up to 999 ms of the current
		// time.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		long currentDate = cal.getTimeInMillis();
		if (date.getTime() - currentDate > 0 && date.getTime() - currentDate < 24 * 60 * 60 * 1000) {
			pattern = 1; // 今天
		} else if (cal.getTimeInMillis() - date.getTime() <= 1 * 24 * 60 * 60 * 1000) {
			pattern = 2; // 昨天
		} else if (cal.getTimeInMillis() - date.getTime() <= 2 * 24 * 60 * 60 * 1000) {
			pattern = 3; // 前天
		} else {
			pattern = 4; // 更早
		}
		return pattern;
	}

	public void initMenuPopupWindow() {
		// Every popup row shares one listener class, which branches on the clicked view's id. The
		// school-master notice row is wired and shown only when getIsSchoolMaster() returns 1.
		menuPopWindowLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.pop_menu, null);
		((LinearLayout) menuPopWindowLayout.findViewById(R.id.pop_menu_item_msg)).setOnClickListener(new popMenuListener());
		((LinearLayout) menuPopWindowLayout.findViewById(R.id.pop_menu_item_favorite)).setOnClickListener(new popMenuListener());
		((LinearLayout) menuPopWindowLayout.findViewById(R.id.pop_menu_item_speakmode)).setOnClickListener(new popMenuListener());
		((LinearLayout) menuPopWindowLayout.findViewById(R.id.pop_menu_item_batchdel)).setOnClickListener(new popMenuListener());
		LinearLayout master_notice_layout = ((LinearLayout) menuPopWindowLayout.findViewById(R.id.pop_menu_item_master_notice));
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		if (userInfo.getIsSchoolMaster() == 1) {
			master_notice_layout.setOnClickListener(new popMenuListener());
			master_notice_layout.setVisibility(View.VISIBLE);
		}
		pop_menu_item_msg_iv = (ImageView) menuPopWindowLayout.findViewById(R.id.pop_menu_item_msg_iv);
		if (engine.isTeacherVersion()) {
			pop_menu_item_msg_iv.setImageResource(R.drawable.pop_menu_icon_msg_notification);
		} else {
			pop_menu_item_msg_iv.setImageResource(R.drawable.pop_menu_icon_msg);
		}
		modeIcon = (ImageView) menuPopWindowLayout.findViewById(R.id.pop_menu_mode_icon);
		modeText = (TextView) menuPopWindowLayout.findViewById(R.id.pop_menu_mode_text);
		pop_menu_item_msg_tv = (TextView) menuPopWindowLayout.findViewById(R.id.pop_menu_item_msg_tv);

		// The window is created only when null. Measuring with (0, 0), i.e. unspecified specs,
		// sizes it to the layout's natural width and height.
		if (menuPopWindow == null) {
			menuPopWindowLayout.measure(0, 0);
			menuPopWindow = new PopupWindow(menuPopWindowLayout, menuPopWindowLayout.getMeasuredWidth(), menuPopWindowLayout.getMeasuredHeight(), true);
			// A background drawable is set so that outside touches and back presses dismiss the
			// window on platform versions that need one.
			menuPopWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		menuPopWindow.setOutsideTouchable(true);
		menuPopWindow.setFocusable(true);

		menuPopWindow.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				topbar.getActionBtn().setBackgroundResource(R.drawable.topbar_function_normal);
			}
		});
	}

	/**
	 * Each click runs its action and then always dismisses the popup. The speaker row flips the
	 * current mode, so it is checked twice, once for each state.
	 */
	public class popMenuListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.pop_menu_item_msg) {
				// 发短信动作
				if (engine.isTeacherVersion()) {
					// 进入发通知界面
					engine.setState(MS_STATE_SELECT_RECIVER);
				} else {
					// 进入发短信界面
					engine.setState(MS_STATE_SELECT_TEACHER_RECIVER);
				}
			}
			else if (v.getId() == R.id.pop_menu_item_speakmode && isSpeakPhoneMode()) {
				// 扩音动作
				setSpeakerphone(false);
			}
			else if (v.getId() == R.id.pop_menu_item_speakmode && !isSpeakPhoneMode()) {
				setSpeakerphone(true);
			} else if (v.getId() == R.id.pop_menu_item_favorite) {
				// A cancelable progress dialog is shown, the favorite request is sent, and
				// favorites are synced. If the dialog is still up 5000 ms later, it is cancelled
				// and the favorite screen opens anyway.
				showInProgress(R.string.wait, true, true);
				// 收藏夹动作
				UserFavoriteProtocol pro = new UserFavoriteProtocol();
				pro.command = USER_REQ_FAVORITE;
				pro.operaType = 1;
				byte[] data = pro.clientPack();
				if (data != null) {
					engine.sendPack(new MSPackage(1, 0L, data));
				}
				// 同步收藏夹
				FavoriteManager.getManager().synFavortieOpear(engine);
				//增加timeout机制
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (isProgressDialogShow()) {
							cancelInProgress();
							engine.setState(MS_STATE_FAVORITE);
						}
					}
				}, 5*1000);
			} else if (v.getId() == R.id.pop_menu_item_batchdel) {
				// 批量删除动作
				engine.setState(MS_STATE_DEL_TOPICS_LIST);
			} else if (v.getId() == R.id.pop_menu_item_master_notice) {
				// 校长通知动作
				engine.setState(MS_STATE_NOTICE_SENDED_NESSAGE_LIST);
			}
			// Dismissing fires the OnDismissListener, which restores the top-bar button
			// background.
			menuPopWindow.dismiss();
		}
	}

	@Override
	public void refresh(boolean init) {
		AppLogger.i("peng", "refresh");
		if (mTopicList != null && topicListAdapter != null) {
			AppLogger.i("peng", "notifyDataSetChanged");
			topicListAdapter.setTopics(mMessageManger.getTopics());
			topicListAdapter.notifyDataSetChanged(); // Topic list
		}
		// The unread marker on the notice row follows the manager's unReadMsg flag on every
		// refresh.
		if (MessageManager.getManager().unReadMsg) {
			unread_notice_msg.setVisibility(View.VISIBLE);
		} else {
			unread_notice_msg.setVisibility(View.GONE);
		}
	}

	@Override
	public void handleMessage(Bundle data) {
		AppLogger.i("dcc", "MessageListScreen handleMessage");
		// Only delete-session replies are handled; any other packet in the bundle is ignored.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof DeleteMessageProtocol) {
			DeleteMessageProtocol protocol = (DeleteMessageProtocol) pack;
			AppLogger.i("dcc", "DeleteMessageProtocol handleMessage pro.errorCode=" + (int) protocol.errorCode + ", pro.errorInfo=" + protocol.errorInfo);
			dealDeleteSessionResult(protocol);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * An avatar counts as set when the URL is non-null and non-empty.
	 */
	private boolean hasAvatar() {
		boolean ret = false;
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		if (userInfo.getAvatarUrl() != null && !"".equals(userInfo.getAvatarUrl())) {
			ret = true;
		}
		return ret;
	}

	@Override
	public void netStateChange(boolean isNetAvailable) {
		AppLogger.i("dcc", "is net available " + isNetAvailable);
		controlHeaderView(isNetAvailable);
	}

	/**
	 * Orders topics by searchDate, ascending. A null topic or null date compares as 0, so such
	 * topics stay put relative to others under Collections.sort's stable merge.
	 */
	public class TopicCompare implements Comparator<Topic> {

		@Override
		public int compare(Topic lhs, Topic rhs) {
			int ret = 0;
			if (lhs == null || rhs == null || lhs.searchDate == null || rhs.searchDate == null) {
				return ret;
			}
			if (lhs.searchDate.after(rhs.searchDate)) {
				ret = 1;
			} else if (lhs.searchDate.before(rhs.searchDate)) {
				ret = -1;
			}
			return ret;
		}
	}

	/**
	 * 请求服务器删除话题对应的会话
	 */
	public void requestDeleteSession(Topic t) {
		AppLogger.i("dcc", "requestDeleteSession() TopicScreen");
		// Sends nothing when offline. The session is looked up again by user and topic, and one
		// SessionPair (index and type) is packed into the delete request.
		if (checkNetConnected()) {
			long userId = UserManager.getInstance().getUserInfo().getUserId();
			SessionInfo session = SyncSessionManager.getInstance().getSessionByTopic(userId, t.mTopicId);
			if (session != null) {
				SessionPair sessionPair = new SessionPair();
				sessionPair.sessionID = session.getSessionIndex();
				sessionPair.sessionType = session.getSessionType();
				SessionPair sessions[] = new SessionPair[] { sessionPair };
				DeleteMessageProtocol protocol = new DeleteMessageProtocol();
				protocol.command = MSG_REQ_MSG_DELETE_MSG;
				protocol.sessions = sessions;
				byte[] data = protocol.clientPack();
				if (data != null) {
					engine.sendPack(new MSPackage(1, 0L, data));
				}
			}
		}
	}

	/**
	 * 处理删除点对点会话结果(根据返回结果处理本地DB)
	 * 
	 * @param protocol
	 */
	private void dealDeleteSessionResult(DeleteMessageProtocol protocol) {
		// Every entry in the reply is checked against deleteTopic's current session, and a toast
		// is shown for each entry.
		AppLogger.i("dcc", "dealDeleteSessionResult");
		if (protocol.sessionResults != null) {
			Set<Entry<SessionPair, Byte>> set = protocol.sessionResults.entrySet();
			for (Iterator<Entry<SessionPair, Byte>> iterator = set.iterator(); iterator.hasNext();) {
				Entry<SessionPair, Byte> entry = iterator.next();
				SessionPair sessionPair = entry.getKey();
				byte isDeleteSuccess = entry.getValue();
				AppLogger.i("dcc", "sessionID=" + sessionPair.sessionID + ", sessionType=" + (int) sessionPair.sessionType + ", isDeleteSuccess = " + (int) isDeleteSuccess);
				long userId = UserManager.getInstance().getUserInfo().getUserId();
				// With no delete pending, the method stops at the first entry.
				if (deleteTopic == null) {
					return;
				}
				SessionInfo session = SyncSessionManager.getInstance().getSessionByTopic(userId, deleteTopic.mTopicId);
				// Only an entry whose id and type both match deleteTopic's session can succeed;
				// any other entry shows the failure toast.
				if (session != null && session.getSessionIndex() == sessionPair.sessionID && session.getSessionType() == sessionPair.sessionType) {
					// 0：成功，3：服务器上已不存在
					if (isDeleteSuccess == 0 || isDeleteSuccess == 3) {
						SyncSessionManager.getInstance().delSession(session);
						SyncSessionManager.getInstance().delSessionInCache(session);
						mMessageManger.delTopic(deleteTopic);
						refresh(false);
						Toast.makeText(context, R.string.tip_delete_msg_success, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(context, R.string.tip_delete_msg_failed, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(context, R.string.tip_delete_msg_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Clearing the text fires the watcher, which restores the full list, so the screen always
		// comes back out of search mode.
		if (searchBar != null && no_search_result_tv != null) { 
			searchBar.setText("");
			no_search_result_tv.setVisibility(View.GONE);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// A popup still on screen is dismissed when the fragment detaches.
		if (menuPopWindow != null && menuPopWindow.isShowing()) {
			menuPopWindow.dismiss();
		}
	}
}
