/*
 * Holds one topic comment. Its topic id is not part of the constructor and must be set afterwards,
 * and only id, topicId and content can change after creation.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import java.util.Date;

/**
 * 话题的一条评论（forum_comment_table 的一行）。reply 为 0 表示直接评论话题，
 * 否则是回复 reply / replyName 这位作者的评论。
 */
public class TopicCommentInfo {
	private long id;
	/**
	 * Stays 0 until setTopicId is called, because the constructor does not take it.
	 */
	private long topicId;
	private long author;
	private String authorName;
	private long reply;
	private String replyName;
	private String content;
	private Date time;

	public TopicCommentInfo(long id, long author, String authorName, long reply,
			String replyName, String content, Date time) {
		super();
		this.id = id;
		this.author = author;
		this.authorName = authorName;
		this.reply = reply;
		this.replyName = replyName;
		this.content = content;
		this.time = time;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public long getAuthor() {
		return author;
	}

	public String getAuthorName() {
		return authorName;
	}

	public long getReply() {
		return reply;
	}

	public String getReplyName() {
		return replyName;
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
}
