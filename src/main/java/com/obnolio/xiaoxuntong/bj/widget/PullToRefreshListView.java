/*
 * Header views are found once in the constructor: the arrow, the last-update text, the background
 * image, the portrait block and the new-comment notice block. Screens then fill them through the
 * getters and setters. The superclass reports refresh-state changes through onStateChanged. There
 * the arrow is turned with one of two rotate animations, and the first move out of DONE is passed
 * to NotifyMovedListener. The list registers itself as its own scroll listener and forwards both
 * scroll callbacks to the optional ForumOnScrollListener, so callers get scroll events through
 * setForumOnScrollListener.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 班级圈列表：头部有背景图、头像块和新评论提示块，顶部下拉刷新（下拉的处理在 MsgPullListView）。
 * 刷新条另有箭头和最近更新时间。
 */
public class PullToRefreshListView extends MsgPullListView implements AbsListView.OnScrollListener {

	/** 界面按本类的名字实现它 */
	public interface OnRefreshListener extends MsgPullListView.OnRefreshListener {
	}

	/** 一次触摸变成了下拉时通知，界面据此忽略随后的长按 */
	public interface NotifyMovedListener {
		void notifyMoved();
	}

	/**
	 * Has the same two callbacks as AbsListView.OnScrollListener, because the list keeps the real
	 * scroll-listener slot for itself and passes events on through this interface.
	 */
	public interface ForumOnScrollListener {
		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

		void onScrollStateChanged(AbsListView view, int scrollState);
	}

	private ImageView arrowImageView;
	private TextView lastUpdatedTextView;
	private ImageView headerBgIv;
	private View portraitLayout;
	private ImageView portraitIv;
	private TextView portraitTv;
	private View noticeMsgLayout;
	private ImageView noticeAvatarIv;
	private TextView noticeMsgTv;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	private NotifyMovedListener movedListener;
	private ForumOnScrollListener forumOnScrollListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		// headView is already set when the superclass constructor returns, so the lookups below
		// can run at once. Every id must exist in forum_pull_listview_head, otherwise the matching
		// field is null.
		super(context, attrs, R.layout.forum_pull_listview_head);
		arrowImageView = (ImageView) headView.findViewById(R.id.pull_to_refresh_image);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.tv_pull_to_refresh_time);
		headerBgIv = (ImageView) headView.findViewById(R.id.header_bg_iv);
		portraitLayout = headView.findViewById(R.id.portrait_ll);
		portraitIv = (ImageView) headView.findViewById(R.id.portrait_iv);
		portraitTv = (TextView) headView.findViewById(R.id.portrait_tv);
		noticeMsgLayout = headView.findViewById(R.id.notice_msg_ll);
		noticeAvatarIv = (ImageView) headView.findViewById(R.id.notice_msg_avatar_iv);
		noticeMsgTv = (TextView) headView.findViewById(R.id.notice_msg_tv);
		// This calls the superclass setter directly, so this class's own onScroll and
		// onScrollStateChanged receive the list's events and hand them on.
		super.setOnScrollListener(this);

		// The arrow turns half a turn around its own centre in 250 ms, and setFillAfter keeps it
		// pointing the new way after the animation ends. The reverse turn below takes 200 ms.
		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);
		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);
	}

	@Override
	protected void onStateChanged(int oldState, int newState) {
		// Clearing first drops any kept rotation. A change that starts no animation here, such as
		// RELEASE_TO_REFRESH to DONE, therefore leaves the arrow unrotated.
		arrowImageView.clearAnimation();
		arrowImageView.setVisibility(newState == REFRESHING ? View.GONE : View.VISIBLE);
		if (newState == RELEASE_TO_REFRESH) {
			arrowImageView.startAnimation(animation);
		} else if (newState == PULL_TO_REFRESH && oldState == RELEASE_TO_REFRESH) {
			arrowImageView.startAnimation(reverseAnimation);
		}
		// This fires only on the step out of DONE, so the listener hears once per pull gesture and
		// not on each later state change.
		if (oldState == DONE && newState != DONE && movedListener != null) {
			movedListener.notifyMoved();
		}
	}

	public void setMovedListener(NotifyMovedListener listener) {
		movedListener = listener;
	}

	public void setForumOnScrollListener(ForumOnScrollListener listener) {
		forumOnScrollListener = listener;
	}

	/** 刷新结束：收起刷新条并记下更新时间 */
	@Override
	public void onRefreshComplete() {
		// The text uses month-day hour:minute in the default locale. It is made visible here
		// because this is the only place the text is filled.
		lastUpdatedTextView.setText("最近更新: "
				+ new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
		lastUpdatedTextView.setVisibility(View.VISIBLE);
		super.onRefreshComplete();
	}

	public ImageView getHeaderBackgroundView() {
		return headerBgIv;
	}

	public void setPortraitLayoutVisible(int visibility) {
		portraitLayout.setVisibility(visibility);
	}

	public ImageView getPortraitImageView() {
		return portraitIv;
	}

	public void setPortraitText(String text) {
		portraitTv.setText(text);
	}

	public void setNoticeCommentLayoutVisible(int visibility) {
		noticeMsgLayout.setVisibility(visibility);
	}

	public void setNoticeCommentText(int count) {
		// For example, a count of 3 shows "3条新消息".
		noticeMsgTv.setText(count + "条新消息");
	}

	public ImageView getNoticeAvatarImageView() {
		return noticeAvatarIv;
	}

	public View getNoticeCommentLayout() {
		return noticeMsgLayout;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With no listener set, scroll events are dropped.
		if (forumOnScrollListener != null) {
			forumOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (forumOnScrollListener != null) {
			forumOnScrollListener.onScrollStateChanged(view, scrollState);
		}
	}
}
