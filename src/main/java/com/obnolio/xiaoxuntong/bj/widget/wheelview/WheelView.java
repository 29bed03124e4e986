/*
 * The state is currentItem plus scrollingOffset. Touches go to a GestureDetector: drags call
 * doScroll directly, while flings and the final snap drive a Scroller. scrollRunnable feeds the
 * Scroller's progress into doScroll frame by frame. doScroll turns whole item heights of offset
 * into item changes through setCurrentItem, which notifies listeners, and onDraw lays out the rows
 * around the centre shifted by the remaining offset. justify snaps to the nearest item when a
 * gesture ends.
 */
package com.obnolio.xiaoxuntong.bj.widget.wheelview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择器：显示 adapter 的各项，中间一行是当前项，可带单位（label），可循环。
 * 拖动或甩动后停在最近的一项，当前项变化时通知 OnWheelChangedListener（旧值、新值为下标）。
 */
public class WheelView extends View {

	/** 文字大小（像素），调用者可在布局前直接修改 */
	public int TEXT_SIZE;

	/**
	 * This value sets only the measured height; onDraw draws as many rows as fit.
	 */
	private static final int VISIBLE_ITEMS = 5;
	private static final int VALUE_TEXT_COLOR = 0xFF222222;
	private static final int ITEM_TEXT_COLOR = 0xFF777777;
	private static final int CENTER_LINE_COLOR = 0xFFCCCCCC;
	private static final int SCROLL_DURATION = 300;

	private WheelAdapter adapter;
	private int currentItem = 0;
	private boolean isCyclic = false;
	private String label;
	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint();
	private final float density;

	// 内容相对当前项的偏移（像素），正数为向下拖
	private int scrollingOffset = 0;
	private final GestureDetector gestureDetector;
	private final Scroller scroller;
	private int lastScrollY;
	/**
	 * The flag tells a snap apart from a fling in scrollRunnable. A finished fling is followed by
	 * a snap, while a finished snap is not.
	 */
	private boolean isJustifying = false;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		TEXT_SIZE = (int) (20 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		linePaint.setColor(CENTER_LINE_COLOR);
		linePaint.setStrokeWidth(Math.max(1, density));
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Touching down stops any fling or snap in progress, so the finger takes over.
				scroller.forceFinished(true);
				removeCallbacks(scrollRunnable);
				isJustifying = false;
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is the previous position minus the current one, so moving the finger
				// down gives a positive delta.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (adapter == null) {
					return false;
				}
				int itemHeight = getItemHeight();
				// In a non-cyclic wheel, the content may move down at most to item 0 and up at
				// most to the last item. With 10 items, current item 3 and height 40, maxY is 120
				// and minY is -240. Both are shifted by the current offset because the fling
				// starts at 0.
				int maxY = isCyclic ? 0x3FFFFFFF : currentItem * itemHeight;
				int minY = isCyclic ? -0x3FFFFFFF : -(adapter.getItemsCount() - 1 - currentItem) * itemHeight;
				lastScrollY = 0;
				// lastScrollY is reset so scrollRunnable measures deltas from the fling's starting
				// point.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, minY - scrollingOffset, maxY - scrollingOffset);
				post(scrollRunnable);
				return true;
			}
		});
		// Long press is turned off, so holding the finger still does not end the drag.
		gestureDetector.setIsLongpressEnabled(false);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		// The offset is reset but currentItem is kept as it is.
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/** 设置当前项；超出范围时循环滚轮取模，否则忽略 */
	public void setCurrentItem(int index) {
		// With no adapter or no items, the call is ignored.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		int count = adapter.getItemsCount();
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			// With 12 items, -1 becomes 11 and 13 becomes 1.
			index %= count;
			if (index < 0) {
				index += count;
			}
		}
		// Listeners run only on a real change, in the order they were added, and receive the old
		// and new index.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	private int getItemHeight() {
		// An item is twice the text height and at least 1, so the divisions in doScroll and onDraw
		// never divide by zero.
		return Math.max(1, TEXT_SIZE * 2);
	}

	/** 第 index 项的文字，循环时取模，范围外为 null */
	private String getItemText(int index) {
		int count = adapter.getItemsCount();
		if (count == 0) {
			return null;
		}
		if (isCyclic) {
			index %= count;
			if (index < 0) {
				index += count;
			}
		} else if (index < 0 || index >= count) {
			return null;
		}
		return adapter.getItem(index);
	}

	private float getMaxTextWidth() {
		int len = adapter != null ? adapter.getMaximumLength() : 2;
		// The width is estimated as the width of the digit 0 times the longest item length. With
		// no adapter, 2 characters are assumed.
		return Math.max(1, len) * textPaint.measureText("0");
	}

	private float getLabelWidth() {
		return label != null && label.length() > 0 ? textPaint.measureText(label) + 4 * density : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		textPaint.setTextSize(TEXT_SIZE);
		// 24 dp of slack is added around the text and label. resolveSize still honours the
		// parent's limits.
		int width = (int) (getMaxTextWidth() + getLabelWidth() + 24 * density) + getPaddingLeft() + getPaddingRight();
		int height = getItemHeight() * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w = getWidth();
		int h = getHeight();
		int itemHeight = getItemHeight();
		float centerY = h / 2f;
		// 中间当前项的上下分隔线
		canvas.drawLine(0, centerY - itemHeight / 2f, w, centerY - itemHeight / 2f, linePaint);
		canvas.drawLine(0, centerY + itemHeight / 2f, w, centerY + itemHeight / 2f, linePaint);
		// The centre lines are drawn even when there is nothing to show.
		if (adapter == null || adapter.getItemsCount() == 0 || itemHeight <= 0) {
			return;
		}
		textPaint.setTextSize(TEXT_SIZE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		float maxTextWidth = getMaxTextWidth();
		// The text block plus the label is centred in the width, and each item is centred within
		// the text part.
		float blockLeft = (w - maxTextWidth - getLabelWidth()) / 2;
		float textX = blockLeft + maxTextWidth / 2;
		float baselineShift = -(textPaint.ascent() + textPaint.descent()) / 2;
		// For a height of 200 and an item height of 40, half is 4, so rows -4..4 are tried. The 2
		// spare rows cover rows that slide in with the offset.
		int half = h / itemHeight / 2 + 2;
		for (int i = -half; i <= half; i++) {
			String text = getItemText(currentItem + i);
			if (text == null) {
				continue;
			}
			float y = centerY + i * itemHeight + scrollingOffset;
			float distance = Math.abs(y - centerY);
			// Only the row within half an item of the centre gets the full value colour.
			if (distance < itemHeight / 2f) {
				textPaint.setColor(VALUE_TEXT_COLOR);
			} else {
				// 离中间越远越淡
				int alpha = (int) (255 * Math.max(0.15f, 1 - distance / centerY));
				textPaint.setColor((ITEM_TEXT_COLOR & 0x00FFFFFF) | (alpha << 24));
			}
			canvas.drawText(text, textX, y + baselineShift, textPaint);
		}
		if (label != null && label.length() > 0) {
			textPaint.setColor(VALUE_TEXT_COLOR);
			textPaint.setTextAlign(Paint.Align.LEFT);
			canvas.drawText(label, blockLeft + maxTextWidth + 4 * density, centerY + baselineShift, textPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The event is still consumed when there are no items, so the parent does not receive it.
		if (adapter == null || adapter.getItemsCount() == 0) {
			return true;
		}
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN) {
			ViewParent parent = getParent();
			if (parent != null) {
				// The parent may not take over a vertical drag that starts here.
				parent.requestDisallowInterceptTouchEvent(true);
			}
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		// A tap or a drag without a fling returns false on UP and snaps here. A fling returns
		// true, and its runnable snaps once it finishes. CANCEL always snaps.
		if ((action == MotionEvent.ACTION_UP && !handled) || action == MotionEvent.ACTION_CANCEL) {
			justify();
		}
		return true;
	}

	/** 滚动 delta 像素，越过整项时换当前项 */
	private void doScroll(int delta) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		scrollingOffset += delta;
		int itemHeight = getItemHeight();
		// Integer division truncates toward zero. With height 40, offset 95 and current item 5,
		// count is 2, pos is 3 and 15 px remain.
		int count = scrollingOffset / itemHeight;
		int pos = currentItem - count;
		int itemsCount = adapter.getItemsCount();
		if (isCyclic) {
			pos %= itemsCount;
			if (pos < 0) {
				pos += itemsCount;
			}
		} else if (pos < 0) {
			count = currentItem;
			pos = 0;
		} else if (pos >= itemsCount) {
			count = currentItem - itemsCount + 1;
			pos = itemsCount - 1;
		}
		// The offset is saved before setCurrentItem runs the listeners, and the new offset is
		// computed from this saved value.
		int offset = scrollingOffset;
		if (pos != currentItem) {
			setCurrentItem(pos);
		} else {
			invalidate();
		}
		scrollingOffset = offset - count * itemHeight;
		// 非循环时到头最多拉出半个控件高
		int limit = Math.max(itemHeight, getHeight() / 2);
		scrollingOffset = Math.max(-limit, Math.min(limit, scrollingOffset));
	}

	/** 停到最近的一项 */
	private void justify() {
		if (adapter == null) {
			return;
		}
		int itemHeight = getItemHeight();
		int offset = scrollingOffset;
		int distance;
		// With height 40, an offset of 25 past half an item, with a previous item available,
		// scrolls 15 more to 40. doScroll turns that into the previous item at offset 0. An offset
		// of 15 scrolls back by -15.
		if (offset > itemHeight / 2 && (isCyclic || currentItem > 0)) {
			distance = itemHeight - offset;
		} else if (offset < -itemHeight / 2 && (isCyclic || currentItem < adapter.getItemsCount() - 1)) {
			distance = -itemHeight - offset;
		} else {
			distance = -offset;
		}
		if (distance != 0) {
			isJustifying = true;
			lastScrollY = 0;
			// The scroll runs from 0 to distance, and scrollRunnable turns the positions into
			// deltas.
			scroller.startScroll(0, 0, 0, distance, SCROLL_DURATION);
			post(scrollRunnable);
		} else {
			isJustifying = false;
			invalidate();
		}
	}

	private final Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			// The Scroller gives absolute positions, so only the change since the last frame is
			// passed on.
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			if (more && !scroller.isFinished()) {
				post(this);
			} else if (isJustifying) {
				isJustifying = false;
				// A leftover of 1 px from rounding is cleared, so the rows rest exactly on the
				// grid.
				if (scrollingOffset != 0 && Math.abs(scrollingOffset) < 2) {
					scrollingOffset = 0;
				}
				invalidate();
			} else {
				// A finished fling is followed by a snap, so the wheel always comes to rest on an
				// item.
				justify();
			}
		}
	};
}
