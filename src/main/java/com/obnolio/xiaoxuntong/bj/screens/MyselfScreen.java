/*
 * Builds the "myself" tab and keeps it current. onCreateView inflates a teacher or parent layout
 * according to engine.isTeacherVersion() and routes every clickable row through
 * SettingClickListener, which turns the row's view id into an engine state change. refresh updates
 * the unread forum markers from local managers and sends the personal-page topic count and user
 * info requests through engine.sendPack. Replies come back in handleMessage, which updates the
 * count tip, stores the received profile and calls fillData. The child-name and my-info TextViews
 * exist only in the parent layout, so every use of them is behind a version check.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ExpireTimeProtocol;
import com.obnolio.microschool.protocol.HomePageTopicCountProtocol;
import com.obnolio.microschool.protocol.UserInfoGetProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeTopicManager;
import com.obnolio.xiaoxuntong.bj.forum.PersonalParamManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.message.WebContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.TeachInfo;
import com.obnolio.xiaoxuntong.bj.setting.TeachInfoManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.PreferenceUtils;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageUtils;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

public class MyselfScreen extends ScreenBase {

	public static final String TAG = MyselfScreen.class.getCanonicalName();
	ImageView userAvatar;
	Context context;
	private TextView forum_unReadCnt_tv;
	private ImageView forum_unReadTopic_iv;

	/**
	 * Shows the personal-page topic count. Both the offline path in getPersonalPageTopicCount and
	 * the server reply in handleMessage write to it, and each checks it for null first.
	 */
	private TextView setting_my_page_tip;

	/**
	 * Bound only when the parent layout is inflated and null in the teacher version, so it may be
	 * touched only when isTeacherVersion() is false.
	 */
	private TextView setting_user_child_name_tv;
	private TextView setting_my_info_tv;
	
	private View settingCreditsBtn;

	/**
	 * Records which layout onCreateView inflated: true for the teacher layout myself, false for
	 * myself_parent.
	 */
	public boolean isTeacherFlg = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		if (engine.isTeacherVersion()) {
			isTeacherFlg = true;
			v = inflater.inflate(R.layout.myself, container, false);
		} else {
			isTeacherFlg = false;

			v = inflater.inflate(R.layout.myself_parent, container, false);

			setting_user_child_name_tv = (TextView) v.findViewById(R.id.setting_user_child_name_tv);
			setting_my_info_tv = (TextView) v.findViewById(R.id.setting_my_info_tv);
		}
		context = v.getContext();

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_myself);
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getLeftBtn().setVisibility(View.GONE);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_setting);
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				engine.setState(MS_STATE_SETTING);
			}

		});

		forum_unReadCnt_tv = (TextView) v.findViewById(R.id.forum_unReadCnt_tv);
		forum_unReadTopic_iv = (ImageView) v.findViewById(R.id.forum_unReadTopic_iv);

		// Teachers get listeners on the class-info and my-info rows. Parents get one on the
		// child-info row instead, because each layout contains a different set of rows.
		if (engine.isTeacherVersion()) {
			RelativeLayout setting_class_info_btn = (RelativeLayout) v.findViewById(R.id.setting_class_info_btn);
			setting_class_info_btn.setOnClickListener(new SettingClickListener());

			RelativeLayout setting_my_info_btn = (RelativeLayout) v.findViewById(R.id.setting_my_info_btn);
			setting_my_info_btn.setOnClickListener(new SettingClickListener());

		} else {
			RelativeLayout setting_child_info_btn = (RelativeLayout) v.findViewById(R.id.setting_child_info_btn);
			setting_child_info_btn.setOnClickListener(new SettingClickListener());

			RelativeLayout setting_my_info_btn = (RelativeLayout) v.findViewById(R.id.setting_my_info_btn);
			// In the parent layout the my-info row gets no listener, so tapping it does nothing.
			setting_my_info_btn.setOnClickListener(null);
		}
		
		RelativeLayout setting_my_page_btn = (RelativeLayout) v.findViewById(R.id.setting_my_page_btn);
		setting_my_page_btn.setOnClickListener(new SettingClickListener());

		settingCreditsBtn = (RelativeLayout) v.findViewById(R.id.setting_credits_btn);
		settingCreditsBtn.setOnClickListener(new SettingClickListener());

		RelativeLayout setting_forum_btn = (RelativeLayout) v.findViewById(R.id.setting_forum_btn);
		setting_forum_btn.setOnClickListener(new SettingClickListener());

		if (!engine.isTeacherVersion()) {
			setting_user_child_name_tv.setText(UserManager.getInstance().getUserInfo().getChildName());
			setting_my_info_tv.setText(UserManager.getInstance().getUserInfo().getUserName());
		}
		
		// The credits row is shown only when both conditions hold: the teacher version is running
		// and the preference stored under the user's phone number is set. Every other case hides
		// it.
		if (engine.isTeacherVersion() && PreferenceUtils.getInstance().getIsCredits(UserManager.getInstance().getUserInfo().getPhoneNumber())) {
			settingCreditsBtn.setVisibility(View.VISIBLE);
		} else {
			settingCreditsBtn.setVisibility(View.GONE);
		}
		
		userAvatar = (ImageView) v.findViewById(R.id.setting_user_avatar);
		loadAvatar();

		setting_my_page_tip = (TextView) v.findViewById(R.id.setting_my_page_tip);

		// Runs after setting_my_page_tip has been found. Without network,
		// getPersonalPageTopicCount writes the local count straight into that view, and if it were
		// still null the count would simply not appear.
		refresh(false);

		engine.notifyShowScreenFinish();

		return v;
	}

	@Override
	public void handleMessage(Bundle bundle) {
		AppLogger.i("dcc", "SettingSreen handleMessage");

		// The engine puts the decoded server reply under the key "pack". Each branch below checks
		// the reply's concrete protocol type.
		AbstractProtocol pack = (AbstractProtocol) bundle.get("pack");
		if (pack instanceof HomePageTopicCountProtocol) {
			HomePageTopicCountProtocol pro = (HomePageTopicCountProtocol) pack;
			int count = 0;
			// A non-zero errorCode falls back to the locally cached count. For example, a failed
			// request for a user with 4 stored topics still shows 4.
			if (pro.errorCode == 0) {
				count = pro.topicCount;
				AppLogger.i("dcc", "topic count = " + count);
			} else {
				count = TopicListManager.getInstance().getTopicCount(UserManager.getInstance().getUserInfo().getUserId());
			}
			if (setting_my_page_tip != null) {
				setting_my_page_tip.setText(getString(R.string.personal_page_count, count));
			}
		} else if (pack instanceof UserInfoGetProtocol) {

			UserInfoGetProtocol pro = (UserInfoGetProtocol) pack;

			UserInfo userInfo = UserManager.getInstance().getUserInfo();
			SQLiteDatabase db = MSsqlite.getDb();
			if (engine.isTeacherVersion()) {
				userInfo.setUserName(pro.userName);
				userInfo.saveUserInfo(db, false);
				// The server data replaces whatever was there. The list is emptied first, so a
				// reply whose schoolNames is null leaves no teaching entries when saveTeachInfo
				// runs.
				ArrayList<TeachInfo> teachInfoList = TeachInfoManager.getInstance().getInfoList();
				teachInfoList.clear();
				if (pro.schoolNames != null) {
					// The reply arrays are read in parallel by position. Two school names give two
					// TeachInfo entries, entry i taking element i of the lead-class, teach-class
					// and subject arrays. Those arrays must be at least as long as schoolNames.
					for (int i = 0; i < pro.schoolNames.length; i++) {
						TeachInfo info = new TeachInfo(pro.userID, pro.leadClassNames[i], pro.teachClassNames[i],
								pro.subjectNames[i], pro.schoolNames[i]);

						teachInfoList.add(info);
					}

				}

				TeachInfoManager.getInstance().saveTeachInfo();
			} else {

				// In the parent version the account display name is the received name plus a fixed
				// suffix, while the child name keeps the bare received name.
				userInfo.setUserName(pro.userName + "家长");
				userInfo.setChildName(pro.userName);
				userInfo.setChildClassInfos(pro.childClassInfos);
				userInfo.saveUserInfo(db, false);
			}
			// The parent name labels are filled only after the profile has been saved. In the
			// teacher version fillData changes nothing.
			fillData();
		}
	}

	@Override
	public void refresh(boolean init) {
		// Unread markers come from local managers right away. The other two steps only send
		// requests, and their results arrive later in handleMessage.
		showUnReadNotice();
		getPersonalPageTopicCount();
		pullMyInfo();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	private void getExpireDate() {
		AppLogger.i("dcc", "getExpireDate()");
		ExpireTimeProtocol protocol = new ExpireTimeProtocol();
		protocol.command = 12545;
		byte[] data = protocol.clientPack();
		MSPackage pack = new MSPackage(1, 0, data);
		engine.sendPack(pack);
	}

	private void loadAvatar() {
		String avatarUrl = Util.getParsedAvatarUrl(true, UserManager.getInstance().getUserInfo().getAvatarUrl());
		setAvartar(avatarUrl, userAvatar, R.drawable.avatar_default_mid);
		if (UserManager.getInstance().getUserInfo().getVipState() == 0)
			((RoundCornerImageView) userAvatar).setShowVipIcon(true);
		else
			((RoundCornerImageView) userAvatar).setShowVipIcon(false);
	}

	private void getPersonalPageTopicCount() {

		long userId = UserManager.getInstance().getUserInfo().getUserId();
		// Online, the count comes from the server through handleMessage. Offline, it is read from
		// TopicListManager and shown straight away.
		if (checkNetConnected()) {
			getPersonalPageTopicCountRemote();
		} else {

			int count = TopicListManager.getInstance().getTopicCount(userId);
			if (setting_my_page_tip != null) {
				setting_my_page_tip.setText(getString(R.string.personal_page_count, count));
			}
		}

	}

	private void getPersonalPageTopicCountRemote() {
		long userId = UserManager.getInstance().getUserInfo().getUserId();
		AppLogger.i("dcc", "getPersonalPageTopicCountRemote");
		HomePageTopicCountProtocol protocol = new HomePageTopicCountProtocol();
		protocol.command = CMD.USER_REQ_GET_HOMEPAGE_TOPIC_COUNT;
		protocol.userId = userId;

		byte[] data = protocol.clientPack();
		// If packing fails, no request is sent and the tip keeps its previous text.
		if (data != null) {
			MSPackage pack = new MSPackage(1, 0, data);
			engine.sendPack(pack);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Returning to this screen re-reads only the unread markers, not the network data.
		showUnReadNotice();
	}

	private void showUnReadNotice() {
		int count = NoticeCommentManager.getInstance().getUnReadNoticeListTotalCount();
		if (forum_unReadCnt_tv != null && forum_unReadTopic_iv != null) {
			// Unread comments take precedence. With 3 unread comments the badge shows "3" and the
			// dot is hidden even if topic notices are unread. With 0 comments, the dot appears
			// only when NoticeTopicManager reports at least one unread notice.
			if (count > 0) {
				forum_unReadCnt_tv.setText(count + "");
				forum_unReadCnt_tv.setVisibility(View.VISIBLE);
				forum_unReadTopic_iv.setVisibility(View.GONE);
			} else {
				forum_unReadCnt_tv.setVisibility(View.GONE);
				if (NoticeTopicManager.getInstance().getAllUnReadNoticeCount() > 0) {
					forum_unReadTopic_iv.setVisibility(View.VISIBLE);
				} else {
					forum_unReadTopic_iv.setVisibility(View.GONE);
				}
			}
		}
	}

	private void pullMyInfo() {
		AppLogger.i("dcc", "pullMyInfo()");
		// Profile data is requested only when connected. Offline, the labels keep the stored
		// values set in onCreateView.
		if (checkNetConnected(false)) {
			UserInfoGetProtocol protocol = new UserInfoGetProtocol();
			protocol.userID = UserManager.getInstance().getUserInfo().getUserId();
			protocol.command = CMD.USER_REQ_INFO_GET;
			byte[] data = protocol.clientPack();
			if (data != null) {
				MSPackage pack = new MSPackage(1, 0, data);
				engine.sendPack(pack);
			}
		}
	}

	private void fillData() {
		if (!engine.isTeacherVersion()) {
			setting_user_child_name_tv.setText(UserManager.getInstance().getUserInfo().getChildName());
			setting_my_info_tv.setText(UserManager.getInstance().getUserInfo().getUserName());
		}
	}

	/**
	 * A single handler serves every row. Each if compares the clicked view's id with one row id,
	 * so at most one branch matches a given click.
	 */
	class SettingClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.setting_my_info_btn) {
				AppLogger.i("lxc", "R.id.setting_my_info_btn");
				if (engine.isTeacherVersion()) {
					engine.setState(MS_STATE_USER_INFO);
				} else {
					engine.setState(MS_STATE_CHANGE_IDENTITY);
				}
			}
			if (v.getId() == R.id.setting_class_info_btn) {
				AppLogger.i("lxc", "setting_class_info_btn");
				engine.setState(MS_STATE_SETTING_TEACH_INFO);
			}
			if (v.getId() == R.id.setting_child_info_btn) {
				AppLogger.i("lxc", "setting_child_info_btn");
				engine.setState(MS_STATE_CHILD_INFO);
			}
			if (v.getId() == R.id.setting_my_page_btn) {
				AppLogger.i("lxc", "setting_my_page_btn");

				// Opening the personal page requires mounted external storage with enough free
				// space. Otherwise a toast explains why nothing opens.
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

					// The threshold is 20 * 1024 * 1024 = 20,971,520 bytes. With 15 MB free the
					// low-space toast is shown, and with 25 MB free the page opens.
					if (ImageUtils.getUsableSpace(Environment.getExternalStorageDirectory()) < 20 * 1024 * 1024) {
						Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_nomore_space_personal),
								Toast.LENGTH_SHORT).show();
					} else {
						// The current user's id, name and avatar are placed in the shared
						// PersonalParamManager before the state change.
						PersonalParamManager paramManager = PersonalParamManager.getInstance();
						paramManager.setUserId(UserManager.getInstance().getUserInfo().getUserId());
						paramManager.setUserName(UserManager.getInstance().getUserInfo().getUserName());
						paramManager.setAvatarUrl(UserManager.getInstance().getUserInfo().getAvatar());
						paramManager.setFromPageType(1);
						engine.setState(MS_STATE_FORUM_PERSONAL_PAGE);
					}
				} else {
					Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use_2),
							Toast.LENGTH_SHORT).show();
				}
			}
			if (v.getId() == R.id.setting_credits_btn) {
				AppLogger.i("lxc", "setting_credits_btn");
				// The page address and title are handed to the engine through setWebContentParam
				// before switching to the web detail state.
				WebContentParam param = new WebContentParam();
				param.url = "http://credits.example/apps/exchange/Client/shangcheng";
				param.pageTitle = getString(R.string.tip_my_credits);
                param.encryptParam = true;
				engine.setWebContentParam(param);
				engine.setState(MS_STATE_WEB_DETAIL);
			}
			if (v.getId() == R.id.setting_forum_btn) {
				AppLogger.i("lxc", "setting_class_btn");
				engine.setState(MS_STATE_SETTING_FORUM_LIST);
			}
		}
	}
}
