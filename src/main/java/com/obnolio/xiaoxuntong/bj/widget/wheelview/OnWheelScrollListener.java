package com.obnolio.xiaoxuntong.bj.widget.wheelview;

/**
 * Interface definition for a callback to be invoked when whee scrolling started
 * / finished.
 * 
 */
public interface OnWheelScrollListener {
	/**
	 * Callback method to be invoked when scrolling started.
	 * 
	 * @param wheel
	 *            the wheel view whose scrolling is started
	 */
	void onScrollingStarted(WheelView wheel);

	/**
	 * Callback method to be invoked when scrolling finished.
	 * 
	 * @param wheel
	 *            the wheel view whose scrolling is finished
	 */
	void onScrollingFinished(WheelView wheel);
}
