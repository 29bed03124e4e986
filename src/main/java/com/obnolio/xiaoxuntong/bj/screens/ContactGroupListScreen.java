/*
 * Shows the user's contact groups in a list sorted by pinyin, opens a group's member list on tap,
 * and offers deletion of a group from the long-press menu. After confirmation, sendDelGroupMsg
 * sends a ContactGroupDeleteProtocol request, shows a progress dialog and starts a 10-second
 * timeout. When the reply arrives, handleMessage removes the group from the database, from the
 * in-memory group list and from the message topics, then refreshes the list. The
 * isWaitingForResponse flag is shared by the reply path and the timeout, so whichever runs first
 * ends the wait and the other does nothing.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactGroupDeleteProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Receiver;
import com.obnolio.xiaoxuntong.bj.contact.SchoolClass;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 群管理
 */

public class ContactGroupListScreen extends ScreenBase {

	/**
	 * Taken from the inflated view and used to build the tip dialog for class receivers.
	 */
	private Context context;
	private GroupListAdapter adapter;
	private MSContact mContact;
	private ListView contact_group_lv;
	/**
	 * Set when a delete request is sent and cleared by either the reply in handleMessage or the
	 * 10-second timeout, whichever comes first.
	 */
	boolean isWaitingForResponse = false;
	/**
	 * Created on the thread that builds the screen and used only to post the delete timeout.
	 */
	private final Handler mHandler = new Handler();
	private SQLiteDatabase db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_group_list, container, false);
		context = v.getContext();
		db = MSsqlite.getDb();
		mContact = MSContact.getContact();
		// Sorted before the adapter is attached because the click handler, the adapter and the
		// context menu all index this same list by display position.
		mContact.sortGroupByPY();
		contact_group_lv = (ListView) v.findViewById(R.id.contact_group_lv);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.group_notification_txt);

		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});

		topbar.getRightBtn().setVisibility(View.GONE);

		// Makes a long-press on a row call onCreateContextMenu with an AdapterContextMenuInfo for
		// that row.
		registerForContextMenu(contact_group_lv);

		adapter = new GroupListAdapter(v.getContext());
		contact_group_lv.setAdapter(adapter);

		contact_group_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Group r = mContact.getGroupsList().get(pos);
				mContact.setCurGroup(r);
				engine.setState(MS_STATE_GROUP_MEMBER_LIST);
			}
		});
		return v;
	}

	/**
	 * Keeps no copy of the data: every call reads mContact.getGroupsList(), so removals made in
	 * handleMessage appear once notifyDataSetChanged runs.
	 */
	public class GroupListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public GroupListAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mContact.getGroupsList().size();
		}

		@Override
		public Object getItem(int position) {
			return mContact.getGroupsList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows are identified by position only, so every id is 0.
			return 0;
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
				holder.listTitle = (LinearLayout) convertView
						.findViewById(R.id.list_title);
				// The section header and signature are hidden when the row is created, and the
				// signature is hidden again on each bind.
				holder.listTitle.setVisibility(View.GONE);

				holder.signature = (TextView) convertView
						.findViewById(R.id.contact_signature);
				holder.signature.setVisibility(View.GONE);

				convertView.setTag(holder);
			} else {
				holder = (ContactItemHolder) convertView.getTag();
			}

			Group g = mContact.getGroupsList().get(position);

			// For example, a group "Math" with 3 members shows as "Math(3" followed by the
			// R.string.person text and ")".
			holder.name.setText(g.mGroupName + "(" + g.mGroupMembers.size()
					+ getString(R.string.person) + ")");
			holder.signature.setVisibility(View.GONE);
			holder.img.setImageResource(R.drawable.group_avatar_default_mid);
			return convertView;
		}

	}

	@Override
	public void handleMessage(Bundle data) {
		// The decoded server reply arrives under the key "pack"; replies of any other protocol
		// type are ignored here.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if (pack instanceof ContactGroupDeleteProtocol) {
			isWaitingForResponse = false;
			ContactGroupDeleteProtocol pro = (ContactGroupDeleteProtocol) pack;
			// One argument array binds both deletes: the group id from the reply and the logged-in
			// user's id.
			String[] id = { pro.groupId + "", userId + "" };
			db.execSQL("delete from group_member_table"
					+ " where group_id=? and userId=? ", id);
			db.execSQL("delete from group_table where group_id=? "
					+ "and userId=? ", id);
			// The entry is removed by the object that getGroup returns for the reply's group id.
			mContact.getGroupsList().remove(
					mContact.getGroup(pro.groupId));
			// The group's conversation is looked up as topic type 1 keyed by the group id and
			// removed along with the group.
			Topic t = MessageManager.getManager().getTopic(pro.groupId,
					(short) 1);
			MessageManager.getManager().delTopic(t);

			cancelInProgress();
			refresh(true);
		}
	}

	@Override
	public void refresh(boolean init) {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// This cast holds because the ListView was registered for context menus in onCreateView.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		Receiver t = (Receiver) adapter.getItem(info.position);
		// only groups offer a delete entry
		if (t.getReciverType() == 0) {
			final Group g = (Group) t;
			menu.setHeaderTitle(g.mGroupName);
			// Item id 2 is the value that onContextItemSelected switches on.
			menu.add(0, 2, 0, R.string.delete_group);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Receiver t = (Receiver) adapter.getItem(info.position);
		switch (item.getItemId()) {
		case 2:
			if (t.getReciverType() == 0) {
				// A SchoolClass with type 0 is never deleted; the user only sees a tip dialog
				// whose button has no action.
				if (t instanceof SchoolClass) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(
									R.string.delete_preset_class_contact_tip)
							.setPositiveButton(R.string.yes, null).show();
				} else {
					final Group g = (Group) t;
					new AlertDialog.Builder(engine.getCurActivity())
							.setTitle(getString(R.string.tip))
							.setMessage(R.string.confirm_delete_group)
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog,
						int which) {
										sendDelGroupMsg(g);
										dialog.dismiss();

								}
							})
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}

			}
			break;
		}
		// Every selected item is reported as handled, including ids other than 2.
		return true;
	}

	private void sendDelGroupMsg(final Group g) {
		// Without a network connection nothing is sent, and neither the progress dialog nor the
		// timer starts.
		if (checkNetConnected()) {
			ContactGroupDeleteProtocol pro = new ContactGroupDeleteProtocol();
			pro.command = CMD.USER_REQ_CONTACT_GROUP_DEL;
			pro.groupId = g.mGroupID;
			engine.sendPack(new MSPackage(1,
					0, pro.clientPack()));
			isWaitingForResponse = true;
			showInProgress(R.string.wait, true, true);
			// After 10000 ms, if no reply has cleared the flag, the flag is cleared and, when the
			// progress dialog is still showing, a network_disable toast is shown and the dialog is
			// closed.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					if (isWaitingForResponse) {
						isWaitingForResponse = false;
						if (isProgressDialogShow()) {
							Toast.makeText(engine.getCurActivity(),
									getString(R.string.network_disable),
									Toast.LENGTH_SHORT).show();
							cancelInProgress();
						}
					}
				}
			}, 10000);
		}
	}
}
