/*
 * Lets the user choose who a new message goes to: whole groups (classes and other groups) or
 * single contacts. On confirm it builds or reuses a Topic, makes it MessageManager's current topic
 * and moves the engine to MS_STATE_MESSAGE_CONTENT. The screen runs in one of two sub-states held
 * in curSubState. setSubState switches between them and, if the other mode still has selections,
 * asks first through showTipResetDialog; initGroupState and initContactState then rewire the top
 * bar, list adapter and click handlers for their mode. The selection lives in reciverGroups,
 * reciverContacts and selectedNum, kept in step with the models' checked flags mostly through this
 * class's onCheckedChanged, which the adapters attach to row checkboxes. getTeacherContactList
 * folds parents sharing a child id into Family rows, a popup filters by class, a text search
 * queries contact_table, and a sliding panel lists chosen contacts for removal.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Family;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.Receiver;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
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
import com.obnolio.xiaoxuntong.bj.util.StringUtils;
import com.obnolio.xiaoxuntong.bj.widget.ExpandAnimation;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * The screen is itself the CompoundButton listener that the group and contact adapters attach to
 * their row checkboxes, so every checkbox toggle that carries a Group, Contact or Family tag ends
 * up in onCheckedChanged below.
 */
public class ReciverSelScreenV3 extends ScreenBase implements SQL_DEF, CMD,
		OnCheckedChangeListener {
	public static final String TAG = ReciverSelScreenV3.class
			.getCanonicalName();

	private Context context;
	private MSContact mContact;
	private AlertDialog tipResetDialog;

	private ReciverGroupListAdapter reciverGroupListAdapter;
	private ReciverSelListAdapter reciverContactListAdapter;

	private EditText reciverSearchBar;
	private Button selFinishBtn;
	/**
	 * Selected contacts and groups in insertion order; duplicates are kept out by contains()
	 * checks wherever elements are added, and both vectors are recreated in onCreateView, so a
	 * selection does not survive a rebuilt view.
	 */
	private Vector<Contact> reciverContacts;
	private Vector<Group> reciverGroups;
	/**
	 * Count shown in selTip; onCheckedChanged sets it to the size of whichever vector the toggled
	 * tag belongs to, and the init methods reset it to 0. The confirm handler rejects more than
	 * one receiver for non-teacher users based on this value.
	 */
	private int selectedNum;
	private TextView selTip;
	private TextView no_search_result_tv = null;
	private ListView contactGroupList;

	private Group selGroup;
	private Button clearSearchBtn;

	private LinearLayout recive_sel_groups_ll;
	private HorizontalScrollView recive_sel_groups_hsv;
	/**
	 * Values for curSubState: 0 means picking groups, 1 means picking individual contacts.
	 */
	public static final int SELECT_RECIVER_GROUP_STATE = 0;
	public static final int SELECT_RECIVER_CONTACT_STATE = 1;

	private CheckBox open_close_control_cb;
	private RelativeLayout unselect_contact_rl;
	private ListView unselect_contact_list;
	private UnselectContactListAdapter unselectContactListAdapter;

	private ListView groups_lv;
	private PopupWindow classSelectPopupWindow = null;
	private View classSelectPopupLayout = null;
	private SelectGroupListAdapter selectGroupListAdapter;
	private TextView selected_group_name_tv;
	/**
	 * Placeholder size replaced in onCreateView by the classes_icon_dimen resource; used as both
	 * width and height of the multi-class icon in the selected-contacts panel.
	 */
	private int classes_icon_dimen = 30;

	public ReciverSelScreenV3() {
		super();
	}

	/**
	 * Decides what the confirm button builds, whether search results are shown and which branch
	 * refreshFinishBtn takes; it only changes through setSubState, the init methods or the reset
	 * dialog.
	 */
	private int curSubState;

	/**
	 * Set while a row of the selected-contacts panel is sliding out, so further remove taps are
	 * ignored until onAnimationEnd has removed the contact.
	 */
	private boolean isDoingAnimation = false;

	private SQLiteDatabase db;
	private MessageManager mMessageManager;
	TopBar topbar;

	private RelativeLayout searchArea;

	/**
	 * Maps a child id to the Family built for it; cleared and refilled on each non-empty call to
	 * getTeacherContactList.
	 */
	private Map<Long, Family> childIdsMap = new HashMap<Long, Family>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Singletons for contacts, messages and the database are fetched on each view creation, so
		// the screen reads the current data every time it opens.
		mContact = MSContact.getContact();
		mMessageManager = MessageManager.getManager();
		db = MSsqlite.getDb();
		context = container.getContext();
		View v = inflater.inflate(R.layout.reciver_list, container, false);

		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);

		topbar.getTilte().setText(R.string.select_group_receivers_txt);
		// Initial back behaviour; initGroupState or initContactState replaces this listener during
		// the setSubState call at the end of this method.
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clearSearchBtn != null) {
					clearSearchBtn.performClick();
				}
				engine.backToLastState();
			}
		});

		classes_icon_dimen = this.getResources().getDimensionPixelSize(
				R.dimen.classes_icon_dimen);

		reciverContacts = new Vector<Contact>();
		reciverGroups = new Vector<Group>();

		searchArea = (RelativeLayout) v.findViewById(R.id.contact_search_area);
		searchArea.setVisibility(View.GONE);
		reciverSearchBar = (EditText) v.findViewById(R.id.reciver_search_bar);
		// Must exist before the text watcher can fire, because getSearchConatct clears it first.
		searchList = new Vector<Receiver>();

		clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
		clearSearchBtn.setVisibility(View.GONE);
		selFinishBtn = (Button) v.findViewById(R.id.recive_sel_ok);

		recive_sel_groups_ll = (LinearLayout) v
				.findViewById(R.id.recive_sel_groups_ll);
		recive_sel_groups_hsv = (HorizontalScrollView) v
				.findViewById(R.id.recive_sel_groups_hsv);

		open_close_control_cb = (CheckBox) v
				.findViewById(R.id.open_close_control_cb);

		unselect_contact_rl = (RelativeLayout) v
				.findViewById(R.id.unselect_contact_rl);
		// Tapping the dimmed area around the selected-contacts panel closes the panel, but only
		// while the toggle checkbox says it is open.
		unselect_contact_rl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (open_close_control_cb != null
						&& open_close_control_cb.isChecked())
					handler.sendEmptyMessage(MSG_CLOSE_CONTROL_PANNEL);
			}
		});

		unselect_contact_list = (ListView) v
				.findViewById(R.id.unselect_contact_list);
		// Created once per screen instance and reused when the view is rebuilt; it reads
		// reciverContacts directly, so it needs no data passed in.
		if (unselectContactListAdapter == null)
			unselectContactListAdapter = new UnselectContactListAdapter(context);
		unselect_contact_list.setAdapter(unselectContactListAdapter);

		selTip = (TextView) v.findViewById(R.id.recive_sel_tip);
		AppLogger.i("selectedNum=" + selectedNum);
		selTip.setText("" + v.getContext().getText(R.string.selected)
				+ selectedNum + v.getContext().getText(R.string.person));

		selFinishBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With nothing selected in either mode the tap does nothing.
				if (reciverGroups.size() == 0 && reciverContacts.size() == 0)
					return;
				// Non-teacher users may send to one receiver only; with two or more selected a
				// dialog explains the restriction and no topic is created.
				if (!engine.isTeacherVersion() && selectedNum > 1) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(
									R.string.send_msg_illegal)
							.setNegativeButton(R.string.confirm, null).show();
					return;
				}
				Topic t = null;
				switch (curSubState) {
				case SELECT_RECIVER_GROUP_STATE:
					// One group: its members, minus nulls and duplicates, become reciverContacts,
					// and the existing topic for this group id and type is reused if
					// MessageManager has one; otherwise a new GroupTopic named after the group is
					// created with both timestamps set to now.
					if (reciverGroups.size() == 1) {
						// 这是直接选群聊
						Group g = reciverGroups.get(0);
						reciverContacts.clear();
						for (Contact c : g.mGroupMembers) {
							if (c != null
									&& !reciverContacts.contains(c)) {
								reciverContacts.add(c);
							}
						}

						if (reciverContacts.size() <= 0) {
							Toast.makeText(
									context,
									"您选择的群组中没有接收者，请选择接收者。",
									Toast.LENGTH_SHORT).show();
							return;
						}
						t = mMessageManager.getTopic(g.mGroupID, g.groupType);
						if (t == null) {
							t = new GroupTopic(g.mGroupID, g.groupType);
							t.setTopicTilte(g.mGroupName);
							t.mLatestRecTime = new Date(
									System.currentTimeMillis());
							t.mCreateTime = new Date(
									System.currentTimeMillis());
						}
						mMessageManager.setCurTopic(t);
					}else if(reciverGroups.size()>1){
					
						    reciverContacts.clear();
							for (Group g : reciverGroups) {
								for (Contact c : g.mGroupMembers) {
									if (c != null
											&& !reciverContacts.contains(c)) {
										reciverContacts.add(c);
									}
								}
							}
							if (reciverContacts.size() <= 0) {
								Toast.makeText(
										context,
										"您选择的群组中没有接收者，请选择接收者。",
										Toast.LENGTH_SHORT).show();
								return;
							}

							long receivers[] = new long[reciverContacts
							                            .size()];
							for (int i = 0; i < reciverContacts.size(); i++) {
								receivers[i] = reciverContacts.get(i).getContactID();
							}
							t = new MulContactTopic(-1,receivers);
							String topicTitle=reciverGroups.get(0).mGroupName+"、"+reciverGroups.get(1).mGroupName;
							if (reciverGroups.size() > 2) {
								topicTitle += "...";
							}
							t.setTopicTilte(topicTitle);
							t.mLatestRecTime = new Date(
									System.currentTimeMillis());
							mMessageManager.setCurTopic(t);
						
					}
					break;
				case SELECT_RECIVER_CONTACT_STATE:
					// Several contacts: a MulContactTopic with id -1 over their ids, titled with
					// the alias of the first receiver, looked up again through MSContact, followed
					// by "等...".
					if (reciverContacts.size() > 1) {
						long receivers[] = new long[reciverContacts.size()];
						for (int i = 0; i < reciverContacts.size(); i++) {
							Contact c = reciverContacts.get(i);
							receivers[i] = c.getContactID();
						}
						t = new MulContactTopic(-1, receivers);

						Contact c = MSContact.getContact().getAContact(
								receivers[0]);
						String topicTitle = c.getAlias();
						topicTitle += "等...";

						t.setTopicTilte(topicTitle);
						t.mLatestRecTime = new Date(System.currentTimeMillis());
						mMessageManager.setCurTopic(t);
					} else if (reciverContacts.size() == 1) {
						// 单聊
						Contact c = reciverContacts.get(0);
						t = mMessageManager.getTopic(c.getContactID(),
								(short) 100);
						if (t == null) {
							t = new Topic(c.getContactID(), (short) 100);
							t.setTopicTilte(c.getAlias());
							t.mLatestRecTime = new Date(
									System.currentTimeMillis());
						}
						mMessageManager.setCurTopic(t);
					}
					break;
				default:
					break;
				}
				// Checked flags live on shared model objects, so they are reset on every contact,
				// class and group before leaving; otherwise the next visit would start with old
				// ticks.
				clearContactsCheckState();
				engine.setState(MS_STATE_MESSAGE_CONTENT);
			}
		});

		contactGroupList = (ListView) v.findViewById(R.id.reciver_group_list);

		// The contact adapter starts on the full, Family-merged, pinyin-sorted list; the group
		// adapter needs only this screen as its checkbox listener.
		reciverContactListAdapter = new ReciverSelListAdapter(
				container.getContext(), this, getTeacherContactList(mContact
						.getContactList()));
		reciverGroupListAdapter = new ReciverGroupListAdapter(
				container.getContext(), this);
		no_search_result_tv = (TextView) v
				.findViewById(R.id.no_search_result_tv);

		reciverSearchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-empty text runs the database search. Results replace the contact list only
				// in contact mode; in group mode the search area is hidden, so only the
				// empty-result label reacts.
				if (s.length() != 0) {
					clearSearchBtn.setVisibility(View.VISIBLE);
					getSearchConatct(s.toString());
					if (searchList != null && searchList.size() > 0) {
						no_search_result_tv.setVisibility(View.GONE);
					} else {
						no_search_result_tv.setVisibility(View.VISIBLE);
					}
					if (curSubState == SELECT_RECIVER_CONTACT_STATE) {
						reciverContactListAdapter.setContacts((Vector<Receiver>) searchList);
						reciverContactListAdapter
								.setShowMode(ReciverSelListAdapter.LIST_MODE_MUL);
						reciverContactListAdapter.isSearchResult(true);
						reciverContactListAdapter.notifyDataSetChanged();
					}
				} else {
					// Empty text restores the full list and puts the class filter popup back on
					// its first "all contacts" row.
					if (selectGroupListAdapter != null) {
						selectGroupListAdapter.setCheckedPos(0);
					}
					clearSearchBtn.setVisibility(View.GONE);
					if (curSubState == SELECT_RECIVER_CONTACT_STATE) {
						reciverContactListAdapter
								.setContacts(getTeacherContactList(mContact
										.getContactList()));
						reciverContactListAdapter
								.setShowMode(ReciverSelListAdapter.LIST_MODE_MUL);

						reciverContactListAdapter.isSearchResult(false);
						reciverContactListAdapter.notifyDataSetChanged();
					}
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

		clearSearchBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSearchBtn.setVisibility(View.GONE);
				// Setting the text to empty also fires the watcher above; the explicit reset here
				// repeats the same list restore.
				reciverSearchBar.setText("");
				if (curSubState == SELECT_RECIVER_CONTACT_STATE) {
					reciverContactListAdapter.setContacts(getTeacherContactList(mContact
							.getContactList()));
					reciverContactListAdapter
							.setShowMode(ReciverSelListAdapter.LIST_MODE_MUL);
					reciverContactListAdapter.isSearchResult(false);
					reciverContactListAdapter.notifyDataSetChanged();
				}
			}
		});

		// Teacher builds open on group selection, other builds go straight to picking contacts.
		reciverSearchBar.setText("");
		if (engine.isTeacherVersion()) {
			setSubState(ReciverSelScreenV3.SELECT_RECIVER_GROUP_STATE);
		} else {
			setSubState(ReciverSelScreenV3.SELECT_RECIVER_CONTACT_STATE);
		}

		return v;
	}

	/**
	 * Switching to a mode while the other mode still holds selections only shows the confirmation
	 * dialog; curSubState stays unchanged until the user confirms there.
	 */
	public void setSubState(int state) {
		switch (state) {
		case SELECT_RECIVER_GROUP_STATE:
			if (reciverContacts != null && reciverContacts.size() > 0) {
				// 丢弃选中的联系人
				showTipResetDialog(state);
			} else {
				clearSelectedContacts();
				initGroupState();
				curSubState = state;
			}
			break;
		case SELECT_RECIVER_CONTACT_STATE:
			if (reciverGroups != null && reciverGroups.size() > 0) {
				// 丢弃选中的群组
				showTipResetDialog(state);
			} else {
				clearSelectedGroups();
				initContactState();
				curSubState = state;
			}
			break;
		}
	}

	/**
	 * Sets up group mode: group-mode title, right button hidden, chip strip shown,
	 * selected-contacts toggle hidden, the group adapter installed with its item click handler,
	 * and the group selection emptied.
	 */
	public void initGroupState() {
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getTilte().setText(R.string.select_group_receivers_txt);
		// Back in group mode drops any search and selected groups before leaving the screen.
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (clearSearchBtn != null) {
					clearSearchBtn.performClick();
				}
				clearSelectedGroups();
				engine.backToLastState();
			}
		});

		curSubState = SELECT_RECIVER_GROUP_STATE;
		selected_group_name_tv = (TextView) topbar
				.findViewById(R.id.selected_group_name_tv);
		selected_group_name_tv.setVisibility(View.GONE);

		clearSelectedGroups();

		recive_sel_groups_hsv.setVisibility(View.VISIBLE);

		open_close_control_cb.setVisibility(View.GONE);
		selectedNum = 0;
		
		AppLogger.i("selectedNum" + selectedNum);
		selTip.setText("" + context.getText(R.string.selected) + selectedNum
				+ context.getText(R.string.person));

		searchArea.setVisibility(View.GONE);

		contactGroupList.setAdapter(reciverGroupListAdapter);
		contactGroupList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getViewTypeCount() is 3, so offset is 2, the number of header rows. Position 0
				// switches to contact mode and position 1 is an inert header. Later rows index the
				// class list first, then the groups list: with 3 classes, position 4 is class 2
				// and position 5 is group 0.
				int offset = reciverGroupListAdapter.getViewTypeCount() - 1;
				if (position == 0) {
					setSubState(SELECT_RECIVER_CONTACT_STATE);
				} else if (position == 1) {
					return;
				} else {

					Group group = null;
					if (position < offset + mContact.getClassList().size()) {
						int index = position - offset;
						group = mContact.getClassList().get(index);
					} else {
						int index = position
								- mContact.getClassList().size()
								- offset;
						group = mContact.getGroupsList().get(index);
					}

					final CheckBox cb = (CheckBox) view
							.findViewById(R.id.is_select);

					// Toggling the row checkbox triggers onCheckedChanged, which maintains
					// reciverGroups and selectedNum. This handler only adds or removes the chip in
					// the horizontal strip, tagged with the row position as text so it can be
					// found again on uncheck.
					if (cb.isChecked()) {
						cb.setChecked(false);
						group.setChecked(false);
						final View childView = recive_sel_groups_ll
								.findViewWithTag(position + "");
						recive_sel_groups_ll.removeView(childView);
					} else {
						cb.setChecked(true);
						group.setChecked(true);

						LayoutInflater inflater = LayoutInflater.from(context);
						final View childView = inflater.inflate(
								R.layout.reciver_checked_group_item, null);
						childView.setTag(position + "");
						TextView tv = (TextView) childView
								.findViewById(R.id.checked_group_item_tv);
						tv.setText(group != null ? group.mGroupName : "");
						recive_sel_groups_ll.addView(childView);
						final Group group1 = group;
						// Tapping a chip deselects its group directly; notifyDataSetChanged makes
						// the matching row rebind as unchecked, and the strip loses the chip.
						childView.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View view) {
								group1.setChecked(false);
								reciverGroups.remove(group1);
								reciverGroupListAdapter.notifyDataSetChanged();
								recive_sel_groups_ll.removeView(childView);
								refreshFinishBtn();
							}
						});
					}

				}
			}
		});
		// Leaves group mode with no group selected, after which the confirm button is refreshed to
		// its disabled state.
		if (reciverGroups != null) {
			reciverGroups.removeAllElements();
		}
		refreshFinishBtn();
	}

	/**
	 * Sets up contact mode: contact-mode title, right button opens the class filter popup, chip
	 * strip hidden, selected-contacts toggle wired, filter reset to all contacts, and the contact
	 * adapter installed with an empty selection.
	 */
	public void initContactState() {
		topbar.getTilte().setText(R.string.select_contact_receivers_txt);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Back first closes an open selected-contacts panel; otherwise it clears any
				// search text and asks to return to group mode, which may prompt if contacts are
				// selected.
				if (open_close_control_cb != null
						&& open_close_control_cb.isChecked())
					handler.sendEmptyMessage(MSG_CLOSE_CONTROL_PANNEL);
				else {
					if (clearSearchBtn != null && reciverSearchBar != null
							&& !("").equals(reciverSearchBar.getText().toString()))
						clearSearchBtn.performClick();
					setSubState(SELECT_RECIVER_GROUP_STATE);
				}
			}
		});

		clearSelectedContacts();
		curSubState = SELECT_RECIVER_CONTACT_STATE;
		selected_group_name_tv = (TextView) topbar
				.findViewById(R.id.selected_group_name_tv);
		selected_group_name_tv.setVisibility(View.VISIBLE);
		topbar.getRightBtn().setVisibility(View.VISIBLE);

		topbar.getRightBtn().setBackgroundResource(
				R.drawable.title_btn_select_group);
		topbar.getRightBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				showClassSelectPopWindow(view);
			}
		});

		recive_sel_groups_hsv.setVisibility(View.GONE);

		open_close_control_cb.setVisibility(View.VISIBLE);
		open_close_control_cb.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				CheckBox cb = (CheckBox) view;
				// Returning true on the press consumes the touch, so the toggle cannot open the
				// panel while no contact is selected; closing is still allowed.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (reciverContacts.size() < 1 && !cb.isChecked()) {
						Toast.makeText(
								context,
								getString(R.string.tip_no_selected_contacts),
								Toast.LENGTH_SHORT).show();
						return true;
					}
				}
				return false;
			}

		});
		open_close_control_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// The panel's list is refreshed before it slides in so it shows the current
				// reciverContacts.
				if(isChecked){
					unselectContactListAdapter.notifyDataSetChanged();
					open_close_control_cb.setText(R.string.hidden_selected_contact);
					unselect_contact_rl.setVisibility(View.VISIBLE);
					Animation anim=AnimationUtils.loadAnimation(context, R.anim.popup_anim_in);
					unselect_contact_rl.startAnimation(anim);
				}else{
					open_close_control_cb.setText(R.string.show_selected_contact);
					unselect_contact_rl.setVisibility(View.GONE);					
					Animation anim=AnimationUtils.loadAnimation(context, R.anim.popup_anim_out);
					unselect_contact_rl.startAnimation(anim);
				}
			}
		});
		
		// The popup adapter is built once and reset to position 0, the "all contacts" entry,
		// whenever contact mode starts; the top bar label shows that entry's name.
		if (selectGroupListAdapter == null) {
			selectGroupListAdapter = new SelectGroupListAdapter(engine
					.getCurActivity());
		}
		selectGroupListAdapter.setCheckedPos(0);
		selectGroupListAdapter.notifyDataSetChanged();
		// 设置选中群组的初始值
		selected_group_name_tv.setText(selectGroupListAdapter.getItemName());
		selectedNum = 0;
		AppLogger.i("selectedNum:" + selectedNum);
		selTip.setText("" + context.getText(R.string.selected) + selectedNum
				+ context.getText(R.string.person));

		contactGroupList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final CheckBox cb = (CheckBox) view
						.findViewById(R.id.is_select);
				// The checkbox tag is the row's Contact. Family rows have no checkbox listener, so
				// this branch adds or removes every parent itself and refreshes the list and
				// confirm button.
				Contact c=(Contact)cb.getTag();
				if(c instanceof Family){
					Family f=(Family)c;
					if (cb.isChecked()) {
						cb.setChecked(false);

						for (Parent p : f.getParentList()) {
							p.setChecked(false);
							if (reciverContacts.contains(p)) {
								reciverContacts.remove(p);
							}

						}
						f.setChecked(false);
					} else {
						cb.setChecked(true);

						for (Parent p : f.getParentList()) {
							p.setChecked(true);
							if (!reciverContacts.contains(p)) {
								reciverContacts.add(p);
							}
						}
						f.setChecked(true);
					}
					reciverContactListAdapter.notifyDataSetChanged();
					refreshFinishBtn();
				}else{
					if (cb.isChecked()) {
						cb.setChecked(false);
					} else {
						cb.setChecked(true);	
					}
				}
			}
		});

		contactGroupList.setAdapter(reciverContactListAdapter);
		searchArea.setVisibility(View.VISIBLE);
		if (reciverContacts != null) {
			reciverContacts.removeAllElements();
		}
		refreshFinishBtn();
	}

	public Vector<Receiver> searchList = null;

	/**
	 * Fills searchList with contacts whose name, alias or pinyin name matches the text. An empty
	 * or null condition leaves the list empty. Rows with contact_type 4 are skipped, and only rows
	 * belonging to the logged-in user are read.
	 */
	public void getSearchConatct(String condition) {
		searchList.clear();
		if (condition == null || condition.equals("")) {
			return;
		}
		condition = condition.replace("'", ""); // 防止SQL注入
		long selfContactId = UserManager.getInstance().getUserInfo()
				.getUserId();
		String[] projection = new String[] { "contact_id", "contact_name",
				"contact_aliass", "contact_pinyin_name", "contact_type" };
		String selection = "contact_type<>4"
				+ " and ( contact_name like '%" + condition
				+ "%' or contact_aliass like '%" + condition
				+ "%' or contact_pinyin_name like '%"
				+ PinYinSearchTool.getPYSearchRegExp(condition, "%")
				+ "%' )  and userId=" + selfContactId;

		Cursor cur = db.query("contact_table", projection, selection, null, null,
				null, null, null);
		// On an empty result isAfterLast is already true after moveToFirst, so the loop does not
		// run.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			long id = cur.getLong(cur.getColumnIndex("contact_id"));
			// Hits are mapped back to the in-memory Contact objects by id, so checked flags set on
			// them are shared with the main list; search rows are not merged into Family entries.
			Contact c = mContact.getAContact(id);
			if (curSubState == SELECT_RECIVER_CONTACT_STATE) {
				searchList.add(c);
			}
			cur.moveToNext();
		}
		cur.close();
	}

	private final int MSG_CLOSE_CONTROL_PANNEL = 1;
	private final int MSG_HIDDEN_CONTROL_BTN = 2;

	private final int MSG_SHOW_CONTROL_BTN = 4;
	/**
	 * Closing the panel unchecks the toggle and slides the panel out; if no contact is left, the
	 * toggle itself is hidden 500 ms later, after the slide-out.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CLOSE_CONTROL_PANNEL:
				open_close_control_cb.setChecked(false);
				open_close_control_cb.setText(R.string.show_selected_contact);
				
				unselect_contact_rl.setVisibility(View.GONE);					
				Animation anim=AnimationUtils.loadAnimation(context, R.anim.popup_anim_out);
				unselect_contact_rl.startAnimation(anim);
				
				if (reciverContacts.size() <= 0)
					handler.sendEmptyMessageDelayed(MSG_HIDDEN_CONTROL_BTN,
							500);
				break;
			case MSG_HIDDEN_CONTROL_BTN:
				open_close_control_cb.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void refresh(boolean init) {

	}

	/**
	 * Central sync for checkbox toggles. Group tags update reciverGroups, plain Contact tags
	 * update reciverContacts, and Family tags add or remove all of that family's parents. The
	 * model's checked flag is set to match, selectedNum becomes the size of the affected vector,
	 * and the confirm button is refreshed.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (reciverGroups == null) {
			reciverGroups = new Vector<Group>();
		}
		if (reciverContacts == null) {
			reciverContacts = new Vector<Contact>();
		}

		Object tag = buttonView.getTag();

		if (isChecked) {
			if (tag instanceof Group) {
				// contains() keeps the vectors free of duplicates when a rebind calls
				// setChecked(true) on a row that is already selected.
				if (!reciverGroups.contains((Group) tag)) {
					reciverGroups.add((Group) tag);
				}
				selectedNum = reciverGroups.size();
				Group g = (Group) tag;
				g.setChecked(true);
			} else if (tag instanceof Contact && !(tag instanceof Family)) {
				Contact c = (Contact) tag;
				if (!reciverContacts.contains((Contact) tag)) {
					reciverContacts.add((Contact) tag);
				}
				selectedNum = reciverContacts.size();
				c.setChecked(true);
			} else if (tag instanceof Family) {
				Family f = (Family) tag;

				for (Parent p : f.getParentList()) {
					p.setChecked(true);
					if (!reciverContacts.contains(p)) {
						reciverContacts.add(p);
					}
				}
				selectedNum = reciverContacts.size();
				f.setChecked(true);
				reciverContactListAdapter.notifyDataSetChanged();

			}

		} else {
			if (tag instanceof Group) {
				reciverGroups.remove((Group) tag);
				selectedNum = reciverGroups.size();
				Group g = (Group) tag;
				g.setChecked(false);
			} else if (tag instanceof Contact && !(tag instanceof Family)) {
				Contact c = (Contact) tag;
				c.setChecked(false);
				if (reciverContacts.contains((Contact) tag)) {
					reciverContacts.remove((Contact) tag);
				}
				selectedNum = reciverContacts.size();
			} else if (tag instanceof Family) {

				Family f = (Family) tag;

				for (Parent p : f.getParentList()) {
					p.setChecked(false);
					if (reciverContacts.contains(p)) {
						reciverContacts.remove(p);
					}
				}
				selectedNum = reciverContacts.size();

				f.setChecked(false);
				reciverContactListAdapter.notifyDataSetChanged();
			}

		}
		refreshFinishBtn();
	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onBack() {
		topbar.getLeftBtn().performClick();
	}

	public void showClassSelectPopWindow(View clickedView) {
		AppLogger.i("dcc", "showClassSelectPopWindow");

		// The popup's y offset is the button's screen top plus its height plus half the gap
		// between top bar height and button height, i.e. just under the bar: a 40 px button at
		// y=50 in a 60 px bar gives 50+40+10=100.
		int[] xy = new int[2];
		clickedView.getLocationOnScreen(xy);

		// The popup is built once; later calls only show it again if it is not already visible.
		if (classSelectPopupWindow != null) {

			if (!classSelectPopupWindow.isShowing()) {
				classSelectPopupWindow
						.showAtLocation(
								clickedView,
								Gravity.NO_GRAVITY
										| Gravity.TOP | Gravity.RIGHT,
								0,
								xy[1]
										+ clickedView.getHeight()
										+ (topbar.getHeight() - clickedView
												.getHeight()) / 2);
			}

		} else {

			classSelectPopupLayout = LayoutInflater.from(
					engine.getCurActivity()).inflate(
					R.layout.group_select_pop_window_layout, null);
			  // A sample row is inflated and measured so its height can cap the list height when
			  // there are many entries.
			  View view = LayoutInflater.from(engine.getCurActivity()).inflate(
					R.layout.reciver_select_group_list_item, null);
			  
			  view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

			if (groups_lv == null) {
				groups_lv = (ListView) classSelectPopupLayout
						.findViewById(R.id.groups_lv);
				groups_lv.setAdapter(selectGroupListAdapter);
				groups_lv
						.setOnItemClickListener(new OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> adapterView,
									View view, int position, long id) {
								
								// The chosen position is stored before the dismiss so getItemName
								// and the checked marks reflect it.
								selectGroupListAdapter.setCheckedPos(position);
								selectGroupListAdapter.notifyDataSetChanged();
								classSelectPopupWindow.dismiss();

								// Position 0 restores all contacts. Positions 1 to the class count
								// select that class's members, index = position - 1, so with 2
								// classes position 2 is class 1. Higher positions index the groups
								// list. Whichever list is chosen is run through
								// getTeacherContactList, so parents are still merged into
								// families.
								if(selectGroupListAdapter.getItemViewType(position) == ReciverSelScreenV3.SelectGroupListAdapter.LIST_ITEM_FIRST){
								    reciverContactListAdapter.setContacts(getTeacherContactList(mContact
											.getContactList()));
								} else if (position < mContact
										.getClassList().size() + 1) {
									int index = position - 1;
									Group g = mContact.getClassList().get(index);
									reciverContactListAdapter
											.setContacts(getTeacherContactList(g.mGroupMembers));
								} else {
									int index = position
											- mContact.getClassList()
													.size() - 1;
									Group g = mContact.getGroupsList()
											.get(index);
									reciverContactListAdapter
											.setContacts(getTeacherContactList(g.mGroupMembers));
								}
								reciverContactListAdapter
										.setShowMode(ReciverSelListAdapter.LIST_MODE_MUL);
								reciverContactListAdapter.isSearchResult(false);
								reciverContactListAdapter
										.notifyDataSetChanged();
								selected_group_name_tv
										.setText(selectGroupListAdapter
												.getItemName());
							}
						});
				// With more than six entries the list height is fixed to six rows, each measured
				// row height plus divider, so the popup scrolls instead of growing.
				if(selectGroupListAdapter.getCount() > 6){
					groups_lv.setLayoutParams(new LinearLayout.LayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)));
					groups_lv.getLayoutParams().width = this.getResources().getDimensionPixelSize(R.dimen.group_select_pop_window_width);
					groups_lv.getLayoutParams().height =(view.getMeasuredHeight() + groups_lv.getDividerHeight()) * 6;
				}else{
					groups_lv.setLayoutParams(new LinearLayout.LayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)));
					groups_lv.getLayoutParams().width = this.getResources().getDimensionPixelSize(R.dimen.group_select_pop_window_width);
				}
				
			}

			classSelectPopupWindow = new PopupWindow(engine.getCurActivity());
			// A focusable popup with a background drawable can be dismissed by touching outside it
			// or pressing back.
			classSelectPopupWindow.setFocusable(true);
			classSelectPopupWindow.setBackgroundDrawable(new BitmapDrawable());

			classSelectPopupWindow.setContentView(classSelectPopupLayout);
			classSelectPopupWindow
					.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
			classSelectPopupWindow
					.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);

			classSelectPopupWindow.setAnimationStyle(R.style.popWindowRightInOutStyle);

			classSelectPopupWindow.showAtLocation(
					clickedView,
					Gravity.NO_GRAVITY
							| Gravity.TOP | Gravity.RIGHT,
					0, xy[1]
							+ clickedView.getHeight()
							+ (topbar.getHeight() - clickedView.getHeight())
							/ 2);
		}

	}

	/**
	 * Rows: position 0 switches to picking by name, position 1 is a header, then all classes, then
	 * all other groups; getCount adds 2 for the two header rows. Selection state comes from each
	 * Group's checked flag.
	 */
	public class ReciverGroupListAdapter extends BaseAdapter {

		public static final int LIST_ITEM_FIRST = 0;
		public static final int LIST_ITEM_SECOND = 1;
		public static final int LIST_ITEM_OTHER = 2;
		public static final int LIST_ITEM_COUNT = 3;

		private LayoutInflater mInflater;
		OnCheckedChangeListener listener;

		public ReciverGroupListAdapter(Context context,
				OnCheckedChangeListener checkListener) {
			mInflater = LayoutInflater.from(context);
			listener = checkListener;
		}

		@Override
		public int getCount() {
			return mContact.getClassList().size()
					+ mContact.getGroupsList().size() + 2;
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
		public int getViewTypeCount() {
			return LIST_ITEM_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? LIST_ITEM_FIRST
					: position == 1 ? LIST_ITEM_SECOND : LIST_ITEM_OTHER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ReciverItemHolder holder = null;

			int type = getItemViewType(position);
			// Only group rows get an avatar and checkbox in their holder; the two header layouts
			// have just a name view.
			if (convertView == null) {
				switch (type) {
				case LIST_ITEM_FIRST:
					convertView = mInflater.inflate(
							R.layout.reciver_list_first_item, null);
					holder = new ReciverItemHolder();
					holder.reciverName = (TextView) convertView
							.findViewById(R.id.reciver_name);
					break;
				case LIST_ITEM_SECOND:
					convertView = mInflater.inflate(
							R.layout.reciver_list_second_item, null);
					holder = new ReciverItemHolder();
					holder.reciverName = (TextView) convertView
							.findViewById(R.id.reciver_name);
					break;
				case LIST_ITEM_OTHER:
					convertView = mInflater.inflate(
							R.layout.reciver_list_item_indent, null);
					holder = new ReciverItemHolder();
					holder.img = (ImageView) convertView
							.findViewById(R.id.reciver_avatar);
					holder.reciverName = (TextView) convertView
							.findViewById(R.id.reciver_name);
					holder.alpha = (LinearLayout) convertView
							.findViewById(R.id.list_title);
					holder.isSelect = (CheckBox) convertView
							.findViewById(R.id.is_select);
					holder.alpha.setVisibility(View.GONE);// 为了向联系人列表里面不填充字母列表
					holder.selectState = (TextView) convertView
							.findViewById(R.id.select_state);
					holder.selectState.setVisibility(View.GONE);
					holder.isSelect.setVisibility(View.VISIBLE);
					holder.isSelect.setChecked(false);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ReciverItemHolder) convertView.getTag();
			}
			if (type == LIST_ITEM_FIRST) {
				holder.reciverName.setText(R.string.select_by_name);
			} else if (type == LIST_ITEM_SECOND) {
				holder.reciverName.setText(R.string.select_by_group);
			} else if (position < mContact.getClassList().size() + 2) {

				holder.img.setImageResource(R.drawable.group_avatar_default_mid);

				int index = position - 2;
				Group g = mContact.getClassList().get(index);
				holder.reciverName.setText(g.mGroupName + "("
						+ g.mGroupMembers.size()
						+ convertView.getContext().getString(R.string.person)
						+ ")");

				// The listener and tag are set before syncing the checkbox, so any setChecked here
				// calls onCheckedChanged with this row's group and keeps reciverGroups matching
				// the group's flag; setChecked is skipped when the state already matches.
				holder.isSelect.setOnCheckedChangeListener(listener);
				holder.isSelect.setTag(g);
				if (g.isChecked()) {
					if (!holder.isSelect.isChecked())
						holder.isSelect.setChecked(true);
				} else {
					if (holder.isSelect.isChecked())
						holder.isSelect.setChecked(false);
				}
			} else {
				int index = position - mContact.getClassList().size() - 2;

				holder.img.setImageResource(R.drawable.group_avatar_default_mid);
				Group g = mContact.getGroupsList().get(index);
				holder.reciverName.setText(g.mGroupName + "("
						+ g.mGroupMembers.size()
						+ convertView.getContext().getString(R.string.person)
						+ ")");

				holder.isSelect.setOnCheckedChangeListener(listener);
				holder.isSelect.setTag(g);
				if (g.isChecked()) {
					if (!holder.isSelect.isChecked())
						holder.isSelect.setChecked(true);
				} else {
					if (holder.isSelect.isChecked())
						holder.isSelect.setChecked(false);
				}
			}
			/*
			 * 群组只能群群发，不能向老师/群主群组私聊
			 */
			if ((type == LIST_ITEM_FIRST || type == LIST_ITEM_SECOND)
					|| engine.isTeacherVersion())
				;
			else {
				holder.isSelect.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * Binds a Receiver vector whose items are cast to Contact; Family items show the child name
	 * with parent count and an expandable list of parents with their own checkboxes. The vector is
	 * swapped with setContacts and redrawn by notifyDataSetChanged.
	 */
	public class ReciverSelListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		protected Vector<Receiver> contacts;// 班级组、普通组、老师、家长、学生
		protected CompoundButton.OnCheckedChangeListener listener;
		protected int listMode;
		public static final int LIST_MODE_MUL = 0;
		public static final int LIST_MODE_SINGLE = 1;
		protected boolean isSearchResult = false;

		public ReciverSelListAdapter(
				Context context,
				CompoundButton.OnCheckedChangeListener listener,
				Vector<Receiver> contacts) {
			mInflater = LayoutInflater.from(context);
			this.listener = listener;
			this.contacts = contacts;
			listMode = LIST_MODE_MUL;
		}

		/**
		 * Constructor without a listener: plain contact rows bound by this adapter get a null
		 * checkbox listener, so toggling them does not update reciverContacts.
		 */
		public ReciverSelListAdapter(Context context, Vector<Receiver> contacts) {
			mInflater = LayoutInflater.from(context);
			this.contacts = contacts;
			listMode = LIST_MODE_MUL;
		}

		public void setShowMode(int mode) {
			listMode = mode;
		}

		public void isSearchResult(boolean bool) {
			isSearchResult = bool;
		}

		public void setContacts(Vector<Receiver> contacts) {
			this.contacts = contacts;
		}

		@Override
		public int getCount() {
			return contacts.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ReciverItemHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.reciver_list_item,
						null);
				holder = new ReciverItemHolder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.reciver_avatar);
				holder.reciverName = (TextView) convertView
						.findViewById(R.id.reciver_name);
				holder.alpha = (LinearLayout) convertView
						.findViewById(R.id.list_title);
				holder.isSelect = (CheckBox) convertView
						.findViewById(R.id.is_select);
				holder.alphaText = (TextView) convertView
						.findViewById(R.id.alpha);
				holder.alpha.setVisibility(View.GONE);// 为了向联系人列表里面不填充字母列表
				holder.selectState = (TextView) convertView
						.findViewById(R.id.select_state);
				holder.isSelect.setChecked(false);
				holder.expandIcon=(ImageView)convertView.findViewById(R.id.contact_expand_control_iv);
				holder.expandContainer=(LinearLayout)convertView.findViewById(R.id.expand_container_ll);
				holder.listBody=(RelativeLayout)convertView.findViewById(R.id.list_body);
				convertView.setTag(holder);
			} else {
				holder = (ReciverItemHolder) convertView.getTag();
			}

			final View pView=convertView;
			// Multi mode shows the checkbox; single mode hides both checkbox and class label,
			// though class info may be made visible again further down.
			if (listMode == LIST_MODE_MUL) {
				holder.isSelect.setVisibility(View.VISIBLE);
				holder.selectState.setVisibility(View.GONE);
			} else {
				holder.isSelect.setVisibility(View.GONE);
				holder.selectState.setVisibility(View.GONE);
			}
			
			final int posTemp=position;
			long id=holder.listBody.getId();
			
			// Tapping the row body is forwarded to the list's item click handler, so it behaves
			// like tapping the list row itself.
			holder.listBody.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					contactGroupList.performItemClick(pView, posTemp, id);
				}
			});
			final Contact curContact = (Contact) contacts.get(position);
			final CheckBox expandCheckbox=holder.isSelect;
			if(curContact instanceof Family){

				// Family rows consume long clicks so nothing else reacts to them.
				holder.listBody.setOnLongClickListener(new OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
                          return true;
					}
				});
				final Family family=(Family)curContact;
				holder.reciverName.setText(family.getChildName()+"("+family.getParentList().size()+"人)");
				if(family.getParentList().size()>1){
					holder.expandIcon.setVisibility(View.VISIBLE);
					// Sub-rows are rebuilt on every bind, and removeAllViews first stops a
					// recycled row from accumulating parents of earlier families.
					holder.expandContainer.removeAllViews();
					for(int i=0;i<family.getParentList().size();i++){
						final Parent p=family.getParentList().get(i);
						LinearLayout ll=(LinearLayout)mInflater.inflate(R.layout.receiver_list_sub_item, null);
						
						TextView contactName=(TextView)ll.findViewById(R.id.contact_name);
						final CheckBox isSelectSub=(CheckBox)ll.findViewById(R.id.is_select_sub);
						contactName.setText(p.getAlias());
						if(p.isChecked())
							isSelectSub.setChecked(true);
						else
							isSelectSub.setChecked(false);
						isSelectSub.setOnCheckedChangeListener(new OnCheckedChangeListener() {
							
							@Override
							public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
								// A parent's sub checkbox updates that parent's flag and
								// reciverContacts directly.
								if(isChecked){
									p.setChecked(true);
									if (!reciverContacts.contains(p)) {
										reciverContacts.add(p);
									}
								}else{
									p.setChecked(false);
									if (reciverContacts.contains(p)) {
										reciverContacts.remove(p);
									}
								}
								// The family checkbox is derived from its parents: all checked
								// gives checked and enabled, some checked gives unchecked and
								// disabled, none gives unchecked and enabled. With 3 parents and 2
								// ticked the family box is unchecked and disabled. The family
								// checkbox has no listener, so these setChecked calls do not reach
								// onCheckedChanged.
								int checkCnt=0;
								for(Parent p:family.getParentList()){
									if(p.isChecked()){
										checkCnt++;
									}
								}
								if(checkCnt==family.getParentList().size()){
									expandCheckbox.setEnabled(true);
									expandCheckbox.setChecked(true);
									family.setChecked(true);
								}else if(checkCnt>=1){
									expandCheckbox.setChecked(false);
									expandCheckbox.setEnabled(false);
									family.setChecked(false);
								}else{
									expandCheckbox.setChecked(false);
									expandCheckbox.setEnabled(true);
									family.setChecked(false);
								}
								refreshFinishBtn();
							}
						});
						ll.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								if(isSelectSub.isChecked()){
									isSelectSub.setChecked(false);
								}else{
									isSelectSub.setChecked(true);
								}
							}
						});
						holder.expandContainer.addView(ll);
					}
					// Opened families show the sub-list with zero bottom margin; closed ones hide
					// it and set the bottom margin to minus its measured height, the starting
					// point used by the expand animation.
					if(family.isOpened()){
						holder.expandIcon.setImageResource(R.drawable.check_btn_expand_hidden);
			    		((LinearLayout.LayoutParams)holder.expandContainer.getLayoutParams()).bottomMargin=0;
			    		holder.expandContainer.setVisibility(View.VISIBLE);
					}else{
						holder.expandIcon.setImageResource(R.drawable.check_btn_expand_show);
			    		holder.expandContainer.measure(0, 0);
			    		((LinearLayout.LayoutParams)holder.expandContainer.getLayoutParams()).bottomMargin=-holder.expandContainer.getMeasuredHeight();
			    		holder.expandContainer.setVisibility(View.GONE);
					}
				}else{
				  	// A family with one parent has nothing to expand, so the icon and sub-list are
				  	// hidden.
				  	holder.expandIcon.setVisibility(View.INVISIBLE);
				  	holder.expandContainer.setVisibility(View.GONE);
				}
				// Family checkboxes get no listener; their toggling is done by the item click
				// handler in initContactState and by the sub checkboxes.
				holder.isSelect.setOnCheckedChangeListener(null);
			}else{
				holder.reciverName.setText(curContact.getAlias());
				holder.expandIcon.setVisibility(View.INVISIBLE);
			  	holder.expandContainer.setVisibility(View.GONE);
				holder.isSelect.setOnCheckedChangeListener(listener);
			}
			((RoundCornerImageView)holder.img).setShowVipIcon(false);
			final Contact pContact=curContact;
			holder.expandIcon.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					startExpandAnimation(pContact,pView);
				}
			});
			
			holder.alpha.setVisibility(View.GONE);
			// The tag is set before the checkbox state is synced below, so a listener fired by
			// that sync sees this row's contact.
			holder.isSelect.setTag(curContact);
			Contact lastContact = null;
			if (position != 0) {
				lastContact = (Contact) contacts.get(position - 1);
			}

			setAvartar(curContact, holder.img, R.drawable.avatar_default_mid);

			// A letter header is shown above the first row and wherever the pinyin initial differs
			// from the previous row, ignoring case: "Li" then "Liu" share "L" and show no header,
			// "Li" then "Ma" shows "M". Search results never show headers.
			if (lastContact == null) {
				holder.alpha.setVisibility(View.VISIBLE);
				holder.alphaText
						.setText(StringUtils.initial(curContact.getPinyinName()));
			} else {
				String curAlpha = StringUtils.initial(curContact.getPinyinName());
				String lastAlpha = StringUtils
						.initial(lastContact.getPinyinName());
				if (curAlpha.compareToIgnoreCase(lastAlpha) == 0) {
					holder.alpha.setVisibility(View.GONE);
				} else {
					holder.alpha.setVisibility(View.VISIBLE);
					holder.alphaText.setText(curAlpha);
				}

			}

			if (isSearchResult) {
				holder.alpha.setVisibility(View.GONE);
			}
			// Non-family rows follow the contact's flag. Family rows are always derived from their
			// parents with the same three rules as the sub checkbox handler, and a partial or
			// empty selection also clears the family flag.
			Contact contact = curContact;
			if (contact.isChecked()) {
				if(contact instanceof Family){
					Family f=(Family)contact;
					int checkCnt=0;
					for(Parent p:f.getParentList()){
						if(p.isChecked()){
							checkCnt++;
						}
					}
					if(checkCnt==f.getParentList().size()){
						holder.isSelect.setEnabled(true);
						holder.isSelect.setChecked(true);
					}else if(checkCnt>=1){
						contact.setChecked(false);
						holder.isSelect.setChecked(false);
						holder.isSelect.setEnabled(false);
					}else{
						contact.setChecked(false);
						holder.isSelect.setChecked(false);
						holder.isSelect.setEnabled(true);
					}
				}else{
				holder.isSelect.setEnabled(true);
				holder.isSelect.setChecked(true);
				}
			} else {
				if(contact instanceof Family){
					Family f=(Family)contact;
					int checkCnt=0;
					for(Parent p:f.getParentList()){
						if(p.isChecked()){
							checkCnt++;
						}
					}
					if(checkCnt==f.getParentList().size()){
						holder.isSelect.setEnabled(true);
						holder.isSelect.setChecked(true);
					}else if(checkCnt>=1){
						contact.setChecked(false);
						holder.isSelect.setChecked(false);
						holder.isSelect.setEnabled(false);
					}else{
						contact.setChecked(false);
						holder.isSelect.setChecked(false);
						holder.isSelect.setEnabled(true);
					}
				}else{
				holder.isSelect.setEnabled(true);
				holder.isSelect.setChecked(false);
				}
			}

			// Parents and families (using their first parent) get a class label made from the text
			// after the first "-" of each childClassInfo entry; teachers and other contacts get
			// none.
			if (contact instanceof Teacher) {
				holder.selectState.setVisibility(View.GONE);
			} else if (contact instanceof Parent || contact instanceof Family) {
				Parent p = null;
				if(contact instanceof Parent){
					p=(Parent)contact;
				}else if(contact instanceof Family){
					Family f = (Family) contact;
					p=f.getParentList().get(0);
				}
				holder.selectState.setVisibility(View.VISIBLE);
					if (p.childClassInfo.get(0) != null
							&& p.childClassInfo.get(0).indexOf("-") >= 0) {
						String className = "";
						// 如果有两个班级信息
						if (p.childClassInfo.size() >= 2
								&& p.childClassInfo.get(0).indexOf("-") >= 0
								&& p.childClassInfo.get(1).indexOf("-") >= 0) {
							String className1 = p.childClassInfo.get(0).split(
									"-")[1];
							String className2 = p.childClassInfo.get(1).split(
									"-")[1];
							if (className1 != null && className1.length() > 5) {
								className1 = className1.substring(0, 5);
								className1 += "...";
							}
							if (className2 != null && className2.length() > 5) {
								className2 = className2.substring(0, 5);
								className2 += "...";
							}
							className = className1 + "\n" + className2;
						} else if (p.childClassInfo.size() == 1) {
							className = p.childClassInfo.get(0).split("-")[1];
							if (className != null && className.length() > 10) {
								className = className.substring(0, 10);
								className = className.substring(0, 5) + "\n"
										+ className.substring(5) + "...";
							} else if (className != null
									&& className.length() > 5) {
								className = className.substring(0);
								className = className.substring(0, 5) + "\n"
										+ className.substring(5);
							}
						}
						holder.selectState.setText(className);
					}else {
						holder.selectState.setVisibility(View.GONE);
					}
			}else{
				holder.selectState.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Builds the displayed contact list. Parents whose child id is positive are grouped by that
	 * id: the first one stays in the list as itself, and once a second parent with the same id
	 * arrives while the family holds one entry, the first is replaced by the Family, which then
	 * collects every later parent. Parents with child id 0 or less and non-parents pass through.
	 * Example: A and B with child 7 and C with child 9 give Family(7) and C. The result is sorted
	 * by PinyinCompare; an empty input returns an empty vector without touching childIdsMap.
	 */
	public Vector<Receiver> getTeacherContactList(
			Vector<Contact> contactList) {
		Vector<Receiver> receiverList = new Vector<Receiver>();
		if (contactList.size() > 0) {
			childIdsMap.clear();
			List<Contact> tempContactList = new ArrayList<Contact>();
			for (Contact c : contactList) {
				if (c instanceof Parent) {
					Parent p = (Parent) c;
					long childId = p.getChildId();
					if (childId <= 0) {
						tempContactList.add(c);
						continue;
					}
					if (childIdsMap.containsKey(childId)) {
						Family f = childIdsMap.get(childId);
						if (f.getParentList().size() == 1) {
							tempContactList.remove(f.getParentList().get(0));
							tempContactList.add(f);
						}
						f.getParentList().add(p);
						childIdsMap.put(p.getChildId(), f);
						continue;
					} else {
						Family f = new Family(p);
						f.getParentList().add(p);
						childIdsMap.put(p.getChildId(), f);
						tempContactList.add(p);
						continue;
					}
				} else {
					tempContactList.add(c);
				}
			}
			PinyinCompare pc = new PinyinCompare();
			Collections.sort(tempContactList, pc);
			receiverList.addAll(tempContactList);
		}

		return receiverList;
	}

	/**
	 * Orders contacts by upper-cased pinyin name, comparing characters one by one; when one name
	 * is a prefix of the other, the shorter comes first ("LI" before "LIU"). A null contact or
	 * pinyin name compares as equal.
	 */
	public class PinyinCompare implements Comparator<Contact> {

		@Override
		public int compare(Contact lhs, Contact rhs) {
			if (lhs == null || rhs == null || lhs.getPinyinName() == null
					|| rhs.getPinyinName() == null) {
				return 0;
			}
			char[] lchars = lhs.getPinyinName().toUpperCase().toCharArray();
			char[] rchars = rhs.getPinyinName().toUpperCase().toCharArray();

			// Despite its name, larger holds the shorter length, so the loop stays within both
			// arrays.
			int larger = (lchars.length >= rchars.length ? rchars.length
					: lchars.length);
			for (int i = 0; i < larger; i++) {
				if (lchars[i] < rchars[i]) {
					return -1;
				} else if (lchars[i] > rchars[i]) {
					return 1;
				}
			}
			return lchars.length >= rchars.length ? (lchars.length > rchars.length ? 1
					: 0)
					: -1;
		}
	}

	/**
	 * Copies contacts into a Receiver vector in the same order, the element type setContacts
	 * expects.
	 */
	public Vector<Receiver> getGroupMemberReceivers(
			Vector<Contact> contactList) {
		Vector<Receiver> receiverVector = new Vector<Receiver>();
		for (Contact c : contactList) {
			receiverVector.add(c);
		}
		return receiverVector;
	}

	/**
	 * Removes every member of selGroup from reciverContacts, decreasing selectedNum once per
	 * removed contact, then turns the right button back into "select all"; selGroup must be set
	 * before this runs.
	 */
	class cancelBtnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (reciverContacts == null) {
				reciverContacts = new Vector<Contact>();
			}
			for (Contact c : selGroup.mGroupMembers) {
				if (reciverContacts.contains(c)) {
					reciverContacts.remove(c);
					selectedNum -= 1;
				}
			}
			topbar.getRightBtn().setText(R.string.select_all);
			topbar.getRightBtn().setOnClickListener(new selAllBtnListener());
		}

	}

	/**
	 * Adds every member of selGroup not yet in reciverContacts, increasing selectedNum once per
	 * added contact, then turns the right button into "cancel select all".
	 */
	class selAllBtnListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (reciverContacts == null) {
				reciverContacts = new Vector<Contact>();
			}

			for (Contact c : selGroup.mGroupMembers) {
				if (!reciverContacts.contains(c)) {
					reciverContacts.add(c);
					selectedNum += 1;
				}
			}

			topbar.getRightBtn().setText(R.string.cancel_select_all);
			topbar.getRightBtn().setOnClickListener(new cancelBtnListener());
		}

	}

	/**
	 * 点击已经选择联系人组或群组
	 */
	public class OnClickResultListenr implements OnClickListener {

		/**
		 * A Group tag toggles that group. Removal rebuilds reciverContacts as the union of the
		 * remaining groups' members; adding appends the new group's members that are not yet
		 * present. selectedNum then equals the contact count.
		 */
		@Override
		public void onClick(View v) {
			if (reciverGroups == null) {
				reciverGroups = new Vector<Group>();
			}
			if (reciverContacts == null) {
				reciverContacts = new Vector<Contact>();
			}
			Object tag = v.getTag();
			if (tag instanceof Group) {
				
				Group g=(Group)tag;
				if (reciverGroups.contains(g)) {
					reciverGroups.remove((Group) tag);
					reciverContacts.removeAllElements();
					if (reciverGroups.size() > 0) {
						for (int i = 0; i < reciverGroups.size(); i++) {
							g = reciverGroups.get(i);
							for (Contact contact : g.mGroupMembers) {
								if (!reciverContacts.contains(contact)) {
									reciverContacts.add(contact);
								}
							}

						}
					}
				} else {
					reciverGroups.add((Group) tag);
					for (Contact contact : g.mGroupMembers) {
						if (!reciverContacts.contains(contact)) {
							reciverContacts.add(contact);
						}
					}

				}
			}
			selectedNum = reciverContacts.size();
			AppLogger.i("selectedNum:" + selectedNum);
			selTip.setText("" + context.getText(R.string.selected)
					+ selectedNum + context.getText(R.string.person));
		}

	}

	/**
	 * Selecting a search hit appends the contact and bumps selectedNum, then clears the search
	 * and, in contact mode, restores the full list.
	 */
	public class OnClickSearchResultListenr implements OnClickListener {
		Contact contact;

		public OnClickSearchResultListenr(Contact c) {
			contact = c;
		}

		@Override
		public void onClick(View v) {
			reciverContacts.add(contact);
			selectedNum += 1;
			reciverSearchBar.setText("");
			clearSearchBtn.setVisibility(View.GONE);
			if (curSubState == SELECT_RECIVER_CONTACT_STATE) {
				reciverContactListAdapter.setContacts(getTeacherContactList(mContact
								.getContactList()));
				reciverContactListAdapter
						.setShowMode(ReciverSelListAdapter.LIST_MODE_MUL);
				reciverContactListAdapter.isSearchResult(false);
				reciverContactListAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Unchecks the models before clearing the vector, so rows redraw unchecked; also resets the
	 * confirm text and removes every chip from the strip.
	 */
	private void clearSelectedGroups() {
		for (Group group : reciverGroups) {
			group.setChecked(false);
		}
		reciverGroups.clear();
		selFinishBtn.setText(R.string.confirm);
		recive_sel_groups_ll.removeAllViews();
	}

	/**
	 * Unchecks each selected contact's model before emptying the vector, so list rows redraw
	 * unchecked.
	 */
	private void clearSelectedContacts() {
		for (Contact contact : reciverContacts) {
			contact.setChecked(false);
		}
		selFinishBtn.setText(R.string.confirm);
		reciverContacts.clear();
	}

	/**
	 * Shows reciverContacts live in the sliding panel; each row is inflated fresh rather than
	 * recycled, and its remove icon starts the slide-out removal.
	 */
	public class UnselectContactListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public UnselectContactListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return reciverContacts.size();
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
			convertView = mInflater.inflate(
					R.layout.reciver_unselect_contact_item, null);
			final UnselectContactHolder holder = new UnselectContactHolder();
			holder.reciverName = (TextView) convertView
					.findViewById(R.id.reciver_name);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.reciver_avatar);
			holder.unselectIcon = (ImageView) convertView
					.findViewById(R.id.unselect_iv);
			holder.classInfo = (TextView) convertView
					.findViewById(R.id.class_info_tv);
			convertView.setTag(holder);

			final Contact contact = reciverContacts.get(position);
			holder.reciverName.setText(contact.getAlias());

			((RoundCornerImageView) holder.avatar).setShowVipIcon(false);
			setAvartar(contact, holder.avatar, R.drawable.avatar_default_mid);
			// 设置班级信息字段
			if (contact instanceof Teacher) {
				holder.classInfo.setVisibility(View.GONE);
			} else if (contact instanceof Parent) {
				Parent p = (Parent) contact;

				holder.classInfo.setVisibility(View.VISIBLE);

				// A parent with more than one child class gets the multi-class icon after the
				// label; the label itself shows only the first class, taken after its first "-".
				if (p.childClassInfo.size() > 1) {
					Drawable drawable = getResources().getDrawable(
							R.drawable.multi_classes_info_icon);
					/// 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, classes_icon_dimen,
							classes_icon_dimen);
					holder.classInfo.setCompoundDrawables(null, null, drawable,
							null);
				}

				if (p.childClassInfo.get(0) != null
						&& p.childClassInfo.get(0).indexOf("-") >= 0) {
					String className = p.childClassInfo.get(0).split("-")[1];
						holder.classInfo.setText(className);
				} else {
					holder.classInfo.setVisibility(View.GONE);
				}
			} else {
				holder.classInfo.setVisibility(View.GONE);
			}
			final View animationView = convertView;
			final int pos = position;
			holder.unselectIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Taps are ignored while another row is animating. The contact is unchecked
					// now, but it leaves reciverContacts only when removeListItem's animation
					// ends.
					if (!isDoingAnimation) {
						contact.setChecked(false);
						removeListItem(animationView, pos);
					}
				}
			});
			return convertView;
		}
	}

	/**
	 * Slides a panel row out, then removes the contact at the row's bound position from
	 * reciverContacts and refreshes the panel, the main list (whose rebind unchecks the row) and
	 * the confirm button. Once the selection is empty the panel closes after 200 ms, and the
	 * handler then hides the toggle.
	 */
	private void removeListItem(final View rowView, final int position) {
		Animation animation = AnimationUtils.loadAnimation(rowView.getContext(),
				R.anim.exit_righttolieft);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				isDoingAnimation = true;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				Contact contact = reciverContacts.get(position);
				reciverContacts.remove(contact);
				unselectContactListAdapter.notifyDataSetChanged();
				reciverContactListAdapter.notifyDataSetChanged();
				isDoingAnimation = false;

				refreshFinishBtn();

				if (reciverContacts.size() <= 0)
					handler.sendEmptyMessageDelayed(MSG_CLOSE_CONTROL_PANNEL,
							200);
			}
		});
		rowView.startAnimation(animation);
	}

	/**
	 * Group mode: disabled plain confirm text with no groups, otherwise enabled with the group
	 * count formatted into the label. Contact mode does the same with the contact count and also
	 * shows or hides the selected-contacts toggle.
	 */
	private void refreshFinishBtn() {

		String tip = "";
		switch (curSubState) {
		case SELECT_RECIVER_GROUP_STATE:
			if (reciverGroups.size() <= 0) {
				tip = getString(R.string.confirm);
				selFinishBtn.setEnabled(false);
			} else {
				tip = getString(R.string.checked_group_item_count,
						reciverGroups.size());
				selFinishBtn.setEnabled(true);
			}
			selFinishBtn.setText(tip);
			break;
		case SELECT_RECIVER_CONTACT_STATE:
			if (reciverContacts.size() <= 0) {
				open_close_control_cb.setVisibility(View.GONE);
				tip = getString(R.string.confirm);
				selFinishBtn.setEnabled(false);
			} else {
				open_close_control_cb.setVisibility(View.VISIBLE);
				tip = getString(R.string.checked_contact_item_count,
						reciverContacts.size());
				selFinishBtn.setEnabled(true);
			}
			selFinishBtn.setText(tip);
			break;
		}
	}

	/**
	 * Asks whether to drop the current selection before switching to the given sub state.
	 * 
	 * @param goToState
	 */
	public void showTipResetDialog(final int goToState) {
		// Only one dialog is shown at a time. Confirm clears the current mode's selection and sets
		// up the target mode; cancel keeps everything. The dialog cannot be dismissed any other
		// way.
		if (tipResetDialog == null || !tipResetDialog.isShowing()) {
			String tip = "";
			switch (goToState) {
			case SELECT_RECIVER_GROUP_STATE:
				tip = getString(R.string.tip_drop_selected_contact);
				break;
			case SELECT_RECIVER_CONTACT_STATE:
				tip = getString(R.string.tip_drop_selected_group);
				break;
			}
			tipResetDialog = new AlertDialog.Builder(getActivity())
					.setMessage(tip)
					.setPositiveButton(R.string.confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									tipResetDialog.dismiss();
									if (goToState == SELECT_RECIVER_GROUP_STATE) {
										clearSelectedContacts();
										initGroupState();
									} else if (goToState == SELECT_RECIVER_CONTACT_STATE) {
										clearSelectedGroups();
										initContactState();
									}
									curSubState = goToState;
								}
							})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tipResetDialog.dismiss();
						}
					}).setCancelable(false).show();
		}
	}

	/**
	 * 展开收起动画
	 */
	private void startExpandAnimation(final Contact contact,final View contactItemView) {

		// The cast assumes a Family row; the open flag and icon are flipped only when the 500 ms
		// ExpandAnimation on the sub-list container ends, so the image and flag change together.
		final Family f=(Family) contact;

		final View container = (View) contactItemView.findViewById(R.id.expand_container_ll);
		final ImageView expandControlIv=(ImageView) contactItemView.findViewById(R.id.contact_expand_control_iv);
										
		ExpandAnimation expandAni = new ExpandAnimation(container, 500);
		expandAni.setAnimationListener(new AnimationListener() {
			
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
				}else{
					f.setOpened(true);
					expandControlIv.setImageResource(R.drawable.check_btn_expand_hidden);
				}
			}
		});
		container.startAnimation(expandAni);
	}
	
	/**
	 * Resets the checked flag on every contact, group and class that MSContact holds, so selection
	 * marks do not carry over into the next visit.
	 */
	private void clearContactsCheckState() {
		for(Contact c:mContact.getContactList()){
			c.setChecked(false);
		}
		for(Group g:mContact.getGroupsList()){
			g.setChecked(false);
		}
		for(Group g:mContact.getClassList()){
			g.setChecked(false);
		}
	}

	/**
	 * Rows for the class filter popup: position 0 is "all contacts", then one row per class;
	 * getCount is the class count + 1. checkedPos marks the current choice, and getItemName
	 * returns its label for the top bar.
	 */
	public class SelectGroupListAdapter extends BaseAdapter {

		public static final int LIST_ITEM_FIRST = 0;
		public static final int LIST_ITEM_OTHER = 1;
		public static final int LIST_ITEM_COUNT = 2;

		private LayoutInflater mInflater;

		public SelectGroupListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mContact.getClassList().size() + 1;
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
		public int getViewTypeCount() {
			return LIST_ITEM_COUNT;
		}

		public String getItemName(){
			int type = getItemViewType(checkedPos);
			String name = "";
			// ReciverGroupListAdapter.LIST_ITEM_FIRST and this adapter's LIST_ITEM_FIRST are both
			// 0, so the test picks out position 0.
			if (type == ReciverGroupListAdapter.LIST_ITEM_FIRST) {
				name = getString(R.string.all_contact_name_text);
			} else if (checkedPos < mContact
					.getClassList().size() + 1) {
				int index = checkedPos - 1;
				Group g = mContact.getClassList().get(index);
				name = g.mGroupName;
			}
			return name;
		}

		@Override
		public int getItemViewType(int position) {
			return position == 0 ? LIST_ITEM_FIRST : LIST_ITEM_OTHER;
		}
		
		public int checkedPos = 0;
		public void setCheckedPos(int pos){
			checkedPos = pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			int type = getItemViewType(position);
			SelectGroupHolder holder = null;
			if (convertView == null) {

				convertView = mInflater.inflate(
						R.layout.reciver_select_group_list_item, null);
				holder = new SelectGroupHolder();
				holder.groupName = (TextView) convertView
						.findViewById(R.id.group_name);
				holder.isSelect = (CheckBox) convertView
						.findViewById(R.id.is_select);
				convertView.setTag(holder);
			} else {
				holder = (SelectGroupHolder) convertView.getTag();
			}
			if (type == LIST_ITEM_FIRST) {
				holder.groupName.setText(R.string.all_contact_name_text);
			} else if (position < mContact
					.getClassList().size() + 1) {
				int index = position - 1;
				Group g = mContact.getClassList().get(index);
				holder.groupName.setText(g.mGroupName);
			}
			
			// Exactly one row, the one at checkedPos, shows as ticked; other rows are explicitly
			// unticked because recycled views keep their old state.
			if(position == checkedPos){
				holder.isSelect.setChecked(true);
			}else{
				holder.isSelect.setChecked(false);
			}

			return convertView;
		}

	}

}
