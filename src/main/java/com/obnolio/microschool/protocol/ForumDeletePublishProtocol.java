/*
 * Sends one topic id as a long from client to server, where serverUnpackImpl reads it back. The
 * reply has no body in either direction.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ForumDeletePublishProtocol extends AbstractProtocol {
	private static final long serialVersionUID = 1794177645955154863L;
	
	/**
	 *论坛 问题/回答条目标识
	 */
	public long topicId;

	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(topicId);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		topicId = dis.readLong();
	}

	/**
	 * Left empty to pair with the empty clientUnpackImpl, so both sides agree on a bodiless reply.
	 */
	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {

	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {

	}

}
