/*
 * Pairs a forum's unread notice count with the avatar URL of its newest commenter, as
 * getUnReadNoticeCountAndAvatar builds it. forumId is not set by the constructor and has no
 * accessor.
 */
package com.obnolio.xiaoxuntong.bj.forum;

/**
 * 论坛新通知的包装实体类
 *
 */
public class NoticeForumInfo {
	private long forumId;
	private int count;
	private String lastSpeakerUrl;
	
	public NoticeForumInfo(int count, String lastSpeakerUrl) {
		super();
		this.count = count;
		this.lastSpeakerUrl = lastSpeakerUrl;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getLastSpeakerUrl() {
		return lastSpeakerUrl;
	}

	public void setLastSpeakerUrl(String lastSpeakerUrl) {
		this.lastSpeakerUrl = lastSpeakerUrl;
	}
}
