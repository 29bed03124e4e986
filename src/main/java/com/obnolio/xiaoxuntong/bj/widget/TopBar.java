/*
 * The shared title-bar children are inflated into this view and kept as references, and the
 * getters hand them to screens to set text and click handlers. setMode only switches which buttons
 * are visible. onMeasure forces a fixed 48 dp height unless the layout gives an exact height.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;

/**
 * 标题栏。子控件来自 R.layout.top（merge 根，直接挂在本 RelativeLayout 下，
 * 所以调用者可以用 RelativeLayout.LayoutParams 改右按钮的位置）。
 * 模式 0：标题 + 功能菜单按钮；1：返回 + 标题 + 右按钮（默认）；2：网页后退/关闭 + 标题 + 右按钮。
 */
public class TopBar extends RelativeLayout {

	private View leftBtn;
	private Button rightBtn;
	private TextView title;
	private View actionBtn;
	private View webBackBtn;
	private View webCloseBtn;
	private int defaultHeight;

	public TopBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.top, this, true);
		leftBtn = findViewById(R.id.left_btn);
		rightBtn = (Button) findViewById(R.id.right_btn);
		title = (TextView) findViewById(R.id.title);
		actionBtn = findViewById(R.id.action);
		webBackBtn = findViewById(R.id.web_back_btn);
		webCloseBtn = findViewById(R.id.web_close_btn);
		// 布局里没给背景时用默认的标题栏颜色
		if (getBackground() == null) {
			setBackgroundColor(0xFF2E8BE6);
		}
		// 48 dp is rounded to the nearest pixel. At density 1.33, 63.84 + 0.5 gives 64.
		defaultHeight = (int) (48 * getResources().getDisplayMetrics().density + 0.5f);
		// Mode 1 is applied here, so the buttons have a consistent visibility before any caller
		// touches them.
		setMode(1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 布局没给定高度（wrap_content）时用默认高度，否则靠底/居中的子控件会把高度撑满
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
			// AT_MOST and UNSPECIFIED are both replaced by the default height. An EXACTLY spec,
			// from match_parent or a fixed height, passes through unchanged.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(defaultHeight, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * 切换标题栏样式，只改各按钮的显示状态，调用者之后仍可单独调整。
	 */
	public void setMode(int mode) {
		// Mode 0 shows only the action button; mode 1 shows the left and right buttons; mode 2
		// shows the right button plus web back and close. Any other value behaves like mode 1, and
		// the title is never touched.
		leftBtn.setVisibility(mode == 0 || mode == 2 ? View.GONE : View.VISIBLE);
		rightBtn.setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
		actionBtn.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);
		int web = mode == 2 ? View.VISIBLE : View.GONE;
		webBackBtn.setVisibility(web);
		webCloseBtn.setVisibility(web);
	}

	public TextView getTilte() {
		return title;
	}

	public View getLeftBtn() {
		return leftBtn;
	}

	public Button getRightBtn() {
		return rightBtn;
	}

	public View getActionBtn() {
		return actionBtn;
	}

	public View getWebBackBtn() {
		return webBackBtn;
	}

	public View getWebCloseBtn() {
		return webCloseBtn;
	}
}
