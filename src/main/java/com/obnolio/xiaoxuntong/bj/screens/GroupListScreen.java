/*
 * Lists each member of the current group with alphabetical section headers, a side letter index
 * and a floating letter overlay, plus a button that opens the group's conversation. onCreateView
 * builds the adapter, feeds its distinct first letters to the index and adds the overlay TextView
 * as its own window. Touching a letter scrolls to the first matching member, shows the letter, and
 * posts OverlayThread on the handler to hide it 1.5 seconds later. The overlay window is removed
 * at the start of onCreateView and in onDetach, so an old overlay does not stay attached when a
 * new one is added.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Receiver;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.GroupTopic;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.StringUtils;
import com.obnolio.xiaoxuntong.bj.widget.MyLetterListView;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class GroupListScreen extends ScreenBase implements SQL_DEF, CMD {
	public static final String TAG = GroupListScreen.class.getCanonicalName();
	private Button writeMsgBtn;

	private ListView contactGroupMemberList;
	private Context mContext;

	private GroupMemberListAdapter listAdapter;

	private MyLetterListView letterListView; // 字母索引
	private Handler handler;
	private OverlayThread overlayThread; // 字母显示线程
	private TextView overlay; // 对话框首字母文本框

	private MSContact mContact;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Detaches an overlay left from an earlier creation while overlay and mContext still hold
		// the old values; on the first creation overlay is null and nothing happens.
		removeOverlay();
		mContext = container.getContext();

		mContact = MSContact.getContact();

		View myListView = inflater.inflate(R.layout.contact_group_member_list,
				container, false);

		TopBar topbar = (TopBar) myListView.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(
				mContact.getCurGroup().mGroupName
						+ "("
						+ mContact.getCurGroup().mGroupMembers.size()
						+ myListView.getContext().getString(R.string.person)
						+ ")");
		writeMsgBtn = (Button) myListView.findViewById(R.id.send_group_msg_btn);

		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				engine.backToLastState();

			}
		});

		letterListView = (MyLetterListView) myListView
				.findViewById(R.id.letter_list_view);
		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		contactGroupMemberList = (ListView) myListView
				.findViewById(R.id.contact_group_member_list);

		// Inflated without a parent because it becomes its own window; the not-touchable and
		// not-focusable flags let touches pass through to the list underneath.
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		WindowManager windowManager = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// A failed addView is only logged; the overlay then has no parent, so removeOverlay skips
		// it.
		try {
			windowManager.addView(overlay, lp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		handler = new Handler();
		overlayThread = new OverlayThread();

		listAdapter = new GroupMemberListAdapter(container.getContext());
		// Letters are computed once here, so the index reflects the members present when the
		// screen was created.
		letterListView.setLetter(listAdapter.getListNameFirstLetters());
		contactGroupMemberList.setAdapter(listAdapter);

		writeMsgBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// An empty group gets a toast instead of a conversation.
				if (mContact.getCurGroup().mGroupMembers.size() == 0) {
					Toast.makeText(mContext, R.string.group_no_memebers_tip,
							Toast.LENGTH_SHORT).show();
				} else {
					Group g = mContact.getCurGroup();
					// An existing topic for this group ID and type is reused; otherwise a new
					// GroupTopic is built, titled with the group name and stamped with the current
					// time for both times.
					Topic t = MessageManager.getManager().getTopic(
							g.mGroupID,
							g.groupType);

					if (t == null) {
						t = new GroupTopic(g.mGroupID, g.groupType);
						String topicTitle = g.mGroupName;
						t.setTopicTilte(topicTitle);
						t.mLatestRecTime = new Date(
								System.currentTimeMillis());
						t.mCreateTime = new Date(System.currentTimeMillis());
					}

					MessageManager.getManager().setCurTopic(t);
					engine.setState(MS_STATE_MESSAGE_CONTENT);
				}
			}
		});
		contactGroupMemberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Group g = mContact.getCurGroup();
				// The position maps directly to mGroupMembers because the adapter shows members
				// one-to-one in list order.
				Contact c = (Contact) g.mGroupMembers.get(position);
				if (c != null) {
					MSContact.getContact().setCurContact(c);
					engine.setState(MS_STATE_CONTACT_DETAIL);
				}
			}
		});
		return myListView;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The overlay is hidden so it does not stay above the next screen, and removed from
		// the window here.
		if (overlay != null)
			overlay.setVisibility(View.GONE);
		removeOverlay();
	}

	private void removeOverlay() {
		// Returns early when no overlay exists or it is not attached to a window, so removeView is
		// only called on an attached view.
		if (overlay == null || overlay.getParent() == null)
			return;
		try {
			((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE))
					.removeView(overlay);
		} catch (Exception e) {
			e.printStackTrace();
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

	public class GroupMemberListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public GroupMemberListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mContact.getCurGroup().mGroupMembers.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		/**
		 * Returns the index in mGroupMembers of the first member whose pinyin name starts with
		 * alpha, ignoring case, or -1 if none does. Null entries, receivers whose type is not 1,
		 * empty pinyin names and, outside the teacher version, preset Teacher contacts are
		 * skipped. Example: members Wang, Li, Liu with "l" gives 1.
		 */
		public int getAlphaPosition(String alpha) {
			int index = -1;
			for (Receiver r : mContact.getCurGroup().mGroupMembers) {
				if (r == null || r.getReciverType() != 1) {
					continue;
				}
				Contact c = (Contact) r;
				if (!engine.isTeacherVersion() && c.isPreset()
						&& c instanceof Teacher) {
				} else {
					if (c.getPinyinName().length() < 1)
						continue;
					String before = c.getPinyinName().substring(0, 1);
					if (before.equalsIgnoreCase(alpha)) {
						// The index comes from the full list, so skipped entries before this
						// member still count toward the position given to setSelection.
						index = mContact.getCurGroup().mGroupMembers.indexOf(r);
						break;
					}
				}
			}
			return index;
		}

		/**
		 * Collects distinct uppercased first letters in order of first appearance, using the same
		 * filters as getAlphaPosition; for example members Wang, Li, Wu give W, L.
		 */
		public Vector<String> getListNameFirstLetters() {
			Vector<String> letterList = new Vector<String>();
			for (Receiver r : mContact.getCurGroup().mGroupMembers) {
				if (r == null || r.getReciverType() != 1) {
					continue;
				}
				Contact c = (Contact) r;
				if (!engine.isTeacherVersion() && c.isPreset()
						&& c instanceof Teacher) {
				} else {
					if (c.getPinyinName().length() < 1)
						continue;
					String name = c.getPinyinName()
							.substring(0, 1).toUpperCase(Locale.getDefault());// upperCase

					if (!letterList.contains(name)) {
						letterList.add(name);
					} // if

				} // if
			} // for

			return letterList;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ContactItemHolder holder = null;
			if (convertView == null) {
				holder = new ContactItemHolder();
				convertView = mInflater.inflate(R.layout.contact_list_item,
						null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.contact_avatar);
				holder.name = (TextView) convertView
						.findViewById(R.id.contact_name);
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.listTitle = (LinearLayout) convertView
						.findViewById(R.id.list_title);

				holder.signature = (TextView) convertView
						.findViewById(R.id.contact_signature);
				holder.signature.setVisibility(View.GONE);

				convertView.setTag(holder);

			} else {
				holder = (ContactItemHolder) convertView.getTag();

			}
			((RoundCornerImageView) holder.img).setShowVipIcon(false);
			// Every member at this position is cast to Contact.
			Contact c = (Contact) mContact.getCurGroup().mGroupMembers
					.get(position);
			if (c != null) {
				Receiver lastContact = null;
				// A header shows for the first row or when the initial differs from the previous
				// row's; for Li, Liu, Wang, row 0 shows L, row 1 hides its header, and row 2 shows
				// W. Headers only group cleanly when members are ordered by initial.
				if (position > 0)
					lastContact = (Receiver) mContact.getCurGroup().mGroupMembers
							.get(position - 1);

				// A null previous entry is treated like the first row and gets a header.
				if (lastContact == null) {
					holder.listTitle.setVisibility(View.VISIBLE);
					holder.alpha.setText(StringUtils.initial(c.getPinyinName()));
				} else {
					String current = StringUtils.initial(c.getPinyinName());
					String lastStr = StringUtils.initial(((Contact) lastContact)
							.getPinyinName());
					if (current.compareToIgnoreCase(lastStr) == 0) {
						// Both branches set visibility because a recycled row may still be in the
						// other state.
						holder.listTitle.setVisibility(View.GONE);
					} else {
						holder.listTitle.setVisibility(View.VISIBLE);
						holder.alpha.setText(current);
					}
				}

				setAvartar(c, holder.img, R.drawable.avatar_default_mid);
				holder.name.setText(c.getAlias());
			}
			return convertView;
		}

	}

	private class LetterListViewListener implements
			MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			// -1 means no member starts with that letter; the list does not scroll and the overlay
			// is left as it is.
			int index = listAdapter.getAlphaPosition(s);
			if (index != -1) {
				contactGroupMemberList.setSelection(index);
				overlay.setText(s);
				overlay.setVisibility(View.VISIBLE);
				// Cancelling the pending hide keeps the overlay visible until 1500 ms after the
				// last letter change, even during rapid dragging.
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1500);
			}
		}

	}

	/**
	 * A Runnable posted on the handler created in onCreateView, so it runs on that thread rather
	 * than starting a thread of its own.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

}
