/*
 * LinearLayout that takes over the touch stream as soon as a second finger goes down, so children
 * keep single-finger touches while multi-touch gestures go to this layout's own handling.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MsLinearLayout extends LinearLayout {

    public MsLinearLayout(Context context) {
        this(context, null);
    }

    public MsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = false;
        // Masking with ACTION_MASK strips the pointer index bits, so ACTION_POINTER_DOWN matches
        // whichever finger is added.
        switch (ev.getAction() & MotionEvent.ACTION_MASK) {
      // 产生第二个触摸点时的down动作
            case MotionEvent.ACTION_POINTER_DOWN:
                result = true;
                break;
            default:
                result = super.onInterceptTouchEvent(ev);
                break;
        }
        return result;
    }

 }
