/*
 * RelativeLayout with the same intercept rule as MsLinearLayout: a second touch point makes it
 * claim the gesture, while every other event falls back to the standard intercept logic.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class MsRelativeLayout extends RelativeLayout {
    public MsRelativeLayout(Context context) {
        this(context, null);
    }

    public MsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
            //处理第2个手指按下事件
            // 产生第二个触摸点时的down动作
            case MotionEvent.ACTION_POINTER_DOWN:
            	// Returning true makes the framework send a cancel to the child that held the
            	// touch and route later events of this gesture to this layout's onTouchEvent.
            	result = true;
                break;
            default:
                result = super.onInterceptTouchEvent(ev);
                break;
        }
        return result;
    }
}
