package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.Vector;

/**
 * 联系人列表右侧的字母索引条，手指按下或滑过时报告当前字母。
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private Vector<String> letters = new Vector<String>();
	private OnTouchingLetterChangedListener listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	// 当前按住的字母下标，-1 为没有
	private int choose = -1;
	private boolean showBkg = false;
	private final float maxItemHeight;

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		maxItemHeight = 20 * density;
		paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setFakeBoldText(true);
	}

	public void setLetter(Vector<String> letters) {
		this.letters = letters != null ? letters : new Vector<String>();
		choose = -1;
		invalidate();
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	/** 每个字母占的高度：放得下时固定高度并整体居中，放不下时均分 */
	private float itemHeight() {
		int n = letters.size();
		if (n == 0) {
			return maxItemHeight;
		}
		return Math.min(maxItemHeight, (float) getHeight() / n);
	}

	private float top() {
		return (getHeight() - itemHeight() * letters.size()) / 2;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBkg) {
			canvas.drawColor(0x40000000);
		}
		float h = itemHeight();
		float top = top();
		float x = getWidth() / 2f;
		float baseline = h / 2 - (paint.ascent() + paint.descent()) / 2;
		for (int i = 0; i < letters.size(); i++) {
			paint.setColor(i == choose ? 0xFF3399FF : 0xFF666666);
			canvas.drawText(letters.get(i), x, top + h * i + baseline, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			showBkg = false;
			choose = -1;
			invalidate();
			return true;
		}
		showBkg = true;
		float h = itemHeight();
		if (h <= 0) {
			return true;
		}
		int index = (int) Math.floor((event.getY() - top()) / h);
		if (index >= 0 && index < letters.size() && index != choose) {
			choose = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(letters.get(index));
			}
		}
		invalidate();
		return true;
	}
}
