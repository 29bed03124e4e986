/*
 * Asks for the number of unread topics for a user: the request sends the user ID, and the response
 * echoes that user ID before an int topic count.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 获取待阅读话题数量
 */
public class HomePageTopicCountProtocol extends AbstractProtocol {
	private static final long serialVersionUID = 8564336235400926120L;
	
	/** 请求 **/
	public long userId;
	
	/** 响应 **/
	public int topicCount;
	

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(userId);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		// Replaces userId with the value the server echoed back, and only then reads the count.
		this.userId = dis.readLong();
		this.topicCount = dis.readInt();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(this.userId);
		dos.writeInt(this.topicCount);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		this.userId = dis.readLong();
	}

}
