package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;

/**
 * 顶部下拉的列表：聊天界面（msg_content_list）下拉取更早的消息，通知列表下拉刷新。
 * 头部用负的顶部 padding 藏起来，下拉时露出。
 * 不占用 setOnScrollListener，界面可以自己设置。班级圈列表（PullToRefreshListView）在此之上换了头部。
 */
public class MsgPullListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	protected static final int DONE = 0;
	protected static final int PULL_TO_REFRESH = 1;
	protected static final int RELEASE_TO_REFRESH = 2;
	protected static final int REFRESHING = 3;
	// 手指移动距离与头部露出距离之比
	private static final int RATIO = 3;

	protected View headView;
	private ProgressBar progressBar;
	private TextView tipsTextView;
	private int headHeight;
	private int startY;
	private boolean isRecored = false;
	private int state = DONE;
	// 聊天界面的提示文字与通知列表不同
	private final String pullLabel;
	private final String releaseLabel;
	private final String refreshingLabel;

	private OnRefreshListener refreshListener;

	public MsgPullListView(Context context, AttributeSet attrs) {
		this(context, attrs, R.layout.message_pull_list_head);
	}

	/** headLayout 里的刷新条（head_contentLayout）平时藏起来，下拉时露出 */
	protected MsgPullListView(Context context, AttributeSet attrs, int headLayout) {
		super(context, attrs);
		if (getId() == R.id.msg_content_list) {
			pullLabel = "下拉查看更早的消息";
			releaseLabel = "松开获取消息";
			refreshingLabel = "正在加载...";
		} else {
			pullLabel = "下拉刷新";
			releaseLabel = "松开刷新";
			refreshingLabel = "正在刷新...";
		}
		headView = LayoutInflater.from(context).inflate(headLayout, this, false);
		progressBar = (ProgressBar) headView.findViewById(R.id.pull_to_refresh_progress);
		tipsTextView = (TextView) headView.findViewById(R.id.pull_to_refresh_text);
		View headContentLayout = headView.findViewById(R.id.head_contentLayout);
		headContentLayout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headHeight = headContentLayout.getMeasuredHeight();
		addHeaderView(headView, null, false);
		changeHeaderViewByState();
	}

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
					setState(DONE);
				} else if (state == RELEASE_TO_REFRESH) {
					setState(REFRESHING);
					refreshListener.onRefresh();
				}
				isRecored = false;
				break;
			case MotionEvent.ACTION_MOVE:
				int tempY = (int) event.getY();
				if (!isRecored && isAtTop()) {
					isRecored = true;
					startY = tempY;
				}
				if (state != REFRESHING && isRecored) {
					int pull = (tempY - startY) / RATIO;
					int newState;
					if (pull <= 0) {
						newState = DONE;
					} else if (pull < headHeight) {
						newState = PULL_TO_REFRESH;
					} else {
						newState = RELEASE_TO_REFRESH;
					}
					if (newState != state) {
						setState(newState);
					}
					if (state != DONE) {
						setSelection(0);
						headView.setPadding(0, pull - headHeight, 0, 0);
					}
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	private void setState(int newState) {
		int oldState = state;
		state = newState;
		changeHeaderViewByState();
		onStateChanged(oldState, newState);
	}

	/** 状态变了（头部已更新）之后，子类更新自己的部分 */
	protected void onStateChanged(int oldState, int newState) {
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(releaseLabel);
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(pullLabel);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsTextView.setText(refreshingLabel);
			break;
		default:
			headView.setPadding(0, -headHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsTextView.setText(pullLabel);
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	/** 加载结束：收起头部 */
	public void onRefreshComplete() {
		setState(DONE);
	}
}
