/*
 * Tells the client that a topic has a new comment, sending two longs, forumID and then topicID,
 * which clientUnpackImpl reads back in that order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 通知话题有了新的评论
 */
public class NoticeForumTopicProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -7757339570353969830L;

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(forumID);
		out.writeLong(topicID);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		forumID = in.readLong();
		topicID = in.readLong();
	}

	/**
	 * 圈ID
	 */
	public long forumID;
	/**
	 * 话题ID
	 */
	public long topicID;
}
