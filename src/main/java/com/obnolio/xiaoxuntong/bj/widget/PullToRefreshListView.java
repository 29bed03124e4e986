package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 班级圈列表：头部有背景图、头像块和新评论提示块，顶部下拉刷新。
 * 刷新条（head_contentLayout）平时用负的顶部 padding 藏起来，下拉时露出。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** 一次触摸变成了下拉时通知，界面据此忽略随后的长按 */
	public interface NotifyMovedListener {
		void notifyMoved();
	}

	public interface ForumOnScrollListener {
		void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

		void onScrollStateChanged(AbsListView view, int scrollState);
	}

	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	// 手指移动距离与刷新条露出距离之比
	private static final int RATIO = 3;

	private View headView;
	private View headContentLayout;
	private ImageView arrowImageView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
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

	private int headContentHeight;
	private int startY;
	private boolean isRecored = false;
	private boolean isBack = false;
	private int state = DONE;

	private OnRefreshListener refreshListener;
	private NotifyMovedListener movedListener;
	private ForumOnScrollListener forumOnScrollListener;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headView = LayoutInflater.from(context).inflate(R.layout.forum_pull_listview_head, this, false);
		headContentLayout = headView.findViewById(R.id.head_contentLayout);
		arrowImageView = (ImageView) headView.findViewById(R.id.pull_to_refresh_image);
		progressBar = (ProgressBar) headView.findViewById(R.id.pull_to_refresh_progress);
		tipsTextView = (TextView) headView.findViewById(R.id.pull_to_refresh_text);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.tv_pull_to_refresh_time);
		headerBgIv = (ImageView) headView.findViewById(R.id.header_bg_iv);
		portraitLayout = headView.findViewById(R.id.portrait_ll);
		portraitIv = (ImageView) headView.findViewById(R.id.portrait_iv);
		portraitTv = (TextView) headView.findViewById(R.id.portrait_tv);
		noticeMsgLayout = headView.findViewById(R.id.notice_msg_ll);
		noticeAvatarIv = (ImageView) headView.findViewById(R.id.notice_msg_avatar_iv);
		noticeMsgTv = (TextView) headView.findViewById(R.id.notice_msg_tv);

		measureView(headContentLayout);
		headContentHeight = headContentLayout.getMeasuredHeight();
		headView.setPadding(0, -headContentHeight, 0, 0);
		addHeaderView(headView, null, false);
		super.setOnScrollListener(this);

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
		changeHeaderViewByState();
	}

	private static void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int childHeightSpec;
		if (p.height > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(p.height, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}

	/** 列表是否停在最顶上（头部完全可见） */
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (refreshListener != null) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (isAtTop() && !isRecored) {
					isRecored = true;
					startY = (int) event.getY();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (state == PULL_TO_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				} else if (state == RELEASE_TO_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					refreshListener.onRefresh();
				}
				isRecored = false;
				isBack = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!isRecored && isAtTop()) {
					isRecored = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecored) {
					int pull = (tempY - startY) / RATIO;
					if (state == RELEASE_TO_REFRESH) {
						setSelection(0);
						if (pull < headContentHeight && pull > 0) {
							state = PULL_TO_REFRESH;
							isBack = true;
							changeHeaderViewByState();
						} else if (pull <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == PULL_TO_REFRESH) {
						setSelection(0);
						if (pull >= headContentHeight) {
							state = RELEASE_TO_REFRESH;
							changeHeaderViewByState();
						} else if (pull <= 0) {
							state = DONE;
							changeHeaderViewByState();
						}
					} else if (state == DONE && pull > 0) {
						state = PULL_TO_REFRESH;
						changeHeaderViewByState();
						if (movedListener != null) {
							movedListener.notifyMoved();
						}
					}
					if (state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH) {
						headView.setPadding(0, pull - headContentHeight, 0, 0);
					}
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextView.setText("松开刷新");
			break;
		case PULL_TO_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextView.setText("下拉刷新");
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextView.setText("正在刷新...");
			break;
		default:
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextView.setText("下拉刷新");
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setMovedListener(NotifyMovedListener listener) {
		movedListener = listener;
	}

	public void setForumOnScrollListener(ForumOnScrollListener listener) {
		forumOnScrollListener = listener;
	}

	/** 刷新结束：收起刷新条并记下更新时间 */
	public void onRefreshComplete() {
		state = DONE;
		lastUpdatedTextView.setText("最近更新: "
				+ new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
		lastUpdatedTextView.setVisibility(View.VISIBLE);
		changeHeaderViewByState();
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
