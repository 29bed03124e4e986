/*
 * Drives the bottom tab bar shared by the main screens: it highlights the tab at currIndex, turns
 * clicks into Engine state changes and shows badge counts. Engine calls setCurrIndex after a
 * switch and notifyShowScreenFinish once the new screen is built; together with isSwitching and
 * switchTime, these throttle repeated clicks. Badges are updated in two ways: notice pushes only
 * the unread message count, while refresh pulls all three counts from their managers. The screen
 * stays registered with Engine from onCreateView until onDestroyView.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeTopicManager;
import com.obnolio.xiaoxuntong.bj.listener.ISocketRegisterMsg;
import com.obnolio.xiaoxuntong.bj.message.ContactManager;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;

/**
 * 底部页签栏，显示在 bottom_frame 中，状态 2、3、65、11、100 的主界面共用 Engine 持有的同一个实例。
 * 页签序号（setCurrIndex 的参数）：0 消息(2)，1 联系人(3)，2 成长(65)，3 我(11)，4 培训(100)。
 * 消息页签显示未读消息数（注册到 Engine 的 ISocketRegisterMsg），联系人页签显示新联系人请求数，
 * “我”页签显示班级圈的未读评论数或新话题红点。
 */
public class BottomScreen extends ScreenBase implements ISocketRegisterMsg {

	public static final String TAG = BottomScreen.class.getCanonicalName();

	/** 各页签对应的状态，下标即页签序号 */
	private static final int[] TAB_STATES = { 2, 3, 65, 11, 100 };
	/**
	 * This equals TAB_STATES.length and sizes the three view arrays; setCurrIndex uses it as the
	 * upper bound.
	 */
	private static final int TAB_COUNT = 5;

	private static final int TEXT_COLOR_NORMAL = 0xFF888888;
	private static final int TEXT_COLOR_SELECTED = 0xFF2E8BE6;
	private static final int TAB_BG_NORMAL = 0x00000000;
	private static final int TAB_BG_SELECTED = 0xFFE3EEF9;

	/** 切换页签后等待新界面显示完成的最长时间，超过后允许再次点击 */
	private static final long SWITCH_TIMEOUT = 1000;

	private View[] tabBtns = new View[TAB_COUNT];
	private ImageView[] tabImgs = new ImageView[TAB_COUNT];
	private TextView[] tabTvs = new TextView[TAB_COUNT];

	private TextView mNotifyMsgNum;
	private TextView newContactNum;
	private TextView mNotifyCommentNum;
	private ImageView unReadTopicIv;

	/**
	 * An index into TAB_STATES; it starts at the message tab.
	 */
	private int currIndex = 0;
	private int unReadMsgCount = 0;

	/** 点击页签后置为 true，新界面 onCreateView 结束时由 notifyShowScreenFinish 复位 */
	private boolean isSwitching = false;
	/**
	 * The time of the last accepted click. Used with SWITCH_TIMEOUT, it keeps a screen that never
	 * reports finishing from locking the tabs for good.
	 */
	private long switchTime = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.bottom, container, false);

		// 页签按下标排列：消息、联系人、成长、我、培训
		tabBtns[0] = v.findViewById(R.id.tab_message_btn);
		tabBtns[1] = v.findViewById(R.id.tab_contact_btn);
		tabBtns[2] = v.findViewById(R.id.tab_class_btn);
		tabBtns[3] = v.findViewById(R.id.tab_config_btn);
		tabBtns[4] = v.findViewById(R.id.tab_training_btn);

		tabImgs[0] = (ImageView) v.findViewById(R.id.img_message);
		tabImgs[1] = (ImageView) v.findViewById(R.id.img_contact);
		tabImgs[2] = (ImageView) v.findViewById(R.id.img_class);
		tabImgs[3] = (ImageView) v.findViewById(R.id.img_config);
		tabImgs[4] = (ImageView) v.findViewById(R.id.img_training);

		tabTvs[0] = (TextView) v.findViewById(R.id.tab_message_tv);
		tabTvs[1] = (TextView) v.findViewById(R.id.tab_contact_tv);
		tabTvs[2] = (TextView) v.findViewById(R.id.tab_class_tv);
		tabTvs[3] = (TextView) v.findViewById(R.id.tab_config_tv);
		tabTvs[4] = (TextView) v.findViewById(R.id.tab_training_tv);

		for (int i = 0; i < TAB_COUNT; i++) {
			// Each listener stores its own index, so one class serves all five tabs.
			tabBtns[i].setOnClickListener(new TabClickListener(i));
		}

		mNotifyMsgNum = (TextView) v.findViewById(R.id.mNotifyMsgNum);
		newContactNum = (TextView) v.findViewById(R.id.new_contact_num);
		mNotifyCommentNum = (TextView) v.findViewById(R.id.mNotifyCommentNum);
		unReadTopicIv = (ImageView) v.findViewById(R.id.unReadTopic_iv);

		// setCurrIndex 可能在视图创建之前就被 Engine 调用，这里补上
		showCurrTab();
		// Badges are filled from the managers before registering, so they show even before the
		// first push.
		refresh(false);
		// 注册后 Engine 立即回调一次 notice，之后每次数据变化都会回调
		engine.registMsg(this);

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregistering stops Engine from calling notice into views that are being destroyed.
		engine.unregistMsg(this);
	}

	/**
	 * Engine 切换到某个页签状态后调用，标出当前页签
	 * @param index 页签序号
	 */
	public void setCurrIndex(int index) {
		// An out-of-range index is ignored and the highlighted tab stays as it was.
		if (index < 0 || index >= TAB_COUNT) {
			return;
		}
		currIndex = index;
		showCurrTab();
	}

	/**
	 * 页签对应的界面已创建完成，允许再次切换页签
	 */
	public void notifyShowScreenFinish() {
		isSwitching = false;
	}

	/**
	 * 未读消息数变化（Engine.nofityMsg）
	 */
	@Override
	public void notice(int unread) {
		// Only the message badge changes here; the contact and forum badges wait for refresh.
		unReadMsgCount = unread;
		showUnReadMsg();
	}

	@Override
	public void refresh(boolean init) {
		unReadMsgCount = MessageManager.getManager().getUnReadMsgCount();
		showUnReadMsg();
		showNewContact();
		showForumNotice();
	}

	@Override
	public void handleMessage(Bundle data) {
		// 底部栏不是当前界面（Engine.setCurScreen 忽略它），不会收到回包
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	private void showCurrTab() {
		// tabBtns[0] stands for every view array, since all of them are filled together in
		// onCreateView.
		if (tabBtns[0] == null) {
			return;
		}
		for (int i = 0; i < TAB_COUNT; i++) {
			boolean selected = (i == currIndex);
			tabBtns[i].setSelected(selected);
			tabBtns[i].setBackgroundColor(selected ? TAB_BG_SELECTED : TAB_BG_NORMAL);
			// Unselected tab icons are drawn at half opacity.
			tabImgs[i].setAlpha(selected ? 1.0f : 0.5f);
			tabTvs[i].setTextColor(selected ? TEXT_COLOR_SELECTED : TEXT_COLOR_NORMAL);
		}
	}

	private void showUnReadMsg() {
		if (mNotifyMsgNum == null) {
			return;
		}
		showCount(mNotifyMsgNum, unReadMsgCount);
	}

	private void showNewContact() {
		if (newContactNum == null) {
			return;
		}
		showCount(newContactNum, ContactManager.getInstance().getNewContactNoticeCount());
	}

	/**
	 * 与“我”界面的班级圈一栏相同：有未读评论时显示数字，否则有新话题时显示红点
	 */
	private void showForumNotice() {
		if (mNotifyCommentNum == null || unReadTopicIv == null) {
			return;
		}
		int count = NoticeCommentManager.getInstance().getUnReadNoticeListTotalCount();
		// Comments take priority. With 4 unread comments the number shows and the dot is hidden
		// even if there are new topics; with 0 comments, the dot depends on new topics alone.
		if (count > 0) {
			showCount(mNotifyCommentNum, count);
			unReadTopicIv.setVisibility(View.GONE);
		} else {
			mNotifyCommentNum.setVisibility(View.GONE);
			if (NoticeTopicManager.getInstance().getAllUnReadNoticeCount() > 0) {
				unReadTopicIv.setVisibility(View.VISIBLE);
			} else {
				unReadTopicIv.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 数字角标，0 时隐藏，超过 99 显示 "99+"
	 */
	private void showCount(TextView tv, int count) {
		if (count > 0) {
			// For example, 5 shows "5" and 150 shows "99+", while 0 or a negative count hides the
			// badge.
			tv.setText(count > 99 ? "99+" : count + "");
			tv.setVisibility(View.VISIBLE);
		} else {
			tv.setVisibility(View.GONE);
		}
	}

	class TabClickListener implements View.OnClickListener {
		private int index;

		TabClickListener(int index) {
			this.index = index;
		}

		@Override
		public void onClick(View v) {
			int state = TAB_STATES[index];
			// Clicking the tab that is already shown does nothing and does not start the switch
			// guard.
			if (engine.getCurState() == state) {
				return;
			}
			// 上一次切换的界面还没显示出来时忽略连续点击
			long now = System.currentTimeMillis();
			// A click is dropped only while a switch is pending and less than SWITCH_TIMEOUT has
			// passed. A second click 300 ms after the first is ignored; one at 1200 ms goes
			// through even if notifyShowScreenFinish never came.
			if (isSwitching && now - switchTime < SWITCH_TIMEOUT) {
				AppLogger.i(TAG, "tab switching, ignore click " + index);
				return;
			}
			isSwitching = true;
			switchTime = now;
			// 页签之间切换不记入返回栈：在页签界面按返回键直接退到后台
			engine.setState(state, false);
		}
	}
}
