/*
 * Reports a received message from client to server, carrying only a terminateID long that
 * clientPackImpl writes and serverUnpackImpl reads.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 消息已接收报告协议
 */
public class MessageReceivedProtocol extends DefaultProtocol {

	private static final long serialVersionUID = 8023731209704964796L;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(terminateID);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		terminateID = in.readLong();
	}

	/**
	 * 终端消息ID
	 */
	public long terminateID;
}
