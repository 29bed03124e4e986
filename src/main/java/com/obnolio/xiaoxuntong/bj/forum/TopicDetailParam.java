/*
 * Keeps the topic id and forum id for the next detail screen in one lazily created instance. Both
 * start at 0 until a caller sets them.
 */
package com.obnolio.xiaoxuntong.bj.forum;

/*******************************************************************************
 * 话题详情参数
 * 单例，保存即将打开详情的话题id和论坛id
 */
public class TopicDetailParam {
	private static TopicDetailParam param = null;
	private long topicId = 0;
	private long forumId = 0;

	private TopicDetailParam() {

	}

	public static TopicDetailParam getInstance() {
		if (param == null) {
			param = new TopicDetailParam();
		}
		return param;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public long getForumId() {
		return forumId;
	}

	public void setForumId(long forumId) {
		this.forumId = forumId;
	}
}
