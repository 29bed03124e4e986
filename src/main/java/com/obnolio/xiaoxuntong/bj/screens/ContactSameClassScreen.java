/*
 * Shows the same-school teachers or same-class parents as a pinyin-sorted list with letter
 * headers, a letter index bar, a search box and a friend-state label per row. The engine's version
 * flag picks the mode: onCreateView sends one list request, and handleMessage sorts the reply and
 * binds it to ContactListAdapter. The same list object is kept in allList and in dataList or
 * mdateList, so one index is valid in all of them. onItemClick records the tapped row's index in
 * mPosition; later add-request and confirm replies update that row's state and redraw the list.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactAddConfirmProtocol;
import com.obnolio.microschool.protocol.ContactAddRequestProtocol;
import com.obnolio.microschool.protocol.ContactClassParentProtocol;
import com.obnolio.microschool.protocol.ContactParentInfo;
import com.obnolio.microschool.protocol.ContactSchoolTeacher;
import com.obnolio.microschool.protocol.ContactSchoolTeacherProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.SameSchoolContact;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.PreferenceUtils;
import com.obnolio.xiaoxuntong.bj.util.StringUtils;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.MyLetterListView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * @Description  添加好友联系人页面
 **/
public class ContactSameClassScreen extends ScreenBase implements   AdapterView.OnItemClickListener {

	private Context context;
	private ListView list;
	private ContactListAdapter adapter;
	private List<ContactSchoolTeacher> dataList = null;
	private List<ContactParentInfo> mdateList = null;
	/**
	 * Index into allList (and so into dataList or mdateList) of the last tapped row; refresh and
	 * the add-request reply change the entry at this index.
	 */
	private int mPosition;
	/**
	 * Scratch value written by getView for each row and read by that same call's switch; it holds
	 * the row's friend state code.
	 */
	private byte mFriendState;
	/**
	 * Full list for the current mode, the same object as dataList or mdateList; the search and the
	 * clear button bring the adapter back to it.
	 */
	private List allList;
	private List searchList = null;
	/**
	 * Replaced by the forum_avatar_thumb_dimen resource when ContactListAdapter is built; used as
	 * both width and height of loaded avatars.
	 */
	private int avatarDimen = 44;
	private EditText searchBar;
	private Button clearSearchBtn;
	/**
	 * Pending verification ids read from preferences for the logged-in user; getView checks row
	 * ids against it and reloads it after deleting one.
	 */
	private String verifyIds;
	private Dialog inputDialog;
	private EditText inputText;
	private MSContact mContact;
	private TopBar topbar;
	private Toast toast = null;
	private MyLetterListView myLetterListView; // 右边字母
	private StringBuffer verifyIdsBuffer = null;
	private TextView no_search_result_tv = null; // 对于搜索结果的提示语

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are wired before listeners are attached, and the verify ids are loaded before the
		// list request, so they are ready when rows are drawn.
		mContact = MSContact.getContact();
		View v = inflater.inflate(R.layout.contact_list, container, false);
		v.setBackgroundColor(0xffffffff);

		context = engine.getCurActivity();
		searchList = new ArrayList();
		initViews(v);
		initEvents();
		initVerifyData();
		requestSameClassData();
		return v;
	}


	@Override
	public void refresh(boolean init, Object result) {
		// Only the confirm result is handled: on error code 0 the tapped row's state becomes 1 and
		// the list redraws.
		Bundle bundle = (Bundle)result;
		AppLogger.i("yd", "refresh");
		ContactAddConfirmProtocol pack = (ContactAddConfirmProtocol) bundle.get("pack");
		if(pack!=null  && pack.errorCode == 0) {
			if (pack instanceof ContactAddConfirmProtocol) {
				if(engine.isTeacherVersion()){
					((ContactSchoolTeacher) dataList.get(mPosition)).friendstate=1;
				}else{
					((ContactParentInfo) mdateList.get(mPosition)).parentFriendState=1;
				}
				adapter.notifyDataSetChanged();
				cancelInProgress();
			}
		}
	}

	private void requestSameClassData(){

		// The teacher version requests the school's teachers by schoolId; any other version
		// requests the class's parents by classId. Replies come back through handleMessage.
		if(engine.isTeacherVersion()){
			ContactSchoolTeacherProtocol pro = new ContactSchoolTeacherProtocol();
			pro.command = CMD.USER_REQ_CONTACT_SCHOOL_TEACHER;
			pro.schoolId = engine.schoolId;
			AppLogger.v("ContactSameClassScreen sentPack schoolId="+engine.schoolId);
			engine.sendPack(new MSPackage(1,0L,pro.clientPack()));
			
		}else{
			ContactClassParentProtocol pro = new ContactClassParentProtocol();
			pro.command = CMD.USER_REQ_CONTACT_CLASS_PARENT;
			pro.classId=engine.claseId;
			engine.sendPack(new MSPackage(1,0L, pro.clientPack()));
		}
	}

	// 初始对好友的验证数据
	private void initVerifyData() {
		// Preferences are keyed by the logged-in user's id, so each account has its own pending
		// list; a missing value leaves verifyIds null.
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		verifyIds = PreferenceUtils.getInstance().getVerifyIds(userId);
		if (verifyIds != null) {
			verifyIdsBuffer = new StringBuffer(verifyIds);
		} else {
			verifyIdsBuffer = new StringBuffer();
		}
	}

	private void initViews(View v) {
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		list = (ListView) v.findViewById(R.id.contact_group_list);
		myLetterListView = (MyLetterListView) v.findViewById(R.id.letter_list_view); 
		View searchAreaTitleView = (View) v.findViewById(R.id.contact_search_area);
		searchAreaTitleView.setVisibility(View.VISIBLE);
		// clear_btn and clearSearchBtn are looked up by the same id, so both hide the same button.
		View clear_btn = v.findViewById(R.id.search_clear_btn);
		clear_btn.setVisibility(View.GONE);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.sameclass);
		topbar.getRightBtn().setVisibility(View.GONE);
		searchBar = (EditText) v.findViewById(R.id.contact_search_bar);
		searchBar.setText("");
		clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
		clearSearchBtn.setVisibility(View.GONE);
		no_search_result_tv = (TextView) v.findViewById(R.id.no_search_result_tv); 
	}

	private void initEvents() {	
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				onBack();
				
			}
		});
		// The letter bar stays hidden until a list reply arrives and handleMessage fills and shows
		// it.
		myLetterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		myLetterListView.setVisibility(View.GONE);
		searchBar.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				AppLogger.i("dcc", "onTextChanged");
				// Typing before the first reply has created the adapter changes nothing.
				if (adapter == null) {
					return;
				}
				// A non-empty query swaps the adapter to the filtered list, hides the letter bar
				// (its positions refer to the full list) and shows the no-result text when nothing
				// matches.
				if (s.length() != 0) {
					clearSearchBtn.setVisibility(View.VISIBLE);
					myLetterListView.setVisibility(View.GONE);
					getSearchConatct(s.toString());
					if(searchList != null &&searchList.size() >0){
						no_search_result_tv.setVisibility(View.GONE);
					}else{
						no_search_result_tv.setVisibility(View.VISIBLE);
					}
					adapter.setList(searchList);
					adapter.setSearchFlag(true);
					adapter.notifyDataSetChanged();

				} else {
					// Empty text restores the full list and the letter bar; this branch also runs
					// when the clear button empties the box.
					clearSearchBtn.setVisibility(View.GONE);
					myLetterListView.setVisibility(View.VISIBLE);
					adapter.setList(allList);
					adapter.setSearchFlag(false);
					adapter.notifyDataSetChanged();
					no_search_result_tv.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		
		clearSearchBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Setting the text to empty afterwards fires onTextChanged, which runs the
				// empty-text branch again and also shows the letter bar and hides the no-result
				// text.
				clearSearchBtn.setVisibility(View.GONE);
				adapter.setList(allList);
				adapter.setSearchFlag(false);
				adapter.notifyDataSetChanged();
				searchBar.setText("");
			}
		});
	}

	@Override
	public void handleMessage(Bundle data) {
		// Replies with a non-zero error code fall through with no change and without cancelling
		// the progress indicator.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack.errorCode == 0){
			if (pack instanceof ContactSchoolTeacherProtocol) {
				ContactSchoolTeacherProtocol pro = (ContactSchoolTeacherProtocol) pack;
				PinyinCompare pc = new PinyinCompare(); //对字母排序
		        // Sorting in place before the assignments means dataList, allList and the adapter
		        // all hold the same sorted list object.
		        Collections.sort(pro.teachers, pc);
				dataList = pro.teachers;
				// The adapter is only created on the first reply; the letters are then computed
				// from dataList, not from the adapter's list.
				if(adapter==null){
					adapter = new ContactListAdapter(context,  pro.teachers);
				}	

				allList = pro.teachers;
				list.setAdapter(adapter);
				// 设置右侧字母
				myLetterListView.setLetter(adapter.getListNameFirstLetters());
				myLetterListView.setVisibility(View.VISIBLE);
				list.setOnItemClickListener(this);
				cancelInProgress();
			}else if(pack instanceof ContactAddRequestProtocol){
				ContactAddRequestProtocol proo = (ContactAddRequestProtocol)pack;
				if(proo.errorCode==0){
					// The reply to an add request marks the row at mPosition: state 1 when
					// friendCheckFlag is false, state 3 when it is true.
					if(engine.isTeacherVersion()){
					if(!((ContactSchoolTeacher)dataList.get(mPosition)).friendCheckFlag){
						((ContactSchoolTeacher)dataList.get(mPosition)).friendstate=1;
					}else{
						((ContactSchoolTeacher)dataList.get(mPosition)).friendstate=3;
					}
					}else{
						if(!((ContactParentInfo) mdateList.get(mPosition)).friendCheckFlag){
							((ContactParentInfo) mdateList.get(mPosition)).parentFriendState=1;
						}else{
							((ContactParentInfo) mdateList.get(mPosition)).parentFriendState=3;
						}
					}
					adapter.notifyDataSetChanged();
					cancelInProgress();
				}
				
			}else if(pack instanceof ContactClassParentProtocol){
				ContactClassParentProtocol pro = (ContactClassParentProtocol) pack;
				PinyinCompareParent pc = new PinyinCompareParent(); //对字母排序
		        // Same flow as the teacher branch, keeping the sorted parents in mdateList and
		        // allList.
		        Collections.sort(pro.parents, pc);
				mdateList = pro.parents;
				allList = pro.parents;
				if(adapter==null)
				adapter = new ContactListAdapter(context,  pro.parents);
				list.setAdapter(adapter);
				list.setOnItemClickListener(this);
				list.setAdapter(adapter);
				// 设置右侧字母
				myLetterListView.setLetter(adapter.getListNameFirstLetters());
				myLetterListView.setVisibility(View.VISIBLE);
				list.setOnItemClickListener(this);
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


	public void getSearchConatct(String condition) {
		// The previous results are emptied first, so an empty or null condition leaves searchList
		// empty.
		searchList.clear();
		if (condition == null || condition.equals("")) {
			return;
		}
		searchList = getSearchList(condition);
	}

	public List  getSearchList(String condition) {
		// Keeps entries whose pinyin or name contains condition as a case-sensitive substring;
		// entries with a null pinyin or name never match. Example: "zh" matches pinyin "zhangsan"
		// but not "Zhang". An empty or null allList gives an empty list.
		List resultList = new ArrayList();
		if(allList!=null&&allList.size()>0){
		if(engine.isTeacherVersion()){
			for (Object t : allList) {
				ContactSchoolTeacher info = (ContactSchoolTeacher) t;
				if (info != null && info.pingyin != null && info.username != null
						&&(info.pingyin.indexOf(condition) >= 0
								|| info.username.indexOf(condition) >= 0)) {
					resultList.add(t);
				}
			}
		}else{
			for (Object t : allList) {
				ContactParentInfo info = (ContactParentInfo) t ;
				if (info != null && info.pingyin != null && info.parentName != null
						&& (info.pingyin.indexOf(condition) >= 0
								|| info.parentName.indexOf(condition) >= 0)) {
					resultList.add(t);
				}
			}
		}
		}
		return resultList;

	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {	
		// The adapter may be showing search results, so the tapped item is mapped back to its
		// index in allList through indexOf.
		List apdaterList = ((ContactListAdapter) adapterView.getAdapter()).getList();
		mPosition = allList.indexOf(apdaterList.get(position));
		if (adapter != null) {
			if(engine.isTeacherVersion()) {
				ContactSchoolTeacher t = (ContactSchoolTeacher) apdaterList.get(position);
				Long userId = t.userId;
				Contact c = MSContact.getContact().getAContact(userId);
				// A contact already in the local contacts with a non-zero friend state is opened
				// as that contact; otherwise the row is wrapped in a SameSchoolContact. Both paths
				// open the detail state.
				if(c!=null&&t.friendstate!=0){
					MSContact.getContact().setCurContact(c);
					engine.setState(MS_STATE_CONTACT_DETAIL);
				}else{
					SameSchoolContact ssc = new SameSchoolContact(t);
					MSContact.getContact().setCurContact(ssc);
					engine.setState(MS_STATE_CONTACT_DETAIL);
				}
			}else{
				// Parent mode uses parentID and parentFriendState in the same way.
				ContactParentInfo p=(ContactParentInfo) apdaterList.get(position);
				Long userId = p.parentID;
				Contact c = MSContact.getContact().getAContact(userId);
				if(c!=null&&p.parentFriendState!=0){
					MSContact.getContact().setCurContact(c);
					engine.setState(MS_STATE_CONTACT_DETAIL);
				}else{
					SameSchoolContact ssc2 = new SameSchoolContact(p);
					MSContact.getContact().setCurContact(ssc2);
					engine.setState(MS_STATE_CONTACT_DETAIL);
				}
				
			}
		}
		
	}
	
	
	/**
	 * Binds either ContactSchoolTeacher or ContactParentInfo rows, chosen by instanceof at draw
	 * time; setList and setSearchFlag let the search box swap the shown list without a new
	 * adapter.
	 */
	public class ContactListAdapter<T> extends BaseAdapter{

		private LayoutInflater mInflater;
		private List<T> list = null;
		private boolean isSearchResult;
		/**
		 * Captured once when the adapter is built and used as the preferences key when a verify id
		 * is removed.
		 */
		private long mUserId = UserManager.getInstance().getUserInfo().getUserId();

		public ContactListAdapter(Context context,List<T> list){
			mInflater = LayoutInflater.from(context);
			// Writes the outer avatarDimen field, so the avatar size comes from resources once an
			// adapter exists.
			avatarDimen = context.getResources().getDimensionPixelSize(
					R.dimen.forum_avatar_thumb_dimen);
			this.list = list;
		}
		
		public void setList(List<T> list) {
			this.list = list;
		}
		
		public List<T> getList() {
			return list;
		}

		@Override
		public int getCount() {
			// Requires a non-null list; the constructor and setList keep whatever list is passed.
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so nothing should depend on item ids.
			return 0;
		}
		
		public void setSearchFlag(boolean flag) {
			isSearchResult = flag;
		}

		public boolean getSearchFlag() {
			return isSearchResult;
		}

		@Override
		public View getView(int position,  View convertView ,
				ViewGroup parent) {
			// Standard view-holder reuse: a new row inflates and caches its child views in the
			// tag, and a recycled row reads them back.
			ContactSameClassHolder holder = null;
			ImageFetcherLabour fetcher = new ImageFetcherLabour(context);
			if (convertView == null) {
				holder = new ContactSameClassHolder();
				convertView = mInflater.inflate(R.layout.same_class_contact_list_item, parent, false);
				
				holder.text = (TextView) convertView.findViewById(R.id.contact_name);
				holder.alpha = (TextView) convertView.findViewById(R.id.alpha);
				holder.state = (TextView) convertView.findViewById(R.id.contact_signature);
				holder.listTitle = (LinearLayout) convertView.findViewById(R.id.list_title);
				holder.avatar=(ImageView) convertView.findViewById(R.id.contact_avatar);
				convertView.setTag(holder);
			}else {
				holder = (ContactSameClassHolder) convertView.getTag(); 
			}
			
			T t = (T) list.get(position); 
			String curAlpha = null ;
			String lastAlpha = null ;
			
			T mInfo = null ;
			T minfo = null;
			// The previous row decides whether this row starts a new letter section; the first row
			// always shows its header.
			if(position >0 ){
			 mInfo = (T) list.get(position - 1);
			}
			if(t instanceof ContactSchoolTeacher){
				ContactSchoolTeacher info =(ContactSchoolTeacher) t;
				if(info!=null){
					holder.text.setText(info.username);
					fetcher.loadImage( info.avatarURL, holder.avatar, avatarDimen , avatarDimen, R.drawable.avatar_default_mid);
					ContactSameClassScreen.this.mFriendState = info.friendstate;
					if(mInfo == null){
						holder.listTitle.setVisibility(View.VISIBLE);
						String alphaStr = StringUtils.initial(info.pingyin);
							// A digit initial is shown under the single "#" header.
							if(Character.isDigit(alphaStr.charAt(0))){
								holder.alpha.setText("#");
							}else{
						holder.alpha.setText(alphaStr);
							}
					}else {
						 minfo = mInfo;
						 curAlpha = StringUtils.initial(info.pingyin);
						 lastAlpha = StringUtils.initial(((ContactSchoolTeacher) minfo).pingyin);
						fillListTitle(curAlpha, lastAlpha, holder);
					}
				}
				
			}else if ( t instanceof ContactParentInfo){
				ContactParentInfo info =(ContactParentInfo) t;
				if(info!=null){
					holder.text.setText(info.parentName);
					fetcher.loadImage( info.parentAvatarURL, holder.avatar, avatarDimen , avatarDimen, R.drawable.avatar_default_mid);
					// The parent branch checks info for null only around the name, avatar and
					// state; the header code below reads info.pingyin unguarded.
					ContactSameClassScreen.this.mFriendState = info.parentFriendState;
				}
				
				if(mInfo == null){
					holder.listTitle.setVisibility(View.VISIBLE);
					String alphaStr = StringUtils.initial(info.pingyin);
					if(Character.isDigit(alphaStr.charAt(0))){
						holder.alpha.setText("#");
					}else{
						holder.alpha.setText(alphaStr);
					}
				}else {
					minfo = mInfo ;
					curAlpha = StringUtils.initial(info.pingyin);
					lastAlpha = StringUtils.initial(((ContactParentInfo) minfo).pingyin);
					fillListTitle(curAlpha, lastAlpha, holder);
				}
			}
			
			// State 1, 3, 4 and 0 each set the label text, colour and background; any other value
			// leaves what a recycled row showed before.
			switch (mFriendState) {
			case 1:
				holder.state.setText("已添加");
				holder.state.setTextColor(context.getResources().getColor(R.color.lightgray_1));
				holder.state.setBackgroundDrawable(null);
				// In state 1 the row's id is checked against the pending ids by plain substring
				// search. When verifyIds is null or contains the id's digits, the id is deleted
				// from preferences and verifyIds is reloaded, so the pending entry is removed once
				// the friend shows as added.
				minfo = (T) list.get(position);
				long userid = 0l;
				if(minfo instanceof ContactSchoolTeacher){
					userid = ((ContactSchoolTeacher)minfo).userId;
				}else if (minfo instanceof ContactParentInfo) {
					userid = ((ContactParentInfo)minfo).parentID;
				}
				
				if(verifyIds != null && verifyIds.indexOf(String.valueOf(userid)) < 0){
					break;
				}
				PreferenceUtils.getInstance().delVerifyId(mUserId, userid);
				verifyIds = PreferenceUtils.getInstance().getVerifyIds(mUserId);
				break;
			case 3:
				holder.state.setText("等待验证");
				holder.state.setTextColor(context.getResources().getColor(R.color.lightgray_1));
				holder.state.setBackgroundResource(R.drawable.bg_verify_contact);
				break;
			case 4:
				// 更新之前判断是否已经请求好友
				T tInfo = (T) list.get(position);
				long id=0l;
				if(tInfo instanceof ContactSchoolTeacher){
					 id = ((ContactSchoolTeacher)tInfo).userId;
				}else if (tInfo instanceof ContactParentInfo) {
					 id = ((ContactParentInfo)tInfo).parentID;
				}
				
				if(verifyIds == null){
					holder.state.setText("加为好友");
					holder.state.setTextColor(context.getResources().getColor(R.color.lightgray_2));
					holder.state.setBackgroundResource(R.drawable.bg_add_contact);
					break;
				}
				if(verifyIds.indexOf("," + id + "*") >= 0){
					holder.state.setText("等待验证");
					holder.state.setTextColor(context.getResources().getColor(R.color.lightgray_1));
					holder.state.setBackgroundResource(R.drawable.bg_verify_contact);
				
				}else{
					holder.state.setText("加为好友");
					holder.state.setTextColor(context.getResources().getColor(R.color.lightgray_2));
					holder.state.setBackgroundResource(R.drawable.bg_add_contact);
				}
				break;
			case 0:
				holder.state.setText("通过验证");
				holder.state.setTextColor(context.getResources().getColor(R.color.lightgray_2));
				holder.state.setBackgroundResource(R.drawable.bg_add_contact);
				
			}
			
			return convertView;
		}

		private void fillListTitle (String curAlpha , String lastAlpha ,ContactSameClassHolder holder){
			
			// Four cases. Same initial ignoring case hides the header. Two digit initials hide it,
			// since digits share "#". A letter followed by a digit starts "#". Anything else shows
			// the new initial, so "W" then "Z" shows "Z", and a digit followed by "A" shows "A".
			if (curAlpha.compareToIgnoreCase(lastAlpha) == 0) {
				// 当前字母与上一条字母一样 时，首字母列表需要隐藏
				holder.listTitle.setVisibility(View.GONE);
			} else if (Character.isDigit(lastAlpha.charAt(0))&&Character.isDigit(curAlpha.charAt(0))) {
				// 都为数字时，首字列表需要隐藏
				holder.listTitle.setVisibility(View.GONE);
			}else if (Character.isDigit(lastAlpha.charAt(0)) == false&&Character.isDigit(curAlpha.charAt(0))) {
				// 不是数字转换为数字时，显示#
				holder.listTitle.setVisibility(View.VISIBLE);
				holder.alpha.setText("#");
			} else {
				// 当前字母与上一条字母不一样，首字母列表显示
				holder.listTitle.setVisibility(View.VISIBLE);
				holder.alpha.setText(curAlpha);
			}
			
			
		}
		
		
		
		/**
		 * 返回拼音首字母为 s 的第一项在列表中的位置，没有则返回 -1
		 */
		public int getAlphaPosition(String s) {
			// Scans the full list (dataList or mdateList), not the adapter's current list, and
			// returns the index of the first entry whose pinyin starts with s ignoring case. "#"
			// matches the first digit initial, and -1 means no match. Entries with a null or empty
			// pinyin are skipped.
			int j = -1;
			if(engine.isTeacherVersion()){
				for (ContactSchoolTeacher c : dataList) {

					if (c != null) {
						if (c.pingyin != null && c.pingyin.length() >= 1) {
							String alpha = String.valueOf(c.pingyin.substring(0, 1));
							if("#".equalsIgnoreCase(s) && Character.isDigit(alpha.charAt(0))){
								j = dataList.indexOf(c);
								break;
							}
							if (alpha.equalsIgnoreCase(s)) {
								j = dataList.indexOf(c);
								break;
							}
						}
					}
				}
			}else{
				for (ContactParentInfo c : mdateList) {

					if (c != null) {
						if (c.pingyin != null && c.pingyin.length() >= 1) {
							String alpha = String.valueOf(c.pingyin.substring(0, 1));
							if("#".equalsIgnoreCase(s) && Character.isDigit(alpha.charAt(0))){
								j = mdateList.indexOf(c);
								break;
							}
							if (alpha.equalsIgnoreCase(s)) {
								j = mdateList.indexOf(c);
								break;
							}
						}
					}
				}
			}
			return j;
		}
		

		/**
		 * 获取首字母的拼音首字母到Vector集合
		 */
		public Vector<String> getListNameFirstLetters() {
			// Letters are added in order of first appearance, with digits folded into one "#".
			// Since the list is sorted by upper-cased pinyin, digits come before letters and the
			// result runs in order. Example: pinyins "2b", "an", "bo", "Bai" give "#", "A", "B".
			Vector<String> vtString = new Vector<String>();
			if(engine.isTeacherVersion()){
			// The teacher loop reads c.pingyin without a null check on c; the parent loop skips
			// null entries.
			for (ContactSchoolTeacher c : dataList) {
				if (c.pingyin != null && c.pingyin.length() >= 1) {
					String s = c.pingyin.substring(0, 1).toUpperCase(Locale.getDefault());
					if (Character.isDigit(s.charAt(0))) {
						if (!vtString.contains("#")) {
							vtString.add("#");
						}
					}else {
						if (!vtString.contains(s)) {
							vtString.add(s);
						}
					}
					
				}
				
			}
			}else{
				for (ContactParentInfo c : mdateList) {
					if (c != null) {
						if (c.pingyin != null && c.pingyin.length() >= 1) {
							String s = c.pingyin.substring(0, 1).toUpperCase(Locale.getDefault());
							if (Character.isDigit(s.charAt(0))) {
								if (!vtString.contains("#")) {
									vtString.add("#");
								}
							}else {
								if (!vtString.contains(s)) {
									vtString.add(s);
								}
							}
						}
					}
					
				}
			}
			return vtString;
		}
		
		
	}
	
	
	
	public class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
        @Override
        public void onTouchingLetterChanged(final String s) {
            // Jumps the list to the first row of the touched letter; -1 leaves the position
            // unchanged.
            int position = adapter.getAlphaPosition(s);
            if (position != -1) { 
                list.setSelection(position);
            }
        }
    }

    /**
     * Orders teachers by pinyin upper-cased in the default locale, comparing one char value at a
     * time. When one string is a prefix of the other, the shorter one comes first: "LI" against
     * "LIU" matches for two chars, and the length 2 against 3 gives -1. A null teacher or null
     * pinyin compares as equal to anything.
     */
    public class PinyinCompare implements Comparator<ContactSchoolTeacher> {

        @Override
        public int compare(ContactSchoolTeacher o1, ContactSchoolTeacher o2) {

        	if(o1!= null&&o2!=null&&o1.pingyin!=null && o2.pingyin!=null){
            char[] c1 = o1.pingyin.toUpperCase(Locale.getDefault()).toCharArray();
            char[] c2 = o2.pingyin.toUpperCase(Locale.getDefault()).toCharArray();

            int len = Math.min(c1.length, c2.length);

            for (int i = 0 ; i < len ; i ++) {
                if (c1[i] < c2[i]) {
                    return -1;
                } else if (c1[i] > c2[i]) {
                    return 1;
                }
            }

            return c1.length >= c2.length ? (c1.length > c2.length ? 1 : 0) : -1 ;
        }
        	return 0;
        }
    }
    
    /**
     * Same ordering as PinyinCompare, applied to parents' pinyin.
     */
    public class PinyinCompareParent implements Comparator<ContactParentInfo> {

        @Override
        public int compare(ContactParentInfo o1, ContactParentInfo o2) {
        	if(o1!= null&&o2!=null&&o1.pingyin!=null && o2.pingyin!=null){
            char[] c1 = o1.pingyin.toUpperCase(Locale.getDefault()).toCharArray();
            char[] c2 = o2.pingyin.toUpperCase(Locale.getDefault()).toCharArray();

            int len = Math.min(c1.length, c2.length);

            for (int i = 0 ; i < len ; i ++) {
                if (c1[i] < c2[i]) {
                    return -1;
                } else if (c1[i] > c2[i]) {
                    return 1;
                }
            }

            return c1.length >= c2.length ? (c1.length > c2.length ? 1 : 0) : -1 ;
        } 
        	return 0;
        }
    }


	@Override
	public void onBack() {
		// Back from this screen always returns to the main contact state.
		engine.setState(MS_STATE_CONTACT);
	}
}
