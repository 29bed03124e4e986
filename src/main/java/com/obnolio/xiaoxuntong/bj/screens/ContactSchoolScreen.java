/*
 * Lets a teacher pick a school, or a parent pick a class, before opening the MS_STATE_CONTACT_SAME
 * state. onCreateView builds the view through initView and then sends one request:
 * ContactSchoolTeacherProtocol for the teacher version, ContactClassParentProtocol otherwise.
 * handleMessage takes the reply from the bundle's "pack" key. A reply with exactly one entry jumps
 * straight to the next state with that entry's id and the count. Any other count fills the list
 * through the generic ListAdapter and shows a title. onItemClick then forwards the chosen id
 * together with the stored listSize. initView must run before any reply arrives, since
 * handleMessage uses topbar and schoolList.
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
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactClassInfo;
import com.obnolio.microschool.protocol.ContactClassParentProtocol;
import com.obnolio.microschool.protocol.ContactSchoolTeacherProtocol;
import com.obnolio.microschool.protocol.SchoolInfo;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.List;

public class ContactSchoolScreen extends ScreenBase implements
		AdapterView.OnItemClickListener {
	private TopBar topbar;
	private Context context;
	private ListView schoolList;
	/**
	 * Holds either SchoolInfo or ContactClassInfo items, depending on which reply filled it.
	 */
	private ListAdapter<?> mListAdapter;
	/**
	 * Entry count of the last successful reply, passed to the next state alongside the chosen id.
	 */
	private int listSize;
	private Long classId;
	private Long schoolId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The current activity is used as the inflation context for the list adapter.
		context = engine.getCurActivity();
		View v = initView(inflater);
		if (engine.isTeacherVersion()) {
			protocolSendTeacher();
		} else {
			protocolSendParent();
		}
		return v;
	}

	@Override
	public void handleMessage(Bundle data) {
		// A reply with a non-zero errorCode is ignored: nothing is shown and no state change
		// happens.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack.errorCode == 0) {
			if (pack instanceof ContactSchoolTeacherProtocol) {// 老师端
				ContactSchoolTeacherProtocol pro = (ContactSchoolTeacherProtocol) pack;
				if (pro != null) {
					// An empty reply (size 0) takes the else branch and shows an empty list with
					// the title.
					listSize = pro.schoolinfos.size();
					// For example, a teacher with one school calls setState(MS_STATE_CONTACT_SAME,
					// thatSchoolId, 1) without ever showing the list.
					if (listSize == 1) {
						schoolId = pro.schoolinfos.get(0).schoolId;
						AppLogger.v("ContactSchoolScreen fectch schoolId="+schoolId);
						engine.setState(MS_STATE_CONTACT_SAME,
								schoolId, listSize);
					} else {
						topbar.getTilte().setVisibility(View.VISIBLE);
						topbar.getTilte().setText("选择学校");
						mListAdapter = new ListAdapter<SchoolInfo>(context,
								pro.schoolinfos);
						// The adapter wraps the reply's own list, and this screen becomes the
						// click listener only once there is something to choose.
						schoolList.setAdapter(mListAdapter);
						schoolList.setOnItemClickListener(this);
						cancelInProgress();
					}
				}
			} else if (pack instanceof ContactClassParentProtocol) {// 家长端
				ContactClassParentProtocol pro = (ContactClassParentProtocol) pack;
				if (pro != null) {
					listSize = pro.classes.size();
					// The parent path mirrors the teacher path, using classID in place of
					// schoolId.
					if (listSize == 1) {
						classId = pro.classes.get(0).classID;
						
						engine.setState(MS_STATE_CONTACT_SAME, classId,
								listSize);
					} else {
						topbar.getTilte().setVisibility(View.VISIBLE);
						topbar.getTilte().setText("选择班级");
						mListAdapter = new ListAdapter<ContactClassInfo>(context,
								pro.classes);
						schoolList.setAdapter(mListAdapter);
						schoolList.setOnItemClickListener(this);
						cancelInProgress();
					}
				}
			}
		}
	}

	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View convertView,
			int position, long arg3) {
		// Shown before the state change; the branches below choose the id field by the runtime
		// type of the tapped item.
		showInProgress("请稍后", true, true);
		if (listView.getAdapter().getItem(position) instanceof SchoolInfo) {
			SchoolInfo info = (SchoolInfo) listView
					.getAdapter().getItem(position);
			schoolId = info.schoolId;
			// For example, picking the second of three schools passes that school's id and
			// listSize 3.
			engine.setState(MS_STATE_CONTACT_SAME,
					schoolId, listSize);
		} else if (listView.getAdapter().getItem(position) instanceof ContactClassInfo) {
			ContactClassInfo info = (ContactClassInfo) listView
					.getAdapter().getItem(position);
			classId = info.classID;
			engine.setState(MS_STATE_CONTACT_SAME, classId,
					listSize);
		}

	}

	public View initView(LayoutInflater inflater) {
		// Inflated with a null parent, so layout parameters declared on the root element of the
		// XML are not applied; this screen reuses the public account list layout.
		View v = inflater.inflate(R.layout.contact_pubaccount_list_new, null);
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		// The title stays hidden until a reply with a count other than one fills the list.
		topbar.getTilte().setVisibility(View.GONE);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				engine.backToLastState();
			}
		});
		schoolList = (ListView) v.findViewById(R.id.contact_pubaccount_lv);
		return v;
	}

	private class ListAdapter<T> extends BaseAdapter {
		private LayoutInflater mInflater;
		private List<T> list = null;

		public ListAdapter(Context context, List<T> list) {
			mInflater = LayoutInflater.from(context);
			// Stores the caller's list reference, so the rows follow that list's contents.
			this.list = list;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycles convertView without a holder, so both child views are looked up on every
			// bind.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.contact_list_head_item,
						null);
			}
			View view = convertView.findViewById(R.id.contact_avatar);
			// The avatar is hidden on every bind because the rows only show a name.
			view.setVisibility(View.GONE);
			TextView text = (TextView) convertView
					.findViewById(R.id.contact_name);
			T t = list.get(position);
			// The item's runtime type decides which name field is shown: schoolName for schools,
			// className for classes.
			if (t instanceof SchoolInfo) {
				SchoolInfo info = (SchoolInfo) t;
				if (info != null) {
					text.setText(info.schoolName);
				}
			} else if (t instanceof ContactClassInfo) {
				ContactClassInfo info = (ContactClassInfo) t;
				if (info != null) {
					text.setText(info.className);
				}
			}
			return convertView;
		}
	}

	private void protocolSendTeacher() {
		ContactSchoolTeacherProtocol pro = new ContactSchoolTeacherProtocol();
		pro.command = CMD.USER_REQ_CONTACT_SCHOOL_TEACHER;
		pro.schoolId = 0L;
		// The request is serialised with clientPack and sent as an MSPackage; handleMessage
		// handles a reply of the matching protocol type.
		engine.sendPack(new MSPackage(1, 0, pro.clientPack()));
	}

	private void protocolSendParent() {
		ContactClassParentProtocol pro = new ContactClassParentProtocol();
		pro.command = CMD.USER_REQ_CONTACT_CLASS_PARENT;
		pro.classId = 0L;
		// The parent request uses the same envelope values, with classId 0.
		engine.sendPack(new MSPackage(1, 0, pro.clientPack()));
	}
}
