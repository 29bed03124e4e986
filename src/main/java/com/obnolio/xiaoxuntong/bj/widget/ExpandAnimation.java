package com.obnolio.xiaoxuntong.bj.widget;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * 展开/收起动画：把 LinearLayout 子控件的 bottomMargin 在 -高度（收起，GONE）和 0（展开，VISIBLE）之间变化。
 * 方向由控件当前状态决定：可见则收起，否则展开。
 */
public class ExpandAnimation extends Animation {

	private final View mAnimatedView;
	private final LinearLayout.LayoutParams mViewLayoutParams;
	private final int mMarginStart;
	private final int mMarginEnd;
	private final boolean mIsVisibleAfter;
	private boolean mWasEndedAlready = false;

	public ExpandAnimation(View view, int duration) {
		setDuration(duration);
		mAnimatedView = view;
		mViewLayoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
		boolean opened = view.getVisibility() == View.VISIBLE && mViewLayoutParams.bottomMargin >= 0;
		int height = view.getHeight();
		if (height <= 0) {
			view.measure(0, 0);
			height = view.getMeasuredHeight();
		}
		if (opened) {
			mMarginStart = mViewLayoutParams.bottomMargin;
			mMarginEnd = -height;
		} else {
			mMarginStart = -height;
			mMarginEnd = 0;
		}
		mIsVisibleAfter = !opened;
		// 动画期间控件要可见，否则不会绘制也就不会运行
		mViewLayoutParams.bottomMargin = mMarginStart;
		view.setVisibility(View.VISIBLE);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		super.applyTransformation(interpolatedTime, t);
		if (interpolatedTime < 1.0f) {
			mViewLayoutParams.bottomMargin = mMarginStart + (int) ((mMarginEnd - mMarginStart) * interpolatedTime);
			mAnimatedView.requestLayout();
		} else if (!mWasEndedAlready) {
			mViewLayoutParams.bottomMargin = mMarginEnd;
			mAnimatedView.requestLayout();
			if (!mIsVisibleAfter) {
				mAnimatedView.setVisibility(View.GONE);
			}
			mWasEndedAlready = true;
		}
	}
}
