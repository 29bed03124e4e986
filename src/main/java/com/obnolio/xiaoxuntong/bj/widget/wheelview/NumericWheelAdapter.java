/*
 * An index is turned into min + index as text, and the count covers both ends.
 */
package com.obnolio.xiaoxuntong.bj.widget.wheelview;

/**
 * 整数 min..max 的滚轮数据。
 */
public class NumericWheelAdapter implements WheelAdapter {

	private final int minValue;
	private final int maxValue;

	public NumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	@Override
	public String getItem(int index) {
		// For 1..12, index 0 gives "1", index 11 gives "12", and index 12 gives null.
		if (index >= 0 && index < getItemsCount()) {
			return Integer.toString(minValue + index);
		}
		return null;
	}

	@Override
	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	@Override
	public int getMaximumLength() {
		// For -5..10, the largest absolute value is 10, which has 2 digits, plus 1 for the sign
		// gives 3.
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int len = Integer.toString(max).length();
		if (minValue < 0) {
			len++;
		}
		return len;
	}
}
