/*
 * The text view and its movement method work together through linkHit. onTouchEvent clears the
 * flag, then lets the superclass run the movement method, which sets the flag only when the touch
 * lands on a ClickableSpan. The flag becomes the return value, so touches outside spans are not
 * consumed and reach the parent row. If the view has no LocalLinkMovementMethod, linkHit stays
 * false and every touch is passed on.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 评论文字：点到 ClickableSpan（作者、被回复人）时由本控件处理，
 * 点到其他地方时不消费事件，让列表行收到点击和长按。
 * 需要配合 LocalLinkMovementMethod 使用。
 */
public class TextViewFixTouchConsume extends TextView {

	private boolean linkHit;

	public TextViewFixTouchConsume(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		linkHit = false;
		// The superclass runs the installed movement method, which may set linkHit. The
		// superclass's return value is ignored.
		super.onTouchEvent(event);
		if (!linkHit) {
			// 没点到链接：事件交给上层，本控件不留按下/长按状态
			cancelLongPress();
			setPressed(false);
		}
		return linkHit;
	}

	public static class LocalLinkMovementMethod extends LinkMovementMethod {
		private static LocalLinkMovementMethod sInstance;

		/**
		 * Returns one shared instance, created on the first call. The method keeps no per-view
		 * state except the linkHit flag it writes on the widget.
		 */
		public static LocalLinkMovementMethod getInstance_2() {
			if (sInstance == null) {
				sInstance = new LocalLinkMovementMethod();
			}
			return sInstance;
		}

		@Override
		public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
			int action = event.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
				// The touch is turned into layout coordinates by removing the padding and adding
				// the scroll. For example, a touch at x 50 with total left padding 10 and scrollX
				// 0 gives 40.
				int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
				int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
				Layout layout = widget.getLayout();
				ClickableSpan[] link = new ClickableSpan[0];
				if (layout != null) {
					int line = layout.getLineForVertical(y);
					// The horizontal check keeps a tap in the empty space after a short line from
					// matching the span at that line's last offset.
					if (x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)) {
						int off = layout.getOffsetForHorizontal(line, x);
						link = buffer.getSpans(off, off, ClickableSpan.class);
					}
				}
				// On DOWN the span's text is selected as a highlight; on UP the span's onClick
				// runs. Only the first span found at the offset is used.
				if (link.length != 0) {
					if (action == MotionEvent.ACTION_UP) {
						link[0].onClick(widget);
					} else {
						Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
					}
					if (widget instanceof TextViewFixTouchConsume) {
						((TextViewFixTouchConsume) widget).linkHit = true;
					}
					return true;
				}
				// The highlight is cleared and Touch still handles scrolling, but the method
				// returns false, so the view reports the touch as not handled.
				Selection.removeSelection(buffer);
				Touch.onTouchEvent(widget, buffer, event);
				return false;
			}
			// Moves and other actions go to Touch for scrolling, and its result is returned.
			return Touch.onTouchEvent(widget, buffer, event);
		}
	}
}
