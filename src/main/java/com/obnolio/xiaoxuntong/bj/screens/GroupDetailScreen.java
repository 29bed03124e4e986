/*
 * Shows the group currently held by the MSContact singleton: its name, a member count and a grid
 * of at most eight member avatars, with rows leading to renaming the group, its full member list,
 * and deletion. Deleting asks for confirmation, sends a group-delete request through the engine
 * and shows a progress indicator. The reply arrives in handleMessage, which removes the group's
 * local database rows, drops it from the in-memory group list, clears the current group, deletes
 * its topic and returns to the contact screen. Each part reads getCurGroup(), so a current group
 * must be set before this screen is created.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactGroupDeleteProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import net.sqlcipher.database.SQLiteDatabase;

public class GroupDetailScreen extends ScreenBase {
	public static final String TAG = GroupDetailScreen.class.getCanonicalName();
	/**
	 * getCount returns the smaller of the member count and this cap, so a 12-member group shows 8
	 * avatars and the rest are reached through allContactBtn.
	 */
	public static final int MAX_CONTACT_GRID_SHOW_NUM = 8;

	private GridView contactList;
	private RelativeLayout groupTitleBtn, allContactBtn;
	private TextView groupName, allContactBtnText;

	private Button  deleteGroup;
	Context context;

	private MSContact mContact;
	private SQLiteDatabase db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContact = MSContact.getContact();
		db = MSsqlite.getDb();
		View mGroupDetail = inflater
				.inflate(R.layout.group_detail, container, false);
		// This context builds the member label below; it is later replaced by the container's
		// context, which is the one the grid adapter is built with in refresh.
		context = mGroupDetail.getContext();

		TopBar topbar = (TopBar) mGroupDetail.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.group_detail);

		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				engine.backToLastState();

			}
		});

		contactList = (GridView) mGroupDetail
				.findViewById(R.id.contact_grid_view);
		deleteGroup = (Button) mGroupDetail.findViewById(R.id.delete_group);
		deleteGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(v.getContext())
						.setTitle(R.string.tip)
						.setMessage(R.string.check_delete_group)
						.setPositiveButton(R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ContactGroupDeleteProtocol pro = new ContactGroupDeleteProtocol();
										pro.command = CMD.USER_REQ_CONTACT_GROUP_DEL;
										// The group ID is read when the user confirms, so the
										// request targets whichever group is current at that
										// moment.
										pro.groupId = mContact.getCurGroup().mGroupID;
										// The reply is handled later in handleMessage; the
										// progress indicator shown next stays until handleMessage
										// cancels it.
										engine.sendPack(new MSPackage(
												1,
												0L,
												pro.clientPack()));
										showInProgress(R.string.wait, true,
												true);
									}
								}).setNegativeButton(R.string.no, null).show();
			}
		});

		allContactBtn = (RelativeLayout) mGroupDetail
				.findViewById(R.id.group_all_receivers_btn);
		groupTitleBtn = (RelativeLayout) mGroupDetail
				.findViewById(R.id.group_title_btn);

		groupTitleBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				engine.setState(MS_STATE_CHANGE_GROUP_NAME);
			}
		});
		allContactBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				engine.setState(MS_STATE_GROUP_ALL_CONTACT);
			}
		});

		groupName = (TextView) mGroupDetail.findViewById(R.id.group_title);

		groupName.setText(mContact.getCurGroup().mGroupName);

		int cout = mContact.getCurGroup().mGroupMembers.size();

		allContactBtnText = (TextView) mGroupDetail
				.findViewById(R.id.group_all_receivers_text);

		// Example: a group named "Class A" with 5 members is labelled "Class A", then the member
		// string, then "(5)".
		String class_member = mContact.getCurGroup().mGroupName
				+ context.getString(R.string.member) + "(" + cout + ")";

		allContactBtnText.setText(class_member);
		context = container.getContext();
		// Must run after context is reassigned, because refresh builds the adapter from it.
		refresh(false);
		return mGroupDetail;
	}

	@Override
	public void handleMessage(Bundle data) {
		// The reply is read from the bundle key "pack"; only a ContactGroupDeleteProtocol triggers
		// the cleanup, and any other packet is ignored.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if (pack instanceof ContactGroupDeleteProtocol) {

			// Captured before setCurGroup(null) below, after which the current group can no longer
			// be read.
			long groupId = mContact.getCurGroup().mGroupID;

			String idQury[] = { "" + groupId, "" + userId };
			// Member rows go first, then the group row; both deletes are limited to the logged-in
			// user's ID, so rows with the same group ID under other user IDs stay.
			db.execSQL("delete from group_member_table where group_id=? and userId=? ", idQury);
			db.execSQL("delete from group_table where group_id=? and userId=? ", idQury);

			// Has to come before setCurGroup(null), since the group to remove is found through
			// getCurGroup().
			this.mContact.getGroupsList().remove(mContact.getCurGroup());
			mContact.setCurGroup(null);

			// The conversation topic is looked up by the captured group ID and passed to delTopic.
			Topic t = MessageManager.getManager().getTopic(groupId,
					(short) 1);
			MessageManager.getManager().delTopic(t);
			this.cancelInProgress();

			engine.setState(MS_STATE_CONTACT, false);
		}

	}

	@Override
	public void refresh(boolean init) {
		// A new adapter on each call makes the grid re-read the current group's member list.
		contactList.setAdapter(new ContactGridViewAdapter(context));
	}

	public class ContactGridViewAdapter extends BaseAdapter {
		/**
		 * One holder field is shared by every getView call and reassigned on each, so it only
		 * refers to the row currently being bound.
		 */
		TopicContactHolder holder = null;
		private LayoutInflater mInflater;

		public ContactGridViewAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			int count = mContact.getCurGroup().mGroupMembers.size();
			if (count > MAX_CONTACT_GRID_SHOW_NUM)
				count = MAX_CONTACT_GRID_SHOW_NUM;
			return count;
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
			// Rows are recycled: a view is inflated and its holder stored as the tag only when no
			// convertView is supplied.
			if (convertView == null) {
				holder = new TopicContactHolder();
				convertView = mInflater.inflate(
						R.layout.topic_detail_contact_item, null);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.topic_contact_avatar);
				holder.name = (TextView) convertView
						.findViewById(R.id.topic_contact_name);

				convertView.setTag(holder);
			} else {

				holder = (TopicContactHolder) convertView.getTag();
			}

			((RoundCornerImageView) holder.avatar).setShowVipIcon(false);

			// Guards against a position beyond the member list, such as when the list shrinks
			// after getCount was read.
			if (position < mContact.getCurGroup().mGroupMembers.size()) {
				// The member entry is resolved through getAContact by its contact ID, and that
				// Contact supplies the avatar, alias and the detail screen's subject.
				Contact c = MSContact.getContact().getAContact(
						mContact.getCurGroup()
								.mGroupMembers
								.get(position)
								.getContactID());
				setAvartar(c, holder.avatar, R.drawable.avatar_default_mid);

				holder.name.setVisibility(View.VISIBLE);
				holder.name.setText(c.getAlias());

				// The listener is replaced on every bind so that a recycled view opens the contact
				// it now shows.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						MSContact.getContact().setCurContact(c);
						engine.setState(MS_STATE_CONTACT_DETAIL);

					}
				});

			}

			return convertView;

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
}
