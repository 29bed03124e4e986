/*
 * Shows the user's official accounts as a list and opens the contact detail state when one is
 * tapped. onCreateView inflates the layout, sets up the top bar (left button returns to the last
 * state, right button hidden) and attaches PubaccountListAdapter. The adapter reads
 * mContact.getOfficalAccounts() on every getCount and getView call rather than keeping its own
 * copy. A tap looks up the same list by position and stores that entry with setCurContact before
 * switching the engine to MS_STATE_CONTACT_DETAIL.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class ContactPubAccountListScreen extends ScreenBase {
	private ListView contact_pubaccount_lv;
	private PubaccountListAdapter adapter;
	/**
	 * Shared contact store, read by both the adapter and the item click handler, so both must see
	 * the same official account list.
	 */
	private MSContact mContact;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.contact_pubaccount_list_new, container, false);
		// Fetched before the adapter is built, because the adapter's getCount dereferences
		// mContact as soon as the ListView asks for rows.
		mContact = MSContact.getContact();
		contact_pubaccount_lv = (ListView) v.findViewById(R.id.contact_pubaccount_lv);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.pubaccount_txt);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});
		topbar.getRightBtn().setVisibility(View.GONE);
		adapter = new PubaccountListAdapter(v.getContext());
		contact_pubaccount_lv.setAdapter(adapter);
		contact_pubaccount_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3)
			{
				// The row position indexes the same list the adapter rendered, so a tap matches
				// the shown row as long as the list has not changed since the last draw.
				Contact c = mContact.getOfficalAccounts().get(pos);
				// The current contact is set first and the state change comes second, so the
				// contact is already stored when MS_STATE_CONTACT_DETAIL begins.
				mContact.setCurContact(c);
				engine.setState(MS_STATE_CONTACT_DETAIL);
			}
		});
		return v;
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
	
	public class PubaccountListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public PubaccountListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// Counted live from the store on each call, so the row count follows any change to the
			// official accounts once the list is redrawn.
			return mContact.getOfficalAccounts().size();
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
			ContactItemHolder holder = null;
			// A new row is inflated only when no recycled view is given; the holder caches its
			// child views in the tag, and the title bar and signature are hidden once here, which
			// recycled rows keep.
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
				holder.listTitle.setVisibility(View.GONE);
				holder.signature = (TextView) convertView
						.findViewById(R.id.contact_signature);
				holder.signature.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (ContactItemHolder) convertView.getTag();
			}
			((RoundCornerImageView) holder.img).setShowVipIcon(false);
			Contact c = mContact.getOfficalAccounts().get(position);
			setAvartar(c, holder.img, R.drawable.pub_account);
			// The alias is the text shown as the account's name.
			holder.name.setText(c.getAlias());
			return convertView;
		}
	}
}
