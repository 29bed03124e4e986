/*
 * Plain data holder for one notice: setters fill it in and getters feed the notice list. Only the
 * image list starts non-null; every other field stays at its default until its setter runs.
 */
package com.obnolio.xiaoxuntong.bj.notice;

import com.obnolio.xiaoxuntong.bj.forum.TopicImageInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一条校长通知（通知列表的一行），由 NoiceMessageListProtocol.Message 填充。
 */
public class NoticeMessage {
	private long id;
	/**发布者id*/
	private long author;
	private String authorName;
	private String avatarUrl;
	private String content;
	/**
	 * time stays null until setTime is called.
	 */
	private Date time;
	/**通知图片，调用者直接向其中添加*/
	private List<TopicImageInfo> imagesList = new ArrayList<TopicImageInfo>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setAuthor(long author) {
		this.author = author;
	}

	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public List<TopicImageInfo> getImagesList() {
		// The live list is returned, not a copy, so images the caller adds appear in this message
		// at once.
		return imagesList;
	}
}
