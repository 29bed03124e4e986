/*
 * Lists incoming contact requests and lets the user accept them. The adapter reads MSContact's
 * new-contact list directly, so refresh only has to call notifyDataSetChanged. The title bar's
 * right button empties that list, and the left button returns to the previous state. Each row
 * whose friend state is 0 or 2 shows a confirm button that sends a ContactAddConfirmProtocol for
 * that contact's relation id and shows a progress indicator. This screen does nothing with
 * incoming messages.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactAddConfirmProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.message.ContactManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class NewContactListScreen extends ScreenBase implements SQL_DEF, CMD {
	public static final String TAG = NewContactListScreen.class
			.getCanonicalName();

	private MSContact mContact;
	private NewContactListAdapter listAdapter;
	private ListView newContactList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Holds the shared MSContact instance. The adapter and the clear button both work on its
		// list.
		mContact = MSContact.getContact();

		View v = inflater.inflate(R.layout.new_contact_list, container, false);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.new_contact_verify);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_del);
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clears the list first, then refresh, so the ListView redraws from the now-empty
				// list.
				mContact.clearNewContact();
				refresh(false);
			}
		});
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}

		});

		// The adapter keeps no copy of the data. Its row count and contents are read from mContact
		// on every call.
		listAdapter = new NewContactListAdapter(container.getContext());
		newContactList = (ListView) v.findViewById(R.id.new_contact_list);
		newContactList.setAdapter(listAdapter);

		// clear contact state
		ContactManager.getInstance().clearNewContactRequest();
		mContact.clearNewContactRequest();

		return v;
	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean init) {
		listAdapter.notifyDataSetChanged();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	public class NewContactListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public NewContactListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The row count is always the current size of the shared list, so any change to it
			// must be followed by notifyDataSetChanged.
			return mContact.getNewContactList().size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			NewContactItemHolder holder = null;
			// Recycled rows reuse the views found earlier through the tag. Only a new row is
			// inflated and looked up.
			if (convertView == null) {
				holder = new NewContactItemHolder();
				convertView = mInflater.inflate(R.layout.new_contact_list_item,
						null);
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.new_contact_avatar);
				holder.name = (TextView) convertView
						.findViewById(R.id.new_contact_name);
				holder.verifyStr = (TextView) convertView
						.findViewById(R.id.new_contact_verify);
				holder.teacherFlag = (ImageView) convertView
						.findViewById(R.id.new_contact_teacher_flag);
				holder.state = (TextView) convertView
						.findViewById(R.id.new_contact_state);
				holder.verifyConfirmBtn = (Button) convertView
						.findViewById(R.id.add_contact_comfirm_btn);
				convertView.setTag(holder);
			} else {
				holder = (NewContactItemHolder) convertView.getTag();
			}
			((RoundCornerImageView) holder.avatar).setShowVipIcon(false);
			Contact c = mContact.getNewContactList().get(position);

			setAvartar(c, holder.avatar, R.drawable.avatar_default_mid);
			holder.name.setText(c.getContactName());
			holder.verifyStr.setText(c.getVerifyText());
			// Friend states 0 and 2 still need the user's confirmation. Any other state shows the
			// status text and hides the button.
			if(c.getContactFriendState() == 0 || c.getContactFriendState() == 2){
				 holder.state.setVisibility(View.GONE);
				    holder.verifyConfirmBtn.setVisibility(View.VISIBLE);
					// A new listener is attached on every bind, so a recycled button always
					// confirms the contact now at this position, not the one it showed before.
					holder.verifyConfirmBtn.setOnClickListener(new ConfirmNewContactListener(c.getContactRelaID()));
			}
			else {
			    holder.state.setVisibility(View.VISIBLE);;
			    holder.verifyConfirmBtn.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	public class ConfirmNewContactListener implements View.OnClickListener {

		/**
		 * The relation id of the contact to confirm. The constructor always replaces the -1
		 * default.
		 */
		long id = -1;

		public ConfirmNewContactListener(long id) {
			this.id = id;
		}

		@Override
		public void onClick(View v) {
			// confirm add new contact request to MobileSchool server
			ContactAddConfirmProtocol pro = new ContactAddConfirmProtocol();
			pro.command = USER_REQ_CONTACT_ADD_CONFIRM;
			pro.contactId = id;
			engine.sendPack(new MSPackage(1, 0, pro
					.clientPack()));
			// Shows progress after the request has been sent. The reply is not handled on this
			// screen.
			showInProgress(R.string.add_contact_tip, true, true);
		}

	}

}
