/*
 * Posts a comment on a topic: the client sends forum ID, topic ID, comment ID and text in that
 * order, and the server replies with a single comment ID.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 对论坛内某话题进行评论的请求
 */
public class ForumPublishCommentProtocol extends AbstractProtocol {

	private static final long serialVersionUID = -7206846575757737760L;

	/*** request ***/
	
	public long forumId;
	
	/**
	 * 话题ID
	 */
	public long topicId;
	
	/**
	 * 评论ID
	 */
	public long commentId;
	
	/**
	 * 评论内容
	 */
	public String text;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(forumId);
		dos.writeLong(topicId);
		dos.writeLong(commentId);
		// Null text is sent as an empty string, so the server side never reads null.
		if (text == null) {
			dos.writeUTF("");
		} else {
			dos.writeUTF(text);
		}

	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		forumId = dis.readLong();
		topicId = dis.readLong();
		commentId = dis.readLong();
		text = dis.readUTF();
	}

	/*** response ***/
	
	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(commentId);
	}

	/**
	 * Overwrites the comment ID the client sent with whatever value the server packed into the
	 * response.
	 */
	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		commentId = dis.readLong();
	}
}
