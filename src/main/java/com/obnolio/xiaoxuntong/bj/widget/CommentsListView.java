package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 话题条目里的评论列表：量出全部行的高度，自身不滚动（由外层列表滚动）。
 */
public class CommentsListView extends ListView {

	public CommentsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST 加上足够大的高度，ListView 会量出所有行的总高度
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
