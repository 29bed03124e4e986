/*
 * The footer tracks two visibility values: the last visibility asked for the progress bar and its
 * own visibility. While the footer is hidden, progress-bar requests are only stored, and the
 * stored value is applied when the footer is shown again.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;

/**
 * 列表底部的“更多”，是 R.layout.forum_pull_listview_footer 的根。
 * 列表的 footer 即使 GONE 也照样占高度，所以 setSelfVisible 只隐藏里面的控件，
 * 让自身高度收成 0。
 */
public class TopicListFooterView extends LinearLayout {

	private TextView moreTv;
	private ProgressBar progressBar;
	private int progressVisibility = View.GONE;
	private int selfVisibility = View.VISIBLE;

	public TopicListFooterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		moreTv = (TextView) findViewById(R.id.listview_foot_more);
		progressBar = (ProgressBar) findViewById(R.id.listview_foot_progress);
		// The initial progress visibility comes from the inflated layout, so a later
		// setSelfVisible(VISIBLE) can restore it.
		progressVisibility = progressBar.getVisibility();
	}

	public void setMoreTextContent(String text) {
		moreTv.setText(text);
	}

	public void setProgressBarVisible(int visibility) {
		progressVisibility = visibility;
		// While hidden, the request is only remembered; setSelfVisible applies it later.
		if (selfVisibility == View.VISIBLE) {
			progressBar.setVisibility(visibility);
		}
	}

	public void setSelfVisible(int visibility) {
		selfVisibility = visibility;
		if (visibility == View.VISIBLE) {
			moreTv.setVisibility(View.VISIBLE);
			progressBar.setVisibility(progressVisibility);
		} else {
			// Any value other than VISIBLE, including INVISIBLE, hides both children with GONE, so
			// the footer's height collapses to 0.
			moreTv.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
	}
}
