/*
 * ViewPager whose touch interception can be switched off at run time, and which treats an
 * IllegalArgumentException from the pager's own intercept logic as a refusal to intercept.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class MyViewPage extends ViewPager{

    private boolean willInterceptTouch = true;
	public MyViewPage(Context context) {
		super(context);
	}

	public MyViewPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	
	/**
	 * 返回 是否要拦截事件
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When disabled, the result stays false and super is never asked, so children receive
		// every event and the pager cannot take over a drag by intercepting.
		boolean result = willInterceptTouch;
		if (willInterceptTouch) {
			try {
				result = super.onInterceptTouchEvent(ev);
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
				result = false;
			}
		}
		return result;
	}

    /**
     * 是否拦截touch事件
     * @param willInterceptTouch
     */
    public void setWillInterceptTouch(boolean willInterceptTouch) {
        // Takes effect on the next intercept call; a gesture already in progress is not reset.
        this.willInterceptTouch = willInterceptTouch;
    }

    public boolean isWillInterceptTouch() {
        return willInterceptTouch;
    }
}
