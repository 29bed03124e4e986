/*
 * Adds no behaviour of its own; all measuring and display come from MSGridView.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 列表条目里的缩略图网格：按全部行的高度显示，自身不滚动。
 */
public class ThumbnailImagesGridView extends MSGridView {

	public ThumbnailImagesGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
