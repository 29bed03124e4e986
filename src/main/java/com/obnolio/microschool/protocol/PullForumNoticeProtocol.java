/*
 * Pulls forum notices in pages. The client sends how many topic notices and comment notices it
 * wants. The server replies with two sections, topics first and then comments, each holding a
 * remaining count, a one-byte item count and that many notice records. clientUnpackImpl reads each
 * section in the order serverPackImpl wrote it.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 拉取方圈通知
 */
public class PullForumNoticeProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -1881663596244648616L;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		// Both requested counts default to 10 and are sent as single bytes.
		out.writeByte(topicCount);
		out.writeByte(commentCount);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		topicCount = in.readByte();
		commentCount = in.readByte();
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeInt(topicRemain);
		if (topicNotices == null) {
			out.writeByte(0);
		} else {
			out.writeByte(topicNotices.length);
			for (TopicNoticeContent c : topicNotices) {
				c.write(out);
			}
		}
		out.writeInt(commentRemain);
		if (commentNotices == null) {
			out.writeByte(0);
		} else {
			out.writeByte(commentNotices.length);
			for (CommentNoticeContent c : commentNotices) {
				c.write(out);
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		topicRemain = in.readInt();
		byte b = in.readByte();
		// An item count of zero or less yields null rather than an empty array, so callers must
		// check each notice array for null.
		if (b <= 0) {
			topicNotices = null;
		} else {
			topicNotices = new TopicNoticeContent[b];
			for (int i = 0; i < b; i++) {
				topicNotices[i] = new TopicNoticeContent();
				topicNotices[i].read(in);
			}
		}

		commentRemain = in.readInt();
		b = in.readByte();
		if (b <= 0) {
			commentNotices = null;
		} else {
			commentNotices = new CommentNoticeContent[b];
			for (int i = 0; i < b; i++) {
				commentNotices[i] = new CommentNoticeContent();
				commentNotices[i].read(in);
			}
		}
	}

	/**
	 * 拉取话题通知条数
	 */
	public byte topicCount = 10;
	/**
	 * 剩余话题通知条数
	 */
	public int topicRemain = 0;
	/**
	 * 话题通知内容
	 */
	public TopicNoticeContent[] topicNotices = null;
	/**
	 * 拉取评论通知条数
	 */
	public byte commentCount = 10;
	/**
	 * 剩余评论通知条数
	 */
	public int commentRemain = 0;
	/**
	 * 评论通知内容
	 */
	public CommentNoticeContent[] commentNotices = null;
}
