/*
 * Lets the user choose which school group a notice goes to. Groups come from NoticeMessageManager
 * when it already holds some; otherwise an address-book request is sent, and handleMessage stores
 * the reply in the manager and displays it through myHandler. The chosen group is stored with
 * setSelectedSchool before switching to recipient selection, and when there is exactly one group
 * that choice is made automatically. SchoolContactAdapter reads the schools field directly, so the
 * list follows whatever that field holds.
 */
package com.obnolio.xiaoxuntong.bj.screens.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.notice.MasterContactProtocol;
import com.obnolio.microschool.protocol.notice.SchoolGroup;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.notice.NoticeMessageManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.List;

public class SelectContactRoleScreen extends ScreenBase {

	private ScreenBase self;
	private Context context;
	private ListView mListView;
	private SchoolContactAdapter mSchoolContactAdapter;
	/**
	 * Shared with SchoolContactAdapter, which reads its size and items on every call; filled from
	 * the manager's cache or from the address-book reply.
	 */
	private List<SchoolGroup> schools;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		self = this;
		View v = inflater.inflate(R.layout.notice_select_contact_role,
				container, false);
		context = v.getContext();

		initView(v);

		schools = NoticeMessageManager.getInstance().getSchoolGroups();
		// A cached non-empty list skips the network request; with a single group this moves
		// straight on from within onCreateView.
		if (schools != null && schools.size() > 0) {
			
				showSchoolData();
			
		} else {
			requestContactData();
		}

		return v;
	}

	@Override
	public void showInProgress(int text_id, boolean bIndeterminate,
			boolean bCancelable) {
		String text = getString(text_id);

		this.showInProgress(text, bIndeterminate, bCancelable);
	}

	private void initView(View v) {
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.select_contact_receivers_txt);
		
		mListView = (ListView) v.findViewById(R.id.notice_school_listview);
		topbar.getRightBtn().setVisibility(View.INVISIBLE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
					engine.backToLastState();
					// Going back clears the selection so that no earlier school stays stored in
					// the manager.
					NoticeMessageManager.getInstance().setSelectedSchool(null);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				
				// The position indexes schools directly because the adapter shows the schools in
				// their list order.
				NoticeMessageManager.getInstance().setSelectedSchool(schools.get(postion));
				
				engine.setState(MS_STATE_NOTICE_SELECT_RECV_CINTACT);
			}

		});

		mListView.setAdapter(null);
	}

	private void requestContactData() {
		
		boolean isNetworkOpen = Util.isOpenNetwork(engine.getCurActivity());
		// Offline, nothing is requested and no message is shown, and the list keeps no adapter.
		if (isNetworkOpen) {
			showInProgress(R.string.data_loading, true, true);
			// requeset contact data
			MasterContactProtocol pro = new MasterContactProtocol();
			pro.command = CMD.CONTACT_REQ_MASTER_ADDRBOOK;
			byte[] data = pro.clientPack();
			if (data != null) {
				MSPackage pack = new MSPackage(
						1, 0, data);
				engine.sendPack(pack);
			}
		}
	}

	@Override
	public void handleMessage(Bundle data) {
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof MasterContactProtocol) {
			MasterContactProtocol protocol = (MasterContactProtocol) pack;
			AppLogger.i("dcc","pro.errorCode=" + protocol.errorCode + ", pro.errorInfo="
					+ protocol.errorInfo);
			if (protocol.errorCode == 0) {
				// A missing or empty group list leaves the progress indicator up and the list
				// without an adapter.
				if (protocol.groups != null && protocol.groups.size() > 0) {
					NoticeMessageManager.getInstance().setSchoolGroups(protocol.groups);
					schools = protocol.groups;
					// Display waits 500 ms and runs through myHandler with what 3.
					myHandler.sendEmptyMessageDelayed(3, 500);
				}		
			}else{
				Toast.makeText(engine.getCurActivity(), protocol.errorInfo,
						Toast.LENGTH_SHORT).show();
				cancelInProgress();
			}
		}
	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void showSchoolData() {
		cancelInProgress();
		// A single group needs no choice, so it is selected and the next screen opened, and the
		// list is never shown.
		if(schools != null && schools.size() == 1){
			NoticeMessageManager.getInstance().setSelectedSchool(schools.get(0));
			engine.setState(MS_STATE_NOTICE_SELECT_RECV_CINTACT);
		}else{
			mSchoolContactAdapter = new SchoolContactAdapter(context);
			mListView.setAdapter(mSchoolContactAdapter);
		}
		
	}
	
	/**
	 * Holds a row's title view so that recycled rows skip findViewById.
	 */
	class ViewHolder{
		
		private TextView title;
	}
	
	class SchoolContactAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		
		public SchoolContactAdapter(Context context){
			mContext = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return schools.size();
		}

		@Override
		public Object getItem(int postion) {
			return  schools.get(postion);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; clicks rely on the position instead.
			return 0;
		}

		@Override
		public View getView(int postion, View view, ViewGroup parent) {
			ViewHolder mHolder;
			// A null view means there is no row to recycle, so one is inflated and its holder
			// attached as the tag.
			if(view == null){
				mHolder = new ViewHolder();
				view = mInflater.inflate(R.layout.notice_select_school_list_item, null);
				mHolder.title = (TextView) view.findViewById(R.id.school_name);
				view.setTag(mHolder);
			}
			else{
				mHolder = (ViewHolder) view.getTag();
			}
			SchoolGroup school = (SchoolGroup) getItem(postion);
			mHolder.title.setText(school.groupName);
			return view;
		}
	
	}
	
	
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			AppLogger.i("dcc","handleMessage msg.what=" + msg.what);

			if (msg.what == 3) {
				showSchoolData();
			}
		}
	};
}
