/*
 * Shows the detail page for the contact that the shared MSContact store holds as current, and
 * reacts to server replies about that contact. onCreateView reads the current contact once and
 * fills in the name, alias, signature, avatar and phone. It wires taps to the portrait browser,
 * the dialer, SMS and a bottom pop-up with remark and delete actions. Requests go out through
 * engine.sendPack, and their replies come back through handleMessage, which picks a handler by the
 * packet's protocol class. A confirmed delete removes the contact from the in-memory groups and
 * list, from four local tables and from its message topic, then moves to the topic screen.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ContactAddRequestProtocol;
import com.obnolio.microschool.protocol.ContactCustomDeleteProtocol;
import com.obnolio.microschool.protocol.HomePageTopicCountProtocol;
import com.obnolio.microschool.protocol.SafflowerCountProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.OfficialAccount;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.contact.Teacher;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.forum.PersonalParamManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.PortraitBrowserManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageUtils;
import com.obnolio.xiaoxuntong.bj.widget.NewDataToast;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implementing SQL_DEF and CMD brings their constants into scope without qualification, such as
 * the MS_STATE_ screen states and the USER_REQ_ command codes used below.
 */
public class SameSchoolContactDetailScreen extends ScreenBase implements SQL_DEF, CMD {

	public static final String TAG = ContactDetailScreen.class
			.getCanonicalName();

	private RelativeLayout addNewContact;
	private RelativeLayout personalPage;
	private RelativeLayout callBtn;
	private RelativeLayout sms_btn;	
	private RelativeLayout sendMsgBtn;

	TextView contactTeacherHonor;

	private LinearLayout teacherHonorArea;
	private LinearLayout contactChildFlower;
	TextView contactAddr;

	TextView contactName;
	TextView contactAlias;
	TextView contactPhone;
	private TextView contact_detail_phone_txt;
	/** 签名 */
	private TextView contactSignLabel;
	TextView contactSign;

	private ImageView contactAvatar;

	// 孩子模式下的字段
	TextView contactChildFlowerCount;	
	private View childInfoFlowerView;
	private ImageView contactChildAvatar;
	TextView contactChildName;
	TextView contactChildBirthday;
	private RelativeLayout contact_detail_sign_rl;
	private ImageView contact_detail_alias_edit_iv;
	private RelativeLayout parent_phone_num_rl;

	/**
	 * Shared contact store. Its getCurContact names the contact shown here, and later callbacks
	 * such as writeMsg, handleMessage and browserPortrait read it again from the store instead of
	 * keeping their own copy.
	 */
	private MSContact mContact;
	private View root;
	private Context context;

	/**
	 * Local database handle taken from MSsqlite in onCreateView. The delete reply in handleMessage
	 * uses it to look up and remove the contact's rows.
	 */
	private SQLiteDatabase db;

	private Dialog inputDialog;

	private EditText inputText;

	/**
	 * 好友设置的功能栏视图
	 */
	private View functionPopWindowLayout = null;

	/**
	 * 好友设置的功能栏
	 */
	private PopupWindow functionPopWindow = null;

	/**
	 * 联系人信息列表的老师电话模块
	 */
	private LinearLayout infoListTeacherPhoneItem = null;

	/**
	 * 联系人信息列表的老师签名模块
	 */
	private View infoListTeacherSignItem = null;

	private LayoutInflater mInflater;
	private ViewGroup mContainer;

	private boolean isFindResult = false;

	@Override
	public void onDetach() {
		// Clears the search contact held by the shared store, so it holds none once this screen is
		// detached.
		MSContact.getContact().setSearchContact(null);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The context comes from the parent container and is kept for the dialogs and toasts that
		// handleMessage raises later.
		context = container.getContext();
		mContact = MSContact.getContact();
		// The contact is captured once as final. The click listeners created below all use this
		// same object, even if the store's current contact changes afterwards.
		final Contact c = mContact.getCurContact();
		mInflater = inflater;
		mContainer = container;

		db = MSsqlite.getDb();
		View v = inflater.inflate(R.layout.same_school_contact_detail,
				container, false);

		final TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.contact_detail);
		topbar.getRightBtn().setBackgroundResource(
				R.drawable.title_btn_contact_detail);
		topbar.getRightBtn().setVisibility(View.GONE);

		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});

		contactAvatar = (ImageView) v
				.findViewById(R.id.contact_detail_simple_avatar);
		setAvartar(c, contactAvatar, R.drawable.avatar_default_mid);
		contactAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Tapping the avatar opens the portrait browser with this contact's stored avatar
				// address and URL.
				browserPortrait(c.getAvatarAdress(), c.getAvatarAdressURL());
			}
		});

		contactName = (TextView) v
				.findViewById(R.id.contact_detail_simple_name);
		contactName.setText(c.getContactName());

		contactAlias = (TextView) v
				.findViewById(R.id.contact_detail_simple_alias);
		TextView contactAliasTitle = (TextView) v
				.findViewById(R.id.contact_detail_simple_alias_title);
		// The alias and its title are hidden together when the alias is null or empty, so no label
		// appears without a value.
		if (c.getAlias() != null && !"".equals(c.getAlias())) {
			contactAlias.setText(c.getAlias());
		} else {
			contactAlias.setVisibility(View.GONE);
			contactAliasTitle.setVisibility(View.GONE);
		}

		contact_detail_sign_rl = (RelativeLayout) v
				.findViewById(R.id.contact_detail_sign_rl);
		contactSignLabel = (TextView) v
				.findViewById(R.id.contact_detail_new_sign_label);
		contactSignLabel.setText(R.string.signature);
		contactSign = (TextView) v.findViewById(R.id.contact_detail_simple_sign);
		// An empty signature hides the whole row. Otherwise the row gets the first-item
		// background, and its left padding is read before setBackgroundResource and reapplied
		// afterwards, with zero top and bottom, because setting a background can reset a view's
		// padding.
		if (isEmptyString(c.getSignature())) {
			contact_detail_sign_rl.setVisibility(View.GONE);
		} else {
			contactSign.setText(c.getSignature());
			int paddingDimen = contact_detail_sign_rl.getPaddingLeft();
			contact_detail_sign_rl
					.setBackgroundResource(R.drawable.is_item_first_normal);
			contact_detail_sign_rl.setPadding(paddingDimen, 0, paddingDimen, 0);
		}

		contact_detail_alias_edit_iv = (ImageView) v
				.findViewById(R.id.contact_detail_alias_edit_iv);		
		// The edit icon does not edit the alias in place. It opens the bottom pop-up that offers
		// remark and delete.
		contact_detail_alias_edit_iv.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View view) {
				showFunctionPopWindow(c);
			}
		});

		contact_detail_phone_txt = (TextView) v
				.findViewById(R.id.contact_detail_phone_sign);
		contact_detail_phone_txt.setText(c.getPhonenumber());
		
		this.sms_btn = (RelativeLayout) v.findViewById(R.id.sms_rl);		
		this.callBtn = (RelativeLayout) v.findViewById(R.id.call_rl);

		// Call and SMS rows are shown only for a non-null, non-empty number. For example, a null
		// number hides both rows, so their listeners cannot be reached.
		if (null!=c.getPhonenumber()&&!c.getPhonenumber().equalsIgnoreCase("")) {
			this.sms_btn.setVisibility(View.VISIBLE);	
			this.callBtn.setVisibility(View.VISIBLE);		
		}else{
			this.callBtn.setVisibility(View.GONE);	
			this.sms_btn.setVisibility(View.GONE);		
		} 
		

		if (this.callBtn != null) {
			this.callBtn.setOnClickListener(new android.view.View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// 用intent启动拨打电话

					if (c.getPhonenumber().length() != 0) {
						// ACTION_CALL places the call directly rather than opening the dialer, and
						// it needs the CALL_PHONE permission. The length check repeats the
						// visibility rule above.
						Intent phoneIntent = new Intent(Intent.ACTION_CALL,
								Uri.parse("tel:" + c.getPhonenumber()));
						startActivity(phoneIntent);
					}
				}
			});
		}	
		if (sms_btn != null) {
			sms_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 短信
					Uri uri = Uri.parse("smsto:"+c.getPhonenumber());
					// ACTION_SENDTO with an smsto: URI opens a messaging app addressed to the
					// number, with the sms_body extra as the prefilled text.
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					intent.putExtra("sms_body", "你好");
					startActivity(intent);
				}
			});
		}
	
		this.root = v;

		refresh(true);

		return v;
	}

	/**
	 * Opens the chat with the current contact. It looks up the topic keyed by the contact ID and
	 * kind 100. If none exists, it builds one titled with the alias, with both creation and
	 * latest-receipt times set to now. It then makes that topic current before switching to the
	 * message content state.
	 */
	public void writeMsg() {
		Contact c = mContact.getCurContact();
		Topic t = MessageManager.getManager().getTopic(c.getContactID(),
				(short) 100);
		if (t == null) {
			t = new Topic(c.getContactID(), (short) 100);
			t.setTopicTilte(c.getAlias());
			t.mLatestRecTime = new Date(System.currentTimeMillis());
			t.mCreateTime = new Date(System.currentTimeMillis());
		}
		MessageManager.getManager().setCurTopic(t);
		engine.setState(MS_STATE_MESSAGE_CONTENT);
	}

	@Override
	public void handleMessage(Bundle data) {
		// Each reply arrives in the bundle under "pack". The instanceof chain below picks its
		// handler, and packets of any other class are ignored. userId scopes every database query
		// in the delete branch to the logged-in account.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		if (pack instanceof SafflowerCountProtocol) {
			Parent p = (Parent) mContact.getCurContact();
			// Stores the server's flower total on the current contact, which this branch casts to
			// Parent.
			p.flowerNum = ((SafflowerCountProtocol) pack).totalCount;
			contactChildFlowerCount.setText(p.flowerNum + "朵小红花");
			cancelInProgress();
		} else if (pack instanceof ContactAddRequestProtocol) {
			cancelInProgress();
			ContactAddRequestProtocol pro = (ContactAddRequestProtocol) pack;
			// A nonzero errorCode shows the server's errorInfo and stays on this screen. On
			// success, the message depends on whether the contact requires verification of friend
			// requests, and confirming either dialog goes back to the previous state.
			if (pro.errorCode != 0) {
				new AlertDialog.Builder(context)
						.setTitle(R.string.tip)
						.setMessage(pro.errorInfo)
						.setNegativeButton(R.string.confirm, null)
						.show();
			} else {
				Contact c = mContact.getCurContact();
				if (c.isbAddFriendCheck()) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(R.string.wait_contact_verify)
							.setNegativeButton(R.string.confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											engine.backToLastState();
										}
									}).show();
				} else {
					new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(R.string.add_contact_success)
							.setNegativeButton(R.string.confirm,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											engine.backToLastState();
										}
									}).show();
				}
			}
		} else if (pack instanceof ContactCustomDeleteProtocol) {
			ContactCustomDeleteProtocol pro = (ContactCustomDeleteProtocol) pack;
			if (pro.errorCode == 0) {
				// The reply carries the server-side contact ID. This first query maps
				// contact_server_id to the local contact_id, and every later query and delete uses
				// that local ID.
				String[] id = { "" + pro.contactId, "" + userId };
				String[] id1;
				Cursor result;
				long groupId;
				result = db.rawQuery("select * from contact_table"
						+ " where contact_server_id"
						+ " = ? and userId=? ", id);
				// If no local row matches, nothing local is removed, but the success dialog below
				// is still shown.
				if(result.getCount()>0){
					result.moveToFirst();
					long contactID = result
							.getLong(result
									.getColumnIndex("contact_id"));
					result.close();
					id1 = new String[] {
							contactID + "",
							userId +"" };
					result = db
							.rawQuery(
									"select * from group_member_table"
											+ " where group_member_id"
											+ " =?  and userId=? ", id1);
					result.moveToFirst();
					// Each group row found removes the contact from that group's in-memory member
					// list. This runs while getAContact is still asked for the contact, before the
					// lines below remove it from the contact list and cache.
					while (!result.isAfterLast()) {

						groupId = result
								.getLong(result
										.getColumnIndex("group_id"));
						mContact.getGroup(groupId).mGroupMembers
								.remove(mContact.getAContact(contactID));
						result.moveToNext();
					}
					Contact c = mContact.getAContact(contactID);
					if (c != null) {
						mContact.getContactList().remove(c);
						mContact.removeContactInCacheMap(c);
					}

					// The local rows go in this order: group memberships, the contact row, then
					// the teacher and parent detail rows. Each delete matches the local contact_id
					// and userId.
					db.execSQL("delete from group_member_table"
							+ " where group_member_id"
							+ "=? and userId=? ", id1);

					db.execSQL("delete from contact_table"
							+ " where contact_id"
							+ "=? and userId=? ", id1);

					db.execSQL("delete from teacher_info_table"
							+ " where contact_id"
							+ "=? and userId=? ", id1);

					db.execSQL("delete from parent_info_table where "
							+ "contact_id=? and userId=? ",
							id1);

					// The contact's chat topic of kind 100 is removed too. Any unread count is
					// first reported as read and the engine notified, so that count is cleared
					// before the topic goes away.
					Topic t = MessageManager.getManager().getTopic(contactID, (short) 100);
					if (t != null) {
						if (t.unReadMsg > 0) {
							MessageManager.getManager().notifyReadMsg(t.unReadMsg);
							this.engine.nofityMsg();
						}
						MessageManager.getManager().delTopic(t);
					}
				}
				// This one close covers whichever cursor result holds at this point. That is the
				// contact lookup when nothing matched, or the group-member query when a contact
				// was found.
				result.close();

				cancelInProgress();
				new AlertDialog.Builder(engine.getCurActivity())
						.setTitle(getString(R.string.tip))
						.setMessage(R.string.contact_delete_ok)
						.setPositiveButton(getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										engine.setState(MS_STATE_TOPIC, false);
									}
								}).show();

			} else {
				cancelInProgress();
				// On failure, the server's errorInfo appears as a toast and the contact stays on
				// screen.
				NewDataToast.makeToast(context, pro.errorInfo, 0).show();
			}
		} else if (pack instanceof HomePageTopicCountProtocol) {
			HomePageTopicCountProtocol pro = (HomePageTopicCountProtocol) pack;
			int count = 0;
			// A successful reply supplies the server's topic count. On error, the count falls back
			// to the one TopicListManager holds locally for this contact. Either way, the number
			// is passed to setPersonalLayout.
			if (pro.errorCode == 0) {
				count = pro.topicCount;
				AppLogger.i("dcc", "topic count = "+count);
			} else {
				count = TopicListManager.getInstance().getTopicCount(mContact.getCurContact().getContactID());
			}
			setPersonalLayout(count);
		}

	}

	@Override
	public void refresh(boolean init) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 好友设置的功能栏
	 * 
	 * @param c
	 */
	private void showFunctionPopWindow(final Contact c) {
		// A fresh layout is inflated on each call, and its three buttons are wired to the contact
		// passed in.
		functionPopWindowLayout = LayoutInflater.from(engine.getCurActivity())
				.inflate(R.layout.contact_detail_pop_window, null);

		Button friendmark_btn = (Button) functionPopWindowLayout
				.findViewById(R.id.friend_remark_btn);
		Button delete_friend_btn = (Button) functionPopWindowLayout
				.findViewById(R.id.delete_friend_btn);
		Button cancel_btn = (Button) functionPopWindowLayout
				.findViewById(R.id.cancel_btn);

		// 预设的老师、家长、公众号隐藏删除按钮，非预设联系人显示删除按钮。
		if (c.isPreset()) {
			if ((c instanceof Teacher) || (c instanceof Parent)
					|| (c instanceof OfficialAccount)) {
				delete_friend_btn.setVisibility(View.GONE);
			}
		} else {
			delete_friend_btn.setVisibility(View.VISIBLE);
		}

		friendmark_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Remark switches to the alias-change state and dismisses the pop-up.
				engine.setState(MS_STATE_CHANGE_CONTACT_ALIAS);
				functionPopWindow.dismiss();
			}
		});

		// Official accounts lose the delete button whatever their preset flag. This overrides the
		// VISIBLE set above for a non-preset account.
		if (c instanceof OfficialAccount) {
			delete_friend_btn.setVisibility(View.GONE);
		}

		delete_friend_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				functionPopWindow.dismiss();
				// 显示确认框
				if (!c.isPreset()) {
					// Checking isPreset again here means a preset contact never sends a delete
					// request from this button.
					new AlertDialog.Builder(engine.getCurActivity())
							.setTitle(getString(R.string.tip))
							.setMessage(R.string.confirm_delete_contact)
							.setPositiveButton(getString(R.string.confirm),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Confirming builds the delete request with the
											// contact's relation ID and sends it in a package. It
											// then shows a progress indicator, which handleMessage
											// closes when the ContactCustomDeleteProtocol reply
											// arrives.
											ContactCustomDeleteProtocol pro = new ContactCustomDeleteProtocol();
											pro.command = USER_REQ_CONTACT_CUSTOM_DEL;
											pro.contactId = c.getContactRelaID();
											engine.sendPack(new MSPackage(1, 0L,
													pro.clientPack()));
											showInProgress(R.string.wait,
													true, true);
											dialog.dismiss();
										}
									})
							.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			}
		});

		cancel_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				functionPopWindow.dismiss();
			}
		});

		// The PopupWindow is created only on the first call and reused afterwards. Focusable true
		// lets it take key events, and the empty BitmapDrawable background lets outside touches
		// and the back key dismiss it.
		if (functionPopWindow == null) {
			functionPopWindow = new PopupWindow(functionPopWindowLayout,
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, true);
			functionPopWindow.setAnimationStyle(R.style.popuStyle);
			functionPopWindow.setBackgroundDrawable(new BitmapDrawable());
		}

		// It is shown full width, with content height, at the bottom of the activity's decor view
		// and with no offset.
		functionPopWindow.showAtLocation(engine.getCurActivity().getWindow()
				.getDecorView(), Gravity.BOTTOM, 0, 0);
	}

	private void gotoPersonalPage(Contact c) {
		// Opening a contact's personal forum page needs mounted external storage with at least
		// 20971520 bytes (20 MiB) usable; otherwise a toast is shown and nothing changes. On
		// success, the contact's ID, alias and avatar URL go to PersonalParamManager with source
		// page type 2 before the state changes.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			long freeSpace = ImageUtils
					.getUsableSpace(Environment.getExternalStorageDirectory());
			if (freeSpace < 20971520L) {
				Toast.makeText(engine.getCurActivity(),
						getString(R.string.tip_sdcard_nomore_space_personal),
						Toast.LENGTH_SHORT).show();
				return;
			} else {
				PersonalParamManager paramManager = PersonalParamManager.getInstance();
				paramManager.setUserId(c.getContactID());
				paramManager.setUserName(c.getAlias());
				paramManager.setAvatarUrl(c.getAvatarAdressURL());
				paramManager.setFromPageType(2);
				engine.setState(MS_STATE_FORUM_PERSONAL_PAGE);
			}
		} else {
			Toast.makeText(engine.getCurActivity(),
					getString(R.string.tip_sdcard_cannot_use_2),
					Toast.LENGTH_SHORT).show();
		}
	}

	private void browserPortrait(String path, String url) {
		// Without an SD card, a toast is shown and nothing opens.
		if(!Util.checkSDExists()){
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use),
					Toast.LENGTH_SHORT).show();
			return;
		}		
		Contact c = mContact.getCurContact();		
		// The avatar URL is parsed, and the local address is built from that parsed URL. Both
		// values, the contact ID and an official-account flag go to PortraitBrowserManager before
		// the portrait browser state is entered.
		String newUrlString = Util.getParsedAvatarUrl(false, url);
		String newAddress = Util.buildAvatarAdresses(newUrlString);
		PortraitBrowserManager mPortraitBrowserManager = PortraitBrowserManager.getInstance();
		mPortraitBrowserManager.setPortraitPath(newAddress);
		mPortraitBrowserManager.setPortraitUrl(newUrlString);
		mPortraitBrowserManager.setContactId(c.getContactID());
		if (c instanceof OfficialAccount) {
			mPortraitBrowserManager.setPubAccount(true);
		} else {
			mPortraitBrowserManager.setPubAccount(false);
		}
		engine.setState(MS_STATE_PORTRAIT_BROWSER);
	}

	private void getPersonalPageTopicCount() {
		// The signature area is updated first. Online, the topic count is requested from the
		// server, and setPersonalLayout runs later when handleMessage receives the reply. Offline,
		// the locally known count is passed straight to it.
		setSignatureVisibleNew();
		
		if (checkNetConnected()) {
			getPersonalPageTopicCountRemote();		
		} else {			
			int count = TopicListManager.getInstance().getTopicCount(mContact.getCurContact().getContactID());
			setPersonalLayout(count);
		}
	}
  
	private void setSignatureVisibleNew(){
		Contact c = mContact.getCurContact();
		// Official accounts and contacts with friend state 0 are left untouched. Non-preset
		// contacts in state 1 or 3 get the same signature-row handling as onCreateView.
		if (!(c instanceof OfficialAccount)&& c.getContactFriendState() != 0) {
			if(((c.getContactFriendState() == 1) || c.getContactFriendState() == 3)&& !c.isPreset()){
				
				if (isEmptyString(c.getSignature())) {
	
					contact_detail_sign_rl.setVisibility(View.GONE);
				} else {
					contactSign.setText(c.getSignature());
					int paddingDimen = contact_detail_sign_rl.getPaddingLeft();
					contact_detail_sign_rl
							.setBackgroundResource(R.drawable.is_item_first_normal);
					contact_detail_sign_rl.setPadding(paddingDimen, 0, paddingDimen,
							0);
				}			
				
			}else if(c.getContactFriendState() == 1 && c.isPreset()){
				if ((c instanceof Parent)) {
					// 家长：无需调整
				} else if (c instanceof Teacher) {

					Teacher t = (Teacher)c;
					if(null!=t.getPhonenumber()&&!t.getPhonenumber().equalsIgnoreCase(""))
					{					
						// Padding is read before the background is replaced and written back
						// after, so the new background does not lose it.
						LinearLayout bg = (LinearLayout)this.infoListTeacherPhoneItem.findViewById(R.id.list_item_bg);
						
						int paddingDimen = bg.getPaddingLeft();
						int paddingDimenTop = bg.getPaddingTop();
						bg.setBackgroundResource(R.drawable.is_item_normal);

						bg.setPadding(paddingDimen, paddingDimenTop, paddingDimen, paddingDimenTop);
	
						TextView title = (TextView)this.infoListTeacherPhoneItem.findViewById(R.id.class_info_title);
						TextView info = (TextView)this.infoListTeacherPhoneItem.findViewById(R.id.class_info);
						title.setText(R.string.phone_number);
						info.setText(t.getPhonenumber());
						this.infoListTeacherPhoneItem.setVisibility(View.VISIBLE);
						
						if (isEmptyString(t.getSignature())) {
	
							this.infoListTeacherSignItem.setVisibility(View.GONE);
						} else {
							contactSign.setText(t.getSignature());
							this.infoListTeacherSignItem.setVisibility(View.VISIBLE);
						}
			
					}else{
						RelativeLayout bg = (RelativeLayout)this.infoListTeacherSignItem.findViewById(R.id.contact_detail_teacher_sign_bg);
						this.infoListTeacherPhoneItem.setVisibility(View.GONE);
						
						if (!isEmptyString(t.getSignature())) {
							
							contactSign.setText(t.getSignature());
							this.infoListTeacherSignItem.setVisibility(View.VISIBLE);
		
							int paddingDimenLeft = bg.getPaddingLeft();
							int paddingDimenTop = bg.getPaddingTop();
							bg.setBackgroundResource(R.drawable.is_item_normal);
			
							bg.setPadding(paddingDimenLeft, paddingDimenTop, paddingDimenLeft, paddingDimenTop);						
	
						} else {
							this.infoListTeacherSignItem.setVisibility(View.GONE);
						}

					}
				} 
			}
		}
	}
	
	private void setPersonalLayout(int personalTopicCnt) {
		Contact c = mContact.getCurContact();
		if (c instanceof OfficialAccount) {
			// 公众号：
			return;
		}
		if (c.getContactFriendState() == 0) {
			// 非好友：
			return;
		}
		if ((c.getContactFriendState() == 1 || c.getContactFriendState() == 3)
				&& !c.isPreset()) {
			// 非预设联系人
		} else if (c.getContactFriendState() == 1 && c.isPreset()) {
			// 预设联系人
			if ((c instanceof Parent)) {
				// 家长：
			} else if (c instanceof Teacher) {
				// 老师、同班同学、同班家长：
			} 
		}
	}

	private void getPersonalPageTopicCountRemote() {
		AppLogger.i("dcc", "getPersonalPageTopicCountRemote");
		HomePageTopicCountProtocol protocol = new HomePageTopicCountProtocol();
		protocol.command = USER_REQ_GET_HOMEPAGE_TOPIC_COUNT;
		// The request asks for the topic count of the current contact's ID. When clientPack
		// returns null nothing is sent, so no HomePageTopicCountProtocol reply comes back to
		// handleMessage.
		protocol.userId = mContact.getCurContact().getContactID();
		byte[] data = protocol.clientPack();
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
	}

	@Override
	public void checkCurState() {
		Topic t = MessageManager.getManager().getCurTopic();
		// 当前会话已被删除时回到联系人页
		if (t != null && MessageManager.getManager().getTopic(t.mTopicId) == null) {
			engine.setState(MS_STATE_TOPIC, false);
		}
	}

}
