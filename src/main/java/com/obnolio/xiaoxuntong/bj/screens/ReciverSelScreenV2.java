/*
 * Lets the user pick message recipients, then opens a conversation topic for them. The screen has
 * three sub-states that share one main list: a group state listing classes and groups, a contact
 * state listing every contact with search, a class filter popup and a drawer of chosen contacts,
 * and a class-contact state listing one group's members with select-all. Row checkboxes report to
 * the screen's onCheckedChanged, which keeps reciverGroups or reciverContacts and selectedNum up
 * to date, and refreshFinishBtn shows the count on the finish button. Moving between group and
 * contact state while the other side has a selection goes through showTipResetDialog, which clears
 * that selection first. The finish button turns the selection into a Topic, makes it current in
 * MessageManager and switches the engine to MS_STATE_MESSAGE_CONTENT.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.annotation.SuppressLint;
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
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import com.obnolio.xiaoxuntong.bj.contact.Group;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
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
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;
import java.util.Vector;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements CompoundButton.OnCheckedChangeListener so the screen itself can be handed to its
 * adapters as the row checkbox listener; onCheckedChanged below turns those toggles into changes
 * to the selection vectors.
 */
public class ReciverSelScreenV2 extends ScreenBase implements SQL_DEF, CMD, CompoundButton.OnCheckedChangeListener {
	
	public static final String TAG = ReciverSelScreenV2.class.getCanonicalName();
	
	/**
	 * Sub-state values stored in curSubState; setSubState, the finish handler, the search watcher
	 * and refreshFinishBtn all switch on them.
	 */
	public static final int SELECT_RECIVER_GROUP_STATE = 0;
	public static final int SELECT_RECIVER_CONTACT_STATE = 1;
	public static final int SELECT_RECIVER_CLASS_CONTACT_STATE=2;
	
	/**
	 * Count shown in selTip and tested by the finish button. onCheckedChanged and removeListItem
	 * recompute it from a vector size, while the select-all, cancel and search-result listeners
	 * adjust it by increments.
	 */
	private int selectedNum;
	private String defaultMulTopicName;
	/**
	 * Groups checked in group state; at finish, several groups are merged into one contact list.
	 */
	private Vector<Group> reciverGroups;
	/**
	 * Contacts checked in contact or class-contact state; it also supplies the rows of the
	 * selected-contacts drawer and the checked state of the main contact rows.
	 */
	private Vector<Contact> reciverContacts;

	/**
	 * Single main list whose adapter and item click listener are replaced by each init*State
	 * method.
	 */
	private ListView contactGroupList;
	private ReciverGroupListAdapter reciverGroupListAdapter;
	private ReciverSelListAdapter reciverContactListAdapter;
	/**
	 * Created anew on every initClassGroupState call and null until then, so the class-contact
	 * branches of the search code need that state to have been entered first.
	 */
	private ReciverSelListAdapter reciverClassContactListAdapter;
	private Button selFinishBtn;
	private Button clearSearchBtn;
	private TextView selTip;
	/**
	 * Written by setSubState for group and contact state and by the reset dialog's confirm
	 * handler.
	 */
	private int curSubState;
	private RelativeLayout searchArea;
	private EditText reciverSearchBar;
	
	private TextView no_search_result_tv = null;
	
	/**
	 * Backs the class filter popup; checkedPos 0 is the "all contacts" row. Created lazily in
	 * initContactState.
	 */
	private SelectGroupListAdapter selectGroupListAdapter;
	private ListView groups_lv;
	/**
	 * Built on the first popup request and reused on every later one.
	 */
	private PopupWindow classSelectPopupWindow = null;
	private View classSelectPopupLayout = null;
	
	/**
	 * Kept so showTipResetDialog can skip building a second dialog while one is still showing.
	 */
	private AlertDialog tipResetDialog;
	/**
	 * Group whose members the class-contact state lists; initClassGroupState, the select-all and
	 * cancel listeners and the search filter dereference it, so it must be non-null before that
	 * state is entered.
	 */
	private Group selGroup;
	private UnselectContactListAdapter unselectContactListAdapter;
	
	
	private ListView unselect_contact_list;
	private RelativeLayout unselect_contact_rl;
	/**
	 * Strip of chips, one per checked group, each tagged with its list position as a string.
	 */
	private LinearLayout recive_sel_groups_ll;
	private HorizontalScrollView recive_sel_groups_hsv;
	/**
	 * Opens and closes the selected-contacts drawer (unselect_contact_rl).
	 */
	private CheckBox open_close_control_cb;
	
	TopBar topbar;
    private MSContact mContact;
    private MessageManager mMessageManager;
    private SQLiteDatabase db;
    private Context context;
    
    /**
     * Default replaced in onCreateView by a dimension resource; used as the square bounds of the
     * multi-class icon.
     */
    private int classes_icon_dimen = 30;
    /**
     * True while a drawer row's exit animation runs, so taps on other rows' remove icons are
     * ignored until the pending removal has shifted the positions.
     */
    private boolean mPerformingAnimation = false;
    /**
     * Reused for every search: cleared and refilled by getSearchConatct and handed straight to the
     * active adapter.
     */
    public Vector<Contact> searchList = null;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Singletons are fetched first because the adapters built below read mContact's lists and
		// the search queries db.
		mContact = MSContact.getContact();
		mMessageManager=MessageManager.getManager();
		db=MSsqlite.getDb();
		context = container.getContext();
		View v = inflater.inflate(R.layout.reciver_list, container, false);

		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.select_receivers_txt);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Clearing the search first puts the full lists back into the adapters before the
				// screen is left.
				if (clearSearchBtn != null) {
					clearSearchBtn.performClick();
				}
				engine.backToLastState();
			}
		});

		classes_icon_dimen = getResources().getDimensionPixelSize(R.dimen.classes_icon_dimen);
		
		// Both vectors must exist before setSubState runs at the end, since the init methods and
		// adapters read them.
		reciverContacts = new Vector<Contact>();
		reciverGroups = new Vector<Group>();
		defaultMulTopicName = v.getContext().getString(
				R.string.group_message);

		searchArea = (RelativeLayout) v.findViewById(R.id.contact_search_area);
		searchArea.setVisibility(View.GONE);
		reciverSearchBar = (EditText) v.findViewById(R.id.reciver_search_bar);
		searchList = new Vector<Contact>();
		clearSearchBtn = (Button) v.findViewById(R.id.search_clear_btn);
		clearSearchBtn.setVisibility(View.GONE);

		selFinishBtn = (Button) v.findViewById(R.id.recive_sel_ok);
		recive_sel_groups_ll = (LinearLayout) v.findViewById(R.id.recive_sel_groups_ll);
		recive_sel_groups_hsv = (HorizontalScrollView) v.findViewById(R.id.recive_sel_groups_hsv);
		open_close_control_cb = (CheckBox) v.findViewById(R.id.open_close_control_cb);
		unselect_contact_rl = (RelativeLayout) v.findViewById(R.id.unselect_contact_rl);
		unselect_contact_list = (ListView) v.findViewById(R.id.unselect_contact_list);
		
		// The drawer adapter reads reciverContacts, so it is created only after that vector
		// exists.
		if(unselectContactListAdapter==null){
			unselectContactListAdapter = new UnselectContactListAdapter(context);
		}
		unselect_contact_list.setAdapter(unselectContactListAdapter);
		
		selTip = (TextView) v.findViewById(R.id.recive_sel_tip);
		AppLogger.i("selectedNum="+selectedNum);
		// Tip text is the "selected" string, the count and the "person" string, concatenated.
		selTip.setText(""
				+ v.getContext().getText(R.string.selected) + selectedNum
				+ v.getContext().getText(R.string.person));
		selFinishBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With nothing selected the click does nothing.
				if(selectedNum == 0){
					return;
				}
				
				if(!engine.isTeacherVersion() && selectedNum > 1){ // for parent can't select more than one item to send message
					new AlertDialog.Builder(context).setTitle(R.string.tip)
					.setMessage(R.string.send_msg_illegal)
					.setNegativeButton(R.string.confirm, null).show();
					return;
				}
				
				// Topic building depends on the sub-state; a state whose vector is empty here sets
				// no topic but still switches screens below.
				switch(curSubState){
				case SELECT_RECIVER_GROUP_STATE:
					if(reciverGroups.size() == 1){//turn to group topic
						Group g = reciverGroups.get(0);
						// Reuses an existing topic for this group id and type; otherwise builds a
						// GroupTopic titled with the group name and stamped with the current time.
						Topic t = mMessageManager.getTopic(g.mGroupID,g.groupType);
						if(t == null){
							t = new GroupTopic(g.mGroupID,g.groupType);
							t.setTopicTilte(g.mGroupName);
							t.mLatestRecTime = new Date(System.currentTimeMillis());
							t.mCreateTime = new Date(System.currentTimeMillis());
						}
						mMessageManager.setCurTopic(t);
					}else if(reciverGroups.size() > 1){//turn to mul-select contacts
						// Union of the members of all checked groups, deduplicated with contains;
						// e.g. groups {1,2} and {2,3} give receivers [1,2,3].
						reciverContacts.clear();
						for (Group g : reciverGroups) {
							for(Contact c:g.mGroupMembers){
								if (!reciverContacts.contains(c))
									reciverContacts.add(c);
							}
						}
						long[] receivers=new long[reciverContacts.size()];
						for(int i=0;i<reciverContacts.size();i++){
							Contact c = reciverContacts.get(i);
							receivers[i]=(long)c.getContactID();
						}
						Topic t = new MulContactTopic(-1L,receivers);
						// This branch has at least two groups, so get(1) is in range; the title
						// joins the first two names with a fixed separator and gets "..." when
						// there are three or more.
						String topicTitle = reciverGroups.get(0).mGroupName
								+ "、" +reciverGroups.get(1).mGroupName;
						
						if(reciverGroups.size()>2){
							topicTitle+="...";
						}
						t.setTopicTilte(topicTitle);
						t.mLatestRecTime = new Date(System.currentTimeMillis());
						mMessageManager.setCurTopic(t);
					}
					break;
				case SELECT_RECIVER_CONTACT_STATE:
				case SELECT_RECIVER_CLASS_CONTACT_STATE:
					if(reciverContacts.size() > 1 ){//turn to mul-select contacts
						long[] receivers=new long[reciverContacts.size()];
						for(int i=0;i<reciverContacts.size();i++){
							Contact c = reciverContacts.get(i);
							receivers[i]=(long)c.getContactID();				
						}
						Topic t = new MulContactTopic(-1L,receivers);
						// Title is the alias of the first receiver, looked up again by id,
						// followed by a fixed suffix.
						Contact c= (Contact)MSContact.getContact().getAContact(receivers[0]);
						String title=c.getAlias()+"等...";
						t.setTopicTilte(title);
						t.mLatestRecTime = new Date(System.currentTimeMillis());
						mMessageManager.setCurTopic(t);
						
					}else if(reciverContacts.size() == 1){//turn to contact topic
						Contact c = reciverContacts.get(0);
						// Looks up an existing single-contact topic by contact id and type 100,
						// creating one titled with the alias when none exists.
						Topic t=mMessageManager.getTopic(c.getContactID(), (short)100);
						if(t ==null ){
							t=new Topic(c.getContactID(), (short)100);
							t.setTopicTilte(c.getAlias());
							t.mLatestRecTime=new Date(System.currentTimeMillis());
						}
						mMessageManager.setCurTopic(t);
					}
					break;
				}
				// Runs after whichever branch set the current topic.
				engine.setState(MS_STATE_MESSAGE_CONTENT);
			}
		});

		contactGroupList = (ListView) v.findViewById(R.id.reciver_group_list);
		// Starts over the full contact list and gets the screen as check listener.
		reciverContactListAdapter = new ReciverSelListAdapter(container.getContext(), this,mContact.getContactList());
		reciverGroupListAdapter = new ReciverGroupListAdapter(container.getContext(), this);

		no_search_result_tv = (TextView) v.findViewById(R.id.no_search_result_tv);
		// Non-empty text runs a database search and shows searchList in the active adapter; empty
		// text restores the full contact list or the selected group's members and resets the popup
		// filter to "all".
		reciverSearchBar.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length() !=0){
					clearSearchBtn.setVisibility(View.VISIBLE);
					getSearchConatct(s.toString());
					
					// The "no result" label is shown exactly when the search found nothing.
					if(searchList!=null && searchList.size()>0){
						no_search_result_tv.setVisibility(View.GONE);
					}else{
						no_search_result_tv.setVisibility(View.VISIBLE);
					}
					
					if(curSubState == SELECT_RECIVER_CONTACT_STATE){
						reciverContactListAdapter.setContacts(searchList);
						reciverContactListAdapter.setShowMode(0);
						reciverContactListAdapter.isSearchResult(true);
						reciverContactListAdapter.notifyDataSetChanged();
					}else if(curSubState == SELECT_RECIVER_CLASS_CONTACT_STATE){
						reciverClassContactListAdapter.setContacts(searchList);
						reciverClassContactListAdapter.setShowMode(1);
						reciverContactListAdapter.isSearchResult(true);
						reciverClassContactListAdapter.notifyDataSetChanged();
					}
				}else{
					if(selectGroupListAdapter!=null){
						// The list goes back to every contact, so the popup's check mark goes back
						// to the "all" row.
						selectGroupListAdapter.setCheckedPos(0);
					}
					clearSearchBtn.setVisibility(View.GONE);
					if(curSubState == SELECT_RECIVER_CONTACT_STATE){
						reciverContactListAdapter.setContacts(mContact.getContactList());
						reciverContactListAdapter.setShowMode(0);
						reciverContactListAdapter.isSearchResult(false);
						reciverContactListAdapter.notifyDataSetChanged();
					}else if(curSubState == SELECT_RECIVER_CLASS_CONTACT_STATE){
						reciverClassContactListAdapter.setContacts(selGroup.mGroupMembers);
						reciverClassContactListAdapter.setShowMode(0);
						reciverContactListAdapter.isSearchResult(false);
						reciverClassContactListAdapter.notifyDataSetChanged();
					}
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
		
		// setText("") already triggers the watcher's empty-text path; the adapter reset below
		// repeats that restore explicitly.
		clearSearchBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearSearchBtn.setVisibility(View.GONE);
				reciverSearchBar.setText("");
				if(curSubState == SELECT_RECIVER_CONTACT_STATE){
					reciverContactListAdapter.setContacts(mContact.getContactList());
					reciverContactListAdapter.setShowMode(0);
					reciverContactListAdapter.isSearchResult(false);
					reciverContactListAdapter.notifyDataSetChanged();
				}else if(curSubState == SELECT_RECIVER_CLASS_CONTACT_STATE){
					reciverClassContactListAdapter.setContacts(selGroup.mGroupMembers);
					reciverClassContactListAdapter.setShowMode(0);
					reciverContactListAdapter.isSearchResult(false);
					reciverClassContactListAdapter.notifyDataSetChanged();
				}
			}
		});


		// At this point curSubState is still its default, group state, so the watcher only hides
		// the clear button and the "no result" label.
		reciverSearchBar.setText("");
		
		// Teacher builds start on the class and group list, others on the contact list.
		if(engine.isTeacherVersion()){
			setSubState(SELECT_RECIVER_GROUP_STATE);
		}else{
			setSubState(SELECT_RECIVER_CONTACT_STATE);
		}
		
		return v;
	}

	/**
	 * For group or contact state, a non-empty selection on the other side is first confirmed
	 * through showTipResetDialog, which then does the clearing and init itself; otherwise the
	 * other selection is cleared, the target state initialised and curSubState set. Class-contact
	 * state only runs its init.
	 */
	public void setSubState(int state) {
		switch (state) {
		case SELECT_RECIVER_GROUP_STATE:
			if(reciverContacts!=null&&reciverContacts.size()>0){
				showTipResetDialog(state);
			}else{
				clearSelectedContacts();
				initGroupState();
				curSubState=state;
			}
			break;
		case SELECT_RECIVER_CONTACT_STATE:
			if (reciverGroups != null&& reciverGroups.size() > 0) {
				showTipResetDialog(state);
			} else {
				clearSelectedGroups();
				initContactState();
				curSubState = state;
			}
			
			break;
		case SELECT_RECIVER_CLASS_CONTACT_STATE:
			initClassGroupState();
			break;
		}
	}
	/**
	 * Removes every member of selGroup from reciverContacts, lowering selectedNum once per
	 * removal, then turns the right button back into select-all.
	 */
	class cancelBtnListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if (reciverContacts == null)
				reciverContacts=new Vector<Contact>();
			for(Contact c:selGroup.mGroupMembers){
				if(reciverContacts.contains(c)){
					reciverContacts.remove(c);
					selectedNum--;
				}
			}
			reciverClassContactListAdapter.notifyDataSetChanged();
			topbar.getRightBtn().setText(R.string.select_all);
			topbar.getRightBtn().setOnClickListener(new selAllBtnListener());
		}
		
	}
	
	/**
	 * Adds each member of selGroup not yet chosen and raises selectedNum for each; e.g. five
	 * members with two already chosen adds three. The right button then becomes cancel-all.
	 */
	class selAllBtnListener implements OnClickListener{

		@Override
		public void onClick(View v) {
			if (reciverContacts == null)
				reciverContacts=new Vector<Contact>();
			for(Contact c:selGroup.mGroupMembers){
				if(!reciverContacts.contains(c)){
					reciverContacts.add(c);
					selectedNum++;
				}
			}
			reciverClassContactListAdapter.notifyDataSetChanged();
			topbar.getRightBtn().setText(R.string.cancel_select_all);
			topbar.getRightBtn().setOnClickListener(new cancelBtnListener());
		}
		
	}
	
	/**
	 * Resets the count, points the top bar at selGroup and sends back presses to group state. It
	 * installs select-all on the right button and a fresh adapter over the group's members. The
	 * item click listener is empty, so selection happens only through the row checkboxes.
	 * reciverContacts is emptied at the end.
	 */
	public void initClassGroupState(){
		
		if(null != selGroup){
			selectedNum=0;
		}
		AppLogger.i("selectedNum:"+selectedNum);
		selTip.setText(""
				+ context.getText(R.string.selected) + selectedNum
				+ context.getText(R.string.person));
		
		topbar.getTilte().setText(selGroup.mGroupName);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (clearSearchBtn != null) {
					clearSearchBtn.performClick();
				}
				setSubState(SELECT_RECIVER_GROUP_STATE);
			}
		});
		
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setText(R.string.select_all);
		topbar.getRightBtn().setOnClickListener(new selAllBtnListener());
			
		reciverClassContactListAdapter = new ReciverSelListAdapter(
				context, this, selGroup.mGroupMembers);
		contactGroupList.setAdapter(reciverClassContactListAdapter);

		contactGroupList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

		searchArea.setVisibility(View.VISIBLE);

		// Emptied after the adapter is set; the rows drawn later read the empty vector and show
		// unchecked.
		if (reciverContacts != null) {
			reciverContacts.removeAllElements();
		}
	}
	
	/**
	 * Hides the right button and search area, shows the group chip strip, hides the drawer toggle
	 * and puts the class/group adapter on the main list. reciverGroups is emptied at the end.
	 */
	public void initGroupState() {

		topbar.getRightBtn().setVisibility(View.GONE);
		
		topbar.getTilte().setText(R.string.select_receivers_txt);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (clearSearchBtn != null) {
					clearSearchBtn.performClick();
				}
				engine.backToLastState();
			}
		});
		
		recive_sel_groups_hsv.setVisibility(View.VISIBLE);
		open_close_control_cb.setVisibility(View.GONE);
		
		selectedNum =0;
		AppLogger.i("selectedNum"+selectedNum);
		selTip.setText(""
				+ context.getText(R.string.selected) + selectedNum
				+ context.getText(R.string.person));

		searchArea.setVisibility(View.GONE);

		contactGroupList.setAdapter(reciverGroupListAdapter);

		contactGroupList.setOnItemClickListener(new OnItemClickListener() {

			@SuppressLint("InflateParams")
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
					int position, long id) {
				// getViewTypeCount is 3, so offset is 2, the number of header rows. Row 0 switches
				// to contact state and row 1 is ignored. Class rows come next, then group rows;
				// with 3 classes, positions 2 to 4 are classes 0 to 2 and position 5 is group 0 (5
				// - 3 - 2).
				int offset = reciverGroupListAdapter.getViewTypeCount()-1;
				Group group = null;
				
				if(position == 0){
					setSubState(SELECT_RECIVER_CONTACT_STATE);
					return;
				}else if(position == 1){
					// Do nothing.
					return;
				}else if(position < offset + mContact.getClassList().size()){ // Check Class Item.
					int index = position - offset;
					group=mContact.getClassList().get(index);
				}else{ // Check Group Item.
					int index = position - mContact.getClassList().size() - offset;
					group=mContact.getGroupsList().get(index);
				}
				
				// Toggling the checkbox fires onCheckedChanged, which updates reciverGroups; this
				// code only adds or removes the matching chip, found again by its position tag.
				CheckBox cb = (CheckBox)view.findViewById(R.id.is_select);
				if(cb.isChecked()){
					cb.setChecked(false);
					
					View childView = recive_sel_groups_ll.findViewWithTag(""+position);
					recive_sel_groups_ll.removeView(childView);
					
					refreshFinishBtn();
				}else{
					cb.setChecked(true);
					
					LayoutInflater inflater = LayoutInflater.from(context);
					final View childView = inflater.inflate(R.layout.reciver_checked_group_item, null);
					childView.setTag(""+position);
					
					TextView tv = (TextView) childView.findViewById(R.id.checked_group_item_tv);
					tv.setText(group!=null?group.mGroupName:"");
					
					recive_sel_groups_ll.addView(childView);
					final Group group1 = group;
					childView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// The chip removes its group and re-renders the list; when that row is
							// rebound its checkbox is unchecked, and its listener then updates the
							// count and button.
							reciverGroups.remove(group1);
							
							reciverGroupListAdapter.notifyDataSetChanged();
							
							recive_sel_groups_ll.removeView(childView);
						}
					});
					refreshFinishBtn();
				}
			}
		});
		// Emptied after the listeners are installed, so group state always starts with no groups
		// chosen.
		if (reciverGroups != null) {
			reciverGroups.removeAllElements();
		}

	}

	/**
	 * Points the back button at group state for teachers or out of the screen otherwise. Shows the
	 * class filter button, the drawer toggle and the search area, and puts the full contact
	 * adapter on the main list. The count and reciverContacts are reset.
	 */
	public void initContactState() {
		topbar.getTilte().setText(R.string.select_receivers_txt);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// While the drawer is open, the back button does nothing.
				if(open_close_control_cb != null && open_close_control_cb.isChecked()){
					return;
				}
				if (clearSearchBtn != null) {
					clearSearchBtn.performClick();
				}
				if(engine.isTeacherVersion()){
					setSubState(SELECT_RECIVER_GROUP_STATE);
				}else{
					engine.backToLastState();
				}
			}
		});
		
		
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_select_group);
		topbar.getRightBtn().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showClassSelectPopWindow(view);
			}
		});
		
		recive_sel_groups_hsv.setVisibility(View.GONE);
		open_close_control_cb.setVisibility(View.VISIBLE);
		
		// Swallows ACTION_DOWN when nothing is selected and the drawer is closed, so an empty
		// drawer can't be opened; a toast explains instead. Closing is always allowed.
		open_close_control_cb.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				CheckBox cb = (CheckBox) view;
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					if(reciverContacts.size() <1 && !cb.isChecked()){
						Toast.makeText(context, getString(R.string.tip_no_selected_contacts), Toast.LENGTH_SHORT).show();
						return true; // Eat event
					}
				}
				return false;
			}
		});
		// Opening refreshes the drawer adapter from reciverContacts and slides it in; closing
		// hides it and plays the exit animation.
		open_close_control_cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				if(isChecked){
					unselectContactListAdapter.notifyDataSetChanged();
					
					open_close_control_cb.setText(R.string.hidden_selected_contact);
					unselect_contact_rl.setVisibility(View.VISIBLE);
					Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.popup_anim_in);
					unselect_contact_rl.startAnimation(anim1);
				}else{
		            open_close_control_cb.setText(R.string.show_selected_contact);
		            unselect_contact_rl.setVisibility(View.GONE);
		            Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.popup_anim_out);
		            unselect_contact_rl.startAnimation(anim1);
				}
			}
		});
		
		// Popup adapter is created once and its check mark put back on the "all" row each time
		// contact state starts.
		if(selectGroupListAdapter == null){
			selectGroupListAdapter = new SelectGroupListAdapter(engine.getCurActivity());
		}
		selectGroupListAdapter.setCheckedPos(0);
		selectGroupListAdapter.notifyDataSetChanged();
		
		selectedNum =0;
		AppLogger.i("selectedNum:"+selectedNum);
		selTip.setText(""
				+ context.getText(R.string.selected) + selectedNum
				+ context.getText(R.string.person));

		contactGroupList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Toggling the row checkbox lets its own change listener record the selection;
				// refreshFinishBtn then relabels the button.
				CheckBox cb = (CheckBox) view.findViewById(R.id.is_select);
				if(cb.isChecked()){
					cb.setChecked(false);
				}else{
					cb.setChecked(true);
				}
				
				refreshFinishBtn();
			}
		});

		contactGroupList.setAdapter(reciverContactListAdapter);

		searchArea.setVisibility(View.VISIBLE);

		if (reciverContacts != null) {
			reciverContacts.removeAllElements();
		}
	}

	@Override
	public void refresh(boolean is) {

	}

	/**
	 * The checkbox tag decides which vector changes: a checked Group or Contact is added if
	 * absent, an unchecked one is removed. selectedNum becomes that vector's size, e.g. checking a
	 * third contact gives 3. A tag of any other type changes neither vector.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (reciverGroups == null) {
			reciverGroups = new Vector<Group>();
		}
		if (reciverContacts == null) {
			reciverContacts = new Vector<Contact>();
		}

		Group group = null;
		Contact contact = null;
		Object tag = buttonView.getTag();
		if (isChecked) {
			if (tag instanceof Group) {
				group = (Group) tag;
				if (!reciverGroups.contains((Group) tag)) {
					reciverGroups.add((Group) tag);
				}
				selectedNum = reciverGroups.size();
			} else if (tag instanceof Contact) {
				contact = (Contact) tag;
				if (!reciverContacts.contains((Contact) tag)) {
					reciverContacts.add((Contact) tag);
				}
				selectedNum = reciverContacts.size();
			}
		} else {
			if (tag instanceof Group) {
				group = (Group) tag;
				reciverGroups.remove((Group) tag);
				selectedNum = reciverGroups.size();
			} else if (tag instanceof Contact) {
				contact = (Contact) tag;
				if (reciverContacts.contains((Contact) tag)) {
					reciverContacts.remove((Contact) tag);
				}
				selectedNum = reciverContacts.size();
			}
		}

		AppLogger.i("selectedNum:"+selectedNum);
		
		refreshFinishBtn();

	}
	
	
	/**
	 * Closes the drawer with its exit animation; removeListItem posts it 200 ms after the last
	 * chosen contact is removed.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			open_close_control_cb.setChecked(false);
			open_close_control_cb.setText(R.string.show_selected_contact);
            unselect_contact_rl.setVisibility(View.GONE);
            Animation anim1 = AnimationUtils.loadAnimation(context, R.anim.popup_anim_out);
            unselect_contact_rl.startAnimation(anim1);
            
			
		}
	};

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	/**
	 * Contact rows whose checkbox follows reciverContacts when listMode is 0, plus a class label
	 * for Parent contacts.
	 */
	public class ReciverSelListAdapter extends ReciverContactListAdapter {

		public ReciverSelListAdapter(Context context,
				OnCheckedChangeListener checkListener,
				Vector<Contact> contacts) {
			super(context, checkListener, contacts);
			
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			ReciverItemHolder holder = (ReciverItemHolder) view.getTag();
			// contacts is whatever list the constructor or setContacts last gave the base adapter.
			Contact contact = super.contacts.get(position);
			if (reciverContacts.contains(contact)) {
				if (listMode == 0) {
					holder.isSelect.setChecked(true);
				}
			} else {
				if (listMode == 0) {
					holder.isSelect.setChecked(false);
				}
			}
			
			if(contact instanceof Teacher){
				holder.selectState.setVisibility(View.GONE);
			}else if(contact instanceof Parent){
				Parent p = (Parent) contact;
				holder.selectState.setVisibility(View.VISIBLE);
				// A parent with more than one childClassInfo entry gets the multi-class icon at
				// the right of the label.
				if(p.childClassInfo.size() > 1){
					Drawable drawable1 = getResources().getDrawable(R.drawable.multi_classes_info_icon);
					drawable1.setBounds(0, 0, classes_icon_dimen, classes_icon_dimen);
					holder.selectState.setCompoundDrawables(null, null, drawable1, null);
				}
				// The label is the part after the first "-" of the first entry, e.g. "x-y" shows
				// "y"; an entry without "-" hides the label.
				if(p.childClassInfo.get(0)!=null&&p.childClassInfo.get(0).indexOf("-")>=0){
					String className=p.childClassInfo.get(0).split("-")[1];
					holder.selectState.setText(className);
				}else{
					holder.selectState.setVisibility(View.GONE);
				}
				
			}else{
				holder.selectState.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Clears searchList and returns on null or empty input. Single quotes are stripped before the
	 * text is spliced into LIKE clauses on name, alias and pinyin name, the last using
	 * PinYinSearchTool's pattern with "%" as separator. Rows with contact_type 4 are excluded and
	 * only the current user's contacts are kept. Each id found is mapped through
	 * mContact.getAContact, and in class-contact state only members of selGroup are kept.
	 */
	public void getSearchConatct(String condition) {
		searchList.clear();
		if (condition == null || condition.equals(""))
			return;
		condition=condition.replace("'", "");
		long userId=UserManager.getInstance().getUserInfo().getUserId();
		String[] columns = { "contact_id", 
								"contact_name", 
								"contact_aliass",
								"contact_pinyin_name",
								"contact_type"
								};
		String selection = "contact_type<>4"
							+" and ( contact_name like '%"+condition+"%'"
							+" or contact_aliass like '%"+condition+"%'"
							+" or contact_pinyin_name like '%"+PinYinSearchTool.getPYSearchRegExp(condition, "%")+"%' )"
							+" "+" and userId="+userId;

		Cursor cur = db.query("contact_table", columns, selection, null, null, null,
				null, null);
		// On an empty cursor moveToFirst leaves isAfterLast true, so the loop never runs.
		cur.moveToFirst();
		while (!cur.isAfterLast()) {
			long id = cur.getLong(cur.getColumnIndex("contact_id"));
			Contact c = mContact.getAContact(id);
			if(curSubState == SELECT_RECIVER_CONTACT_STATE||(curSubState==SELECT_RECIVER_CLASS_CONTACT_STATE&&selGroup.mGroupMembers.contains(c)))
			searchList.add(c);
			cur.moveToNext();
		}
		cur.close();
	}

	/**
	 * Toggles the tagged group and keeps reciverContacts as the union of the chosen groups'
	 * members, so selectedNum counts contacts, not groups. A removal rebuilds the union so shared
	 * members stay: with {1,2} and {2,3} chosen the count is 3, and dropping the first leaves
	 * {2,3} and a count of 2.
	 */
	public class OnClickResultListenr implements OnClickListener {

		@Override
		public void onClick(View v) {
			if (reciverGroups == null) {
				reciverGroups = new Vector<Group>();
			}
			if (reciverContacts == null) {
				reciverContacts = new Vector<Contact>();
			}

			Group g = null;
			Object tag = v.getTag();
			if (tag instanceof Group) {
				g = (Group) tag;
				if (reciverGroups.contains(g)) {
					reciverGroups.remove((Group) tag);

					// rebuild reciver contacts from the remaining groups
					reciverContacts.removeAllElements();
					if (reciverGroups.size() > 0) {
						for (int i = 0; i < reciverGroups.size(); i++) {
							g = reciverGroups.get(i);
							for (Contact c : g.mGroupMembers) {
								if (!reciverContacts.contains(c)) {
									reciverContacts.add(c);
								}
							}
						}
					}

				} else {
					reciverGroups.add((Group) tag);
					for (Contact c : g.mGroupMembers) {
						if (!reciverContacts.contains(c)) {
							reciverContacts.add(c);
						}
					}
				}
			}

			selectedNum = reciverContacts.size();

			AppLogger.i("selectedNum:"+selectedNum);
			selTip.setText(""
					+ context.getText(R.string.selected)
					+ selectedNum
					+ context.getText(R.string.person));
		}

	}

	/**
	 * Adds its contact and raises the count without a duplicate check, then clears the search text
	 * and puts the unfiltered list back into the active adapter.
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
				reciverContactListAdapter.setContacts(mContact
						.getContactList());
				reciverContactListAdapter
						.setShowMode(0);
				reciverContactListAdapter.isSearchResult(false);
				reciverContactListAdapter.notifyDataSetChanged();
			} else if(curSubState == SELECT_RECIVER_CLASS_CONTACT_STATE) {
				reciverClassContactListAdapter.setContacts(selGroup.mGroupMembers);
				reciverClassContactListAdapter
						.setShowMode(0);
				reciverContactListAdapter.isSearchResult(false);
				reciverClassContactListAdapter.notifyDataSetChanged();
			}

		}

	}

	/**
	 * Main list for group state: row 0 is "select by name", row 1 is "select by group", then one
	 * row per class, then one per group, so the count is classes + groups + 2. Three view types
	 * keep recycled rows matched to their layout.
	 */
	public class ReciverGroupListAdapter extends BaseAdapter {

		public static final int LIST_ITEM_FIRST = 0;
		public static final int LIST_ITEM_SECOND = 1;
		public static final int LIST_ITEM_OTHER = 2;
		public static final int LIST_ITEM_COUNT = 3;

		private LayoutInflater mInflater;

		CompoundButton.OnCheckedChangeListener listener;

		public ReciverGroupListAdapter(Context context,
				CompoundButton.OnCheckedChangeListener checkListener) {
			mInflater = LayoutInflater.from(context);
			listener = checkListener;
		}

		@Override
		public int getCount() {
			return mContact.getClassList().size()
					+ mContact.getGroupsList().size() + 2;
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
		public int getViewTypeCount() {
			return LIST_ITEM_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return LIST_ITEM_FIRST;
			} else if (position == 1) {
				return LIST_ITEM_SECOND;
			}
			return LIST_ITEM_OTHER;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			ReciverItemHolder holder = null;
			// Only the LIST_ITEM_OTHER layout fills img and isSelect; header holders leave them
			// null.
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
					holder.alpha.setVisibility(View.GONE);
					holder.selectState=(TextView) convertView.findViewById(R.id.select_state);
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
			} else if(position < mContact.getClassList().size() + 2){ // Check Class Item.
				holder.img.setImageResource(R.drawable.group_avatar_default_mid);
				int index = position - 2;
				Group g = mContact.getClassList().get(index);
				holder.reciverName.setText(new StringBuilder().append(g.mGroupName)
					.append("(").append(g.mGroupMembers.size()).append(convertView.getContext().getString(R.string.person)).append(")").toString());
				// Listener and tag are set before the checkbox is synced, so any change fired by
				// setChecked reports this row's group to onCheckedChanged instead of the group a
				// recycled row last showed.
				holder.isSelect.setOnCheckedChangeListener(listener);
				holder.isSelect.setTag(g);
				if(reciverGroups.contains(g)){
					holder.isSelect.setChecked(true);
				}else{
					holder.isSelect.setChecked(false);
				}
			}else{ // Check Group Item.
				// Group rows come after the two headers and all class rows.
				int index = position - mContact.getClassList().size() - 2;
				holder.img.setImageResource(R.drawable.group_avatar_default_mid);
				Group g = mContact.getGroupsList().get(index);
				holder.reciverName.setText(new StringBuilder().append(g.mGroupName)
						.append("(").append(g.mGroupMembers.size()).append(convertView.getContext().getString(R.string.person)).append(")").toString());
				holder.isSelect.setOnCheckedChangeListener(listener);
				holder.isSelect.setTag(g);
				if(reciverGroups.contains(g)){
					if(!holder.isSelect.isChecked()){
						holder.isSelect.setChecked(true);
					}
				}else{
					if(holder.isSelect.isChecked()){
						holder.isSelect.setChecked(false);
					}
				}
			}

			if((type != LIST_ITEM_FIRST || type != LIST_ITEM_SECOND) && !engine.isTeacherVersion()){
				holder.isSelect.setVisibility(View.GONE);
			}
			return convertView;
		}

	}

	/**
	 * Popup filter list: row 0 is "all contacts", then one row per class. Only the row at
	 * checkedPos shows its checkbox ticked.
	 */
	public class SelectGroupListAdapter extends BaseAdapter {

		public static final int LIST_ITEM_FIRST = 0;
		public static final int LIST_ITEM_OTHER = 1;
		public static final int LIST_ITEM_COUNT = 2;

		private LayoutInflater mInflater;
		public int checkedPos=0;

		public SelectGroupListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mContact.getClassList().size() + 1;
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
		public int getViewTypeCount() {
			return LIST_ITEM_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			if (position == 0) {
				return LIST_ITEM_FIRST;
			}
			return LIST_ITEM_OTHER;
		}
		
		public void setCheckedPos(int pos){
			checkedPos=pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int type = getItemViewType(position);
			SelectGroupHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.reciver_select_group_list_item,null);
				holder = new SelectGroupHolder();
				holder.groupName = (TextView) convertView.findViewById(R.id.group_name);
				holder.isSelect= (CheckBox)convertView.findViewById(R.id.is_select);
				convertView.setTag(holder);
			}else{
				holder = (SelectGroupHolder) convertView.getTag();
			}

			if (type == LIST_ITEM_FIRST) {
				holder.groupName.setText(R.string.all_contact_name_text);
			} else if(position < 1 + mContact.getClassList().size()) { // Check Class Item. 
				int index = position - 1;
				Group g = mContact.getClassList().get(index);
				holder.groupName.setText(g.mGroupName);
			}
			if(position == checkedPos){
				holder.isSelect.setChecked(true);
			}else{
				holder.isSelect.setChecked(false);
			}
			return convertView;
		}
	}
	
	
	

	/**
	 * Drawer list with one row per entry of reciverContacts. Every call inflates a new row because
	 * the row view and position are captured by its remove icon's listener, which animates the row
	 * out through removeListItem.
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
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}


		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final View view = mInflater.inflate(R.layout.reciver_unselect_contact_item, null);
			UnselectContactHolder holder = new UnselectContactHolder();
			holder.reciverName = (TextView) view.findViewById(R.id.reciver_name);
			holder.avatar = (ImageView) view.findViewById(R.id.reciver_avatar);
			holder.unselectIcon = (ImageView) view.findViewById(R.id.unselect_iv);
			holder.classInfo = (TextView) view.findViewById(R.id.class_info_tv);
			view.setTag(holder);

			Contact contact = reciverContacts.get(position);

			holder.reciverName.setText(contact.getAlias());
			
			if(contact instanceof Teacher){
				holder.classInfo.setVisibility(View.GONE);
			}else if(contact instanceof Parent){
				Parent p = (Parent) contact;
				holder.classInfo.setVisibility(View.VISIBLE);
				if(p.childClassInfo.size() > 1){
					Drawable drawable1 = getResources().getDrawable(R.drawable.multi_classes_info_icon);
					drawable1.setBounds(0, 0, classes_icon_dimen, classes_icon_dimen);
					holder.classInfo.setCompoundDrawables(null, null, drawable1, null);
				}
				if(p.childClassInfo.get(0)!=null&&p.childClassInfo.get(0).indexOf("-")>=0){
					String className=p.childClassInfo.get(0).split("-")[1];
					holder.classInfo.setText(className);
				}else{
					holder.classInfo.setVisibility(View.GONE);
				}
				
			}else{
				holder.classInfo.setVisibility(View.GONE);
			}
			
			// Animate the whole row out before removing the contact
			holder.unselectIcon.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ignored while another row's removal animation is still running.
					if(!mPerformingAnimation){
						removeListItem(view, position);
					}
				}
			});
			return view;
		}
	}



	
	/**
	 * The first call builds the popup layout, wires and sizes the list and creates the
	 * PopupWindow; later calls just show that window again if it isn't showing. It is placed
	 * top-right at y = button top + button height + half the gap between top bar and button
	 * height; e.g. top 20, height 40, bar 60 gives 70.
	 */
	public void showClassSelectPopWindow(View clickedView){
		AppLogger.i("dcc","showClassSelectPopWindow");
		int[] xy = new int[2];
		clickedView.getLocationOnScreen(xy);
		if(null != classSelectPopupWindow){
			if(!classSelectPopupWindow.isShowing()){
				classSelectPopupWindow.showAtLocation(clickedView, Gravity.TOP|Gravity.RIGHT, 0, xy[1] + clickedView.getHeight() + (topbar.getHeight() - clickedView.getHeight())/2);
			}
		}else{
			classSelectPopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.group_select_pop_window_layout, null);
			
			// A sample row is measured to get the row height used to cap the list below.
			View view = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.reciver_select_group_list_item, null);
			view.measure(0, 0);
			if(null == groups_lv){
				groups_lv = (ListView)classSelectPopupLayout.findViewById(R.id.groups_lv);
				groups_lv.setAdapter(selectGroupListAdapter);
				groups_lv.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {
						selectGroupListAdapter.setCheckedPos(position);
						selectGroupListAdapter.notifyDataSetChanged();
						classSelectPopupWindow.dismiss();
						// Row 0 restores every contact; a class row narrows the main list to that
						// class's members.
						if(selectGroupListAdapter.getItemViewType(position) == 0){
							reciverContactListAdapter.setContacts(mContact.getContactList());							
						}else if(position<1+mContact.getClassList().size()){
							int index=position-1;
							Group g = mContact.getClassList().get(index);
							reciverContactListAdapter.setContacts(g.mGroupMembers);
						}else{
							int index=position-mContact.getClassList().size()-1;
							Group g = mContact.getGroupsList().get(index);
							reciverContactListAdapter.setContacts(g.mGroupMembers);
						}
						reciverContactListAdapter.setShowMode(0);
						reciverContactListAdapter.isSearchResult(false);
						reciverContactListAdapter.notifyDataSetChanged();
						
					}
				});
				
				// Beyond six rows the list height is fixed at six rows, each row height plus
				// divider; e.g. 48 px rows with a 1 px divider give 294 px. Width comes from a
				// dimension resource either way.
				if(selectGroupListAdapter.getCount() > 6){
					groups_lv.setLayoutParams(new LinearLayout.LayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT)));
					groups_lv.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.group_select_pop_window_width);
					groups_lv.getLayoutParams().height = (view.getMeasuredHeight() + groups_lv.getDividerHeight()) * 6;
				}else{
					groups_lv.setLayoutParams(new LinearLayout.LayoutParams(new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT)));
					groups_lv.getLayoutParams().width = getResources().getDimensionPixelSize(R.dimen.group_select_pop_window_width);
				}
			}
			
			classSelectPopupWindow = new PopupWindow(engine.getCurActivity());
			// Focusable so the popup takes touches and key presses while it is shown.
			classSelectPopupWindow.setFocusable(true);  
			classSelectPopupWindow.setBackgroundDrawable(new BitmapDrawable());
			classSelectPopupWindow.setContentView(classSelectPopupLayout);
			classSelectPopupWindow.setWidth(LayoutParams.WRAP_CONTENT);
			classSelectPopupWindow.setHeight(LayoutParams.WRAP_CONTENT);
			classSelectPopupWindow.setAnimationStyle(R.style.popWindowRightInOutStyle);
			classSelectPopupWindow.showAtLocation(clickedView, Gravity.TOP|Gravity.RIGHT, 0, xy[1] + clickedView.getHeight() + (topbar.getHeight() - clickedView.getHeight())/2);
		}
		
	}
	
	/**
	 * Also drops the group chips and puts the plain confirm label back on the finish button.
	 */
	private void clearSelectedGroups(){
		reciverGroups.clear();
		selFinishBtn.setText(R.string.confirm);
		recive_sel_groups_ll.removeAllViews();
	}
	
	private void clearSelectedContacts(){
		selFinishBtn.setText(R.string.confirm);
		reciverContacts.clear();
	}
	
	/**
	 * Plays the row's exit animation, flagging mPerformingAnimation while it runs. When it ends,
	 * the contact at the position captured when the row was bound is removed and counted again.
	 * Both adapters are refreshed so the main list unchecks it too. When none are left, the drawer
	 * is closed 200 ms later through the handler.
	 */
	private void removeListItem(final View rowView, final int position){
		Animation animation = AnimationUtils.loadAnimation(rowView.getContext(), R.anim.exit_righttolieft);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				mPerformingAnimation = true;
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				Contact contact = reciverContacts.get(position);
				reciverContacts.remove(contact);
				selectedNum = reciverContacts.size();
				refreshFinishBtn();

				unselectContactListAdapter.notifyDataSetChanged();
				reciverContactListAdapter.notifyDataSetChanged();
				mPerformingAnimation = false;
				
				if(reciverContacts.size()<=0){
					handler.sendEmptyMessageDelayed(0, 200);
				}
			}
		});
		rowView.startAnimation(animation);
	}

	/**
	 * Label is the confirm string with nothing chosen, otherwise a formatted count string;
	 * class-contact state is not handled, so the label stays as it was there.
	 */
	private void refreshFinishBtn(){
		String tip;
		switch(curSubState){
		case SELECT_RECIVER_GROUP_STATE:
			if(reciverGroups.size() == 0){
				tip=getString(R.string.confirm);
			}else{
			    tip=getString(R.string.checked_group_item_count, reciverGroups.size());
			}
			selFinishBtn.setText(tip);
			break;
		case SELECT_RECIVER_CONTACT_STATE:
			if(reciverContacts.size() == 0){
				tip=getString(R.string.confirm);
			}else{
			    tip=getString(R.string.checked_contact_item_count, reciverContacts.size());
			}
			selFinishBtn.setText(tip);
			break;
		}
	}
	
	/**
	 * Builds a new dialog only when none is showing. Its message depends on which selection would
	 * be dropped. Confirm clears that selection, runs the target state's init and sets
	 * curSubState, while cancel leaves everything unchanged. setCancelable(false) stops back or
	 * outside taps from closing it.
	 */
	public void showTipResetDialog(final int goToState){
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

			tipResetDialog = new AlertDialog.Builder(getActivity()).setMessage(tip)
					.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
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
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							tipResetDialog.dismiss();
						}
					})
					.setCancelable(false).show();
		}
	}

	/**
	 * The back key does whatever the current sub-state installed on the top bar's left button.
	 */
	@Override
	public void onBack() {
		topbar.getLeftBtn().performClick();
	}
}
