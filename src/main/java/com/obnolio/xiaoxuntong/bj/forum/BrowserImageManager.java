/*
 * Lazily created single instance that keeps an image list together with a topic index and an image
 * index. One screen can set these values and a later screen can read them back. The list reference
 * is stored and returned as given, and neither index is checked against the list's size.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import java.util.List;

public class BrowserImageManager {

	private static BrowserImageManager	manager		= null;

	private List<TopicImageInfo>		imageList	= null;

	/**
	 * Both indexes start at 0 and keep their last value until they are set again.
	 */
	private int							topicIndex	= 0;

	private int							imageIndex	= 0;

	private BrowserImageManager() {

	}

	public static BrowserImageManager getInstance() {
		if (manager == null) {
			manager = new BrowserImageManager();
		}

		return manager;
	}

	public int getTopicIndex() {
		return topicIndex;
	}

	public void setTopicIndex(int topicIndex) {
		this.topicIndex = topicIndex;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	public void setImageIndex(int imageIndex) {
		this.imageIndex = imageIndex;
	}

	public List<TopicImageInfo> getImageList() {
		return imageList;
	}

	public void setImageList(List<TopicImageInfo> imageList) {
		this.imageList = imageList;
	}

}
