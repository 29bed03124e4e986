/*
 * Shows the current user's forums as rows inflated into a LinearLayout, first from the database
 * and then, when the network is up, from a fresh server request. The request goes out through
 * engine.sendPack and arms a timeout. The reply arrives in handleMessage, which stops the timer
 * and redraws; if no reply comes, the timer redraws with the refresh button instead.
 * ForumListManager is the shared store: the message service writes the server list into it, and
 * this screen mostly reads it. The one exception is that the screen carries the in-memory
 * background-change flags across reloads. Tapping a row prepares TopicListManager and switches
 * state.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ForumListProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.ForumInfo;
import com.obnolio.xiaoxuntong.bj.forum.ForumListManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeCommentManager;
import com.obnolio.xiaoxuntong.bj.forum.NoticeForumInfo;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 我 - 班级圈列表（状态 96）。先显示本地 forum_table 中的论坛，联网时向服务器取最新列表并保存；
 * 点某个论坛进入它的话题列表（状态 66）。每行显示该论坛未读评论通知的数量和最新评论者头像。
 */
public class ForumListScreen extends ScreenBase {

	/** 等待论坛列表回复的最长时间 */
	private static final int REQUEST_TIME_OUT = 20 * 1000;

	/**
	 * Kept from onCreateView because showForumList inflates rows again later, on replies, timeouts
	 * and refreshes.
	 */
	private LayoutInflater mInflater;
	private LinearLayout forumList_ll;
	private TextView forum_tip_tv;
	private View refresh_rl;

	/**
	 * Singleton shared with the message service, which has already replaced its list by the time
	 * this screen's handleMessage sees a successful reply.
	 */
	private ForumListManager manager;

	/**
	 * Only one timeout is ever pending; onDestroyView removes it so a late timeout cannot redraw a
	 * destroyed view.
	 */
	private Handler timeOutHandler = new Handler();

	private Runnable timeOutRunnable = new Runnable() {
		@Override
		public void run() {
			// The progress dialog is closed before redrawing; with an empty list, passing true
			// shows the refresh button rather than the "no forums" tip.
			cancelInProgress();
			if (getActivity() != null) {
				Toast.makeText(engine.getCurActivity(), R.string.connect_time_out, Toast.LENGTH_SHORT).show();
			}
			showForumList(true);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View v = inflater.inflate(R.layout.forum_list, container, false);

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_forum);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBack();
			}
		});

		forumList_ll = (LinearLayout) v.findViewById(R.id.forumList_ll);
		forum_tip_tv = (TextView) v.findViewById(R.id.forum_tip_tv);
		refresh_rl = v.findViewById(R.id.refresh_rl);
		View refresh_btn = v.findViewById(R.id.refresh_btn);
		refresh_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (checkNetConnected()) {
					requestForumList();
				}
			}
		});

		// The local list is drawn at once. Online, an empty list shows the tip behind the progress
		// dialog that requestForumList opens. Offline, it shows the refresh button so the user can
		// retry.
		manager = ForumListManager.getInstance();
		loadLocalForumList();

		if (checkNetConnected(false)) {
			showForumList(false);
			requestForumList();
		} else {
			showForumList(true);
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops a pending timeout from calling showForumList after the view is gone.
		timeOutHandler.removeCallbacks(timeOutRunnable);
	}

	/**
	 * 从数据库读当前用户的论坛。本机刚换过背景的标志只在内存里，重读时保留下来
	 */
	private void loadLocalForumList() {
		// The old entries are copied before reloading so they survive whatever initDataFromDB does
		// to the manager's list.
		List<ForumInfo> oldList = new ArrayList<ForumInfo>(manager.getForumList());
		manager.initDataFromDB();
		for (ForumInfo forum : manager.getForumList()) {
			for (ForumInfo old : oldList) {
				// A forum matches only when both forum id and user id agree; unmatched forums keep
				// the flag read from the database.
				if (old.getForumId() == forum.getForumId() && old.getUserId() == forum.getUserId()) {
					forum.setChangedBG(old.isChangedBG());
				}
			}
		}
	}

	/**
	 * 获取论坛列表，回复在 handleMessage 中处理
	 */
	private void requestForumList() {
		ForumListProtocol protocol = new ForumListProtocol();
		protocol.command = CMD.FORUM_REQ_LIST;
		byte[] data = protocol.clientPack();
		if (data != null) {
			// Type 1 marks a non-chat package, so the msgId of 0 is never used.
			engine.sendPack(new MSPackage(1, 0, data));
			// 本地还没有论坛时才需要等待提示
			if (manager.getForumList().size() == 0) {
				showInProgress(R.string.class_forumlist_loading, true, true);
			}
			// Removing before posting keeps a single timeout pending even when the refresh button
			// is tapped repeatedly.
			timeOutHandler.removeCallbacks(timeOutRunnable);
			timeOutHandler.postDelayed(timeOutRunnable, REQUEST_TIME_OUT);
		}
	}

	/**
	 * @param showRefresh 没有论坛时，true 显示“刷新”（没取到列表），false 显示“没有班级圈”提示
	 */
	private void showForumList(boolean showRefresh) {
		// Guards calls that arrive before onCreateView has found the views, such as an early
		// refresh.
		if (forumList_ll == null) {
			return;
		}
		// Rows are rebuilt from scratch on every call, so unread counts and click listeners always
		// match the current list.
		forumList_ll.removeAllViews();
		List<ForumInfo> list = manager.getForumList();
		if (list.size() == 0) {
			// Empty list: exactly one of the tip and the refresh area is visible, chosen by
			// showRefresh.
			forum_tip_tv.setVisibility(showRefresh ? View.GONE : View.VISIBLE);
			refresh_rl.setVisibility(showRefresh ? View.VISIBLE : View.GONE);
			return;
		}
		forum_tip_tv.setVisibility(View.GONE);
		refresh_rl.setVisibility(View.GONE);

		NoticeCommentManager noticeManager = NoticeCommentManager.getInstance();
		for (final ForumInfo forum : list) {
			View item = mInflater.inflate(R.layout.forum_list_item, forumList_ll, false);
			ImageView forum_iv = (ImageView) item.findViewById(R.id.forum_iv);
			TextView forum_name_tv = (TextView) item.findViewById(R.id.forum_name_tv);
			View forum_reply_rl = item.findViewById(R.id.forum_reply_rl);
			ImageView lastspeaker_iv = (ImageView) item.findViewById(R.id.lastspeaker_iv);
			TextView unReadCnt_tv = (TextView) item.findViewById(R.id.unReadCnt_tv);

			forum_name_tv.setText(forum.getForumName());

			// 论坛封面做图标，没有封面时用默认图
			if (forum.getBackgroundImage() != null && !"".equals(forum.getBackgroundImage())) {
				// A fetcher is created per row, and the same default drawable is passed to
				// loadImage as its fallback.
				ImageFetcherLabour fetcher = new ImageFetcherLabour(engine.getCurActivity());
				fetcher.loadImage(forum.getBackgroundImage(), forum_iv, thumbDimen, thumbDimen, R.drawable.class_forum_bg);
			} else {
				forum_iv.setImageResource(R.drawable.class_forum_bg);
			}

			// 未读评论通知：数量 + 最新评论者头像
			NoticeForumInfo notice = noticeManager.getUnReadNoticeCountAndAvatar(forum.getForumId());
			// A null notice and a zero count are treated alike, and both hide the reply badge.
			if (notice != null && notice.getCount() > 0) {
				forum_reply_rl.setVisibility(View.VISIBLE);
				// Counts above 99 are capped in the text, e.g. 150 shows "99+" and 7 shows "7".
				unReadCnt_tv.setText(notice.getCount() > 99 ? "99+" : notice.getCount() + "");
				// A null last-speaker URL becomes an empty string before setAvartar, which also
				// gets avatar_default_mid as its default.
				setAvartar(notice.getLastSpeakerUrl() == null ? "" : notice.getLastSpeakerUrl(),
						lastspeaker_iv, R.drawable.avatar_default_mid);
			} else {
				forum_reply_rl.setVisibility(View.GONE);
			}

			// forum is final so each row's listener opens its own forum.
			item.findViewById(R.id.forum_item_rl).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openForum(forum);
				}
			});
			forumList_ll.addView(item);
		}
	}

	/**
	 * 进入论坛的话题列表
	 */
	private void openForum(ForumInfo forum) {
		AppLogger.i("dcc", "openForum forumId=" + forum.getForumId());
		TopicListManager topicManager = TopicListManager.getInstance();
		// The topic manager must be filled before the state change below, because the topic screen
		// reads forum id, name and role from it.
		topicManager.setForumId(forum.getForumId());
		topicManager.setForumName(forum.getForumName());
		// 1:普通成员, 2:管理员（可以换封面）
		topicManager.setManagerRole(forum.getRole() == 2);
		// 首次进入显示“正在加载班级圈”
		topicManager.setShowRefresh(true);
		// 先换成这个论坛本地缓存的话题，刷新以它们为锚点
		topicManager.getTopicListForRefresh();
		engine.setState(MS_STATE_FORUM_TOPIC_LIST);
	}

	@Override
	public void handleMessage(Bundle data) {
		// Only ForumListProtocol replies are handled; any other pack routed to this screen is
		// ignored.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof ForumListProtocol) {
			ForumListProtocol protocol = (ForumListProtocol) pack;
			AppLogger.i("dcc", "ForumListScreen handleMessage errorCode=" + protocol.errorCode + ", errorInfo=" + protocol.errorInfo);
			// A reply, whether success or error, ends the wait, so the timer and the progress
			// dialog are both cleared.
			timeOutHandler.removeCallbacks(timeOutRunnable);
			cancelInProgress();
			if (protocol.errorCode == 0) {
				// 列表已由消息服务保存（MessageService.onForumList）
				showForumList(false);
			} else {
				// An empty or null errorInfo gives no toast, but the list is still redrawn with
				// the refresh button.
				if (protocol.errorInfo != null && !"".equals(protocol.errorInfo)) {
					Toast.makeText(engine.getCurActivity(), protocol.errorInfo, Toast.LENGTH_SHORT).show();
				}
				showForumList(true);
			}
		}
	}

	@Override
	public void refresh(boolean init) {
		// 新的评论通知到达（DATA_CHANGE）时更新每行的未读数
		if (manager != null) {
			// Online redraws show the "no forums" tip for an empty list; offline ones show the
			// refresh button.
			showForumList(!checkNetConnected(false));
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onBack() {
		// 从话题列表返回到这里时返回栈顶是话题列表，所以直接回到“我”
		engine.setState(MS_STATE_MYSELF, false);
	}
}
