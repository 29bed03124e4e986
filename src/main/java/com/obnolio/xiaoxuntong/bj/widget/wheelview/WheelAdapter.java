package com.obnolio.xiaoxuntong.bj.widget.wheelview;

/**
 * Wheel adapter.
 * 
 */
public interface WheelAdapter {

	/** The item in this wheel */
	public String getItem(int index);

	/** Length in this wheel */
	public int getItemsCount();

	/** Maximum length of text in this wheel */
	public int getMaximumLength();

}
