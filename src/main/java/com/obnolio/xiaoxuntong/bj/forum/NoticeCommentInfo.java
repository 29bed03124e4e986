/*
 * Holds one forum comment notification as NoticeCommentManager rebuilds it from the notice table.
 * It carries the commenter, the topic, the comment text and time, a read flag, and a short preview
 * of the topic. Every field is a plain value set through the constructor or a setter, and no
 * method checks or derives anything.
 */
package com.obnolio.xiaoxuntong.bj.forum;

import java.util.Date;

/**
 * 新评论通知信息模型
 *
 */
public class NoticeCommentInfo {
	private long followerID;
	private String followerName = null;
	private String followerAvatarURL = null;
	private long topicID;
	/**
	 * When NoticeCommentManager builds this object, this field gets the stored reply_comment_id
	 * column, which is the protocol's commentID. That value is above zero only when the notice
	 * answers an earlier comment.
	 */
	private long commentID;
	/**
	 * NoticeCommentManager fills this from the row's first column, the notice's own id. Its paging
	 * queries compare against this same id.
	 */
	private long replyCommentID;
	private String content = null;
	private Date date = null;
	/**
	 * The read flag is kept as text. Every save in NoticeCommentManager writes "0" for unread, and
	 * the queries treat "1" as read.
	 */
	private String isRead = "0";
	/**
	 * When NoticeCommentManager builds this object, this is the forum id passed to the query
	 * method, not the row's own forum. It is therefore -1 for the all-forum queries.
	 */
	private long forumId;
	private long commentAuthorID;// 回复某评论时,被回复的评论作者的ID
	private String commentAuthorName = null;// 回复某评论时,被回复的评论作者的name
	// 话题是否含有图片
	private boolean topicWithGfx = false;
	private String topicContent = null;
	
	// 标记是否已同步到评论列表表中
	private boolean hasSynchToCommentTable = false;
	
	/**
	 * Sets every field except hasSynchToCommentTable, which stays false until its setter is
	 * called. NoticeCommentManager's calls pass the notice id in the replyCommentID position and
	 * the replied-to comment id in the commentID position.
	 */
	public NoticeCommentInfo(long followerID, String followerName,
			String followerAvatarURL, long topicID, long commentID,
			long replyCommentID, String content, Date date, String isRead,
			long forumId, long commentAuthorID, String commentAuthorName,
			boolean topicWithGfx, String topicContent) {
		super();
		this.followerID = followerID;
		this.followerName = followerName;
		this.followerAvatarURL = followerAvatarURL;
		this.topicID = topicID;
		this.commentID = commentID;
		this.replyCommentID = replyCommentID;
		this.content = content;
		this.date = date;
		this.isRead = isRead;
		this.forumId = forumId;
		this.commentAuthorID = commentAuthorID;
		this.commentAuthorName = commentAuthorName;
		this.topicWithGfx = topicWithGfx;
		this.topicContent = topicContent;
	}

	public long getFollowerID() {
		return followerID;
	}

	public void setFollowerID(long followerID) {
		this.followerID = followerID;
	}

	public String getFollowerName() {
		return followerName;
	}

	public void setFollowerName(String followerName) {
		this.followerName = followerName;
	}

	public String getFollowerAvatarURL() {
		return followerAvatarURL;
	}

	public void setFollowerAvatarURL(String followerAvatarURL) {
		this.followerAvatarURL = followerAvatarURL;
	}


	public long getTopicID() {
		return topicID;
	}


	public void setTopicID(long topicID) {
		this.topicID = topicID;
	}


	public long getCommentID() {
		return commentID;
	}


	public void setCommentID(long commentID) {
		this.commentID = commentID;
	}


	public String getContent() {
		return content;
	}


	public void setContent(String content) {
		this.content = content;
	}


	public Date getDate() {
		return date;
	}


	public void setDate(Date date) {
		this.date = date;
	}


	public String getIsRead() {
		return isRead;
	}


	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}


	public void setReplyCommentID(long replyCommentID) {
		this.replyCommentID = replyCommentID;
	}


	public long getForumId() {
		return forumId;
	}


	public void setForumId(long forumId) {
		this.forumId = forumId;
	}


	public long getCommentAuthorID() {
		return commentAuthorID;
	}


	public void setCommentAuthorID(long commentAuthorID) {
		this.commentAuthorID = commentAuthorID;
	}


	public String getCommentAuthorName() {
		return commentAuthorName;
	}


	public void setCommentAuthorName(String commentAuthorName) {
		this.commentAuthorName = commentAuthorName;
	}


	public long getReplyCommentID() {
		return replyCommentID;
	}

	public boolean isTopicWithGfx() {
		return topicWithGfx;
	}

	public void setTopicWithGfx(boolean topicWithGfx) {
		this.topicWithGfx = topicWithGfx;
	}

	public String getTopicContent() {
		return topicContent;
	}

	public void setTopicContent(String topicContent) {
		this.topicContent = topicContent;
	}

	public boolean isHasSynchToCommentTable() {
		return hasSynchToCommentTable;
	}

	public void setHasSynchToCommentTable(boolean hasSynchToCommentTable) {
		this.hasSynchToCommentTable = hasSynchToCommentTable;
	}
}
