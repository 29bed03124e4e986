/*
 * One platform scroller is wrapped behind a single API. Exactly one of the two fields is non-null,
 * and every method checks mOverScroller to pick which one to call.
 */
package com.obnolio.xiaoxuntong.bj.widget.photoview;

import android.content.Context;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.widget.OverScroller;
import android.widget.Scroller;

/**
 * 惯性滑动的滚动器：2.3 及以上用 OverScroller，更早的用 Scroller（不支持越界距离）。
 */
public class ScrollerProxy {
	private OverScroller mOverScroller;
	private Scroller mScroller;

	private ScrollerProxy(Context context) {
		// The choice is made once per instance from the SDK level.
		if (VERSION.SDK_INT < VERSION_CODES.GINGERBREAD) {
			mScroller = new Scroller(context);
		} else {
			mOverScroller = new OverScroller(context);
		}
	}

	public static ScrollerProxy getScroller(Context context) {
		// Every call builds a new instance; nothing is shared between callers.
		return new ScrollerProxy(context);
	}

	public boolean computeScrollOffset() {
		// Returns true while the scroller still has motion to compute, and updates the positions
		// read by getCurrX and getCurrY.
		return mOverScroller != null ? mOverScroller.computeScrollOffset() : mScroller.computeScrollOffset();
	}

	public void fling(int startX, int startY, int velocityX, int velocityY, int minX, int maxX, int minY,
			int maxY, int overX, int overY) {
		if (mOverScroller != null) {
			mOverScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY, overX, overY);
		} else {
			// Scroller.fling has no overscroll parameters, so overX and overY are dropped on this
			// path.
			mScroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
		}
	}

	public void forceFinished(boolean finished) {
		if (mOverScroller != null) {
			mOverScroller.forceFinished(finished);
		} else {
			mScroller.forceFinished(finished);
		}
	}

	public int getCurrX() {
		return mOverScroller != null ? mOverScroller.getCurrX() : mScroller.getCurrX();
	}

	public int getCurrY() {
		return mOverScroller != null ? mOverScroller.getCurrY() : mScroller.getCurrY();
	}
}
