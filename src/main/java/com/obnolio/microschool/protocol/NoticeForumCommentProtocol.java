/*
 * Tells the client that a followed topic or comment has a new comment. serverPackImpl writes the
 * follower, forum, topic and comment fields in a fixed order. clientUnpackImpl reads them back in
 * the same order and maps the empty-string placeholders back to null.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 通知关注者有了新的评论
 */
public class NoticeForumCommentProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 3115109678467914860L;

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(followerID);
		// Null optional strings go out as empty strings, and clientUnpackImpl turns an empty
		// string back into null, so a name that is truly empty also arrives as null.
		out.writeUTF(followerName == null ? "" : followerName);
		out.writeUTF(followerAvatarURL == null ? "" : followerAvatarURL);
		out.writeLong(forumID);
		out.writeLong(topicID);
		out.writeBoolean(topicWithGfx);
		// topicContent gets no empty-string substitute, so it must be set before packing, and it
		// is not turned back into null when read.
		out.writeUTF(topicContent);
		out.writeLong(commentID);
		out.writeLong(commentAuthorID);
		out.writeUTF(commentAuthorName == null ? "" : commentAuthorName);
		out.writeLong(replyID);
		out.writeUTF(content == null ? "" : content);
		// A null date is written as 0 and read back as null.
		out.writeLong(date == null ? 0 : date.getTime());
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		followerID = in.readLong();
		followerName = in.readUTF();
		if (followerName.equals(""))
			followerName = null;
		followerAvatarURL = in.readUTF();
		if (followerAvatarURL.equals(""))
			followerAvatarURL = null;
		forumID = in.readLong();
		topicID = in.readLong();
		topicWithGfx = in.readBoolean();
		topicContent = in.readUTF();
		commentID = in.readLong();
		commentAuthorID = in.readLong();
		commentAuthorName = in.readUTF();
		if (commentAuthorName.equals(""))
			commentAuthorName = null;
		replyID = in.readLong();
		content = in.readUTF();
		if (content.equals(""))
			content = null;
		long d = in.readLong();
		date = (d == 0 ? null : new Date(d));
	}

	/**
	 * 关注话题或者评论的用户ID
	 */
	public long followerID;
	/**
	 * 关注话题或者评论的用户名称
	 */
	public String followerName = null;
	/**
	 * 关注话题或者评论的用户头像URL地址
	 */
	public String followerAvatarURL = null;
	/**
	 * 圈ID
	 */
	public long forumID;
	/**
	 * 话题ID
	 */
	public long topicID;
	/**
	 * 话题带图片
	 */
	public boolean topicWithGfx = false;
	/**
	 * 话题内容
	 */
	public String topicContent = null;
	/**
	 * 评论ID
	 */
	public long commentID;
	/**
	 * 评论作者ID
	 */
	public long commentAuthorID;
	/**
	 * 评论作者
	 */
	public String commentAuthorName = null;
	/**
	 * 回复ID
	 */
	public long replyID;
	/**
	 * 评论内容
	 */
	public String content = null;
	/**
	 * 评论日期
	 */
	public Date date = null;
}
