/*
 * Tells the client that a message was received, carrying terminateID and then receiveTime as epoch
 * milliseconds.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 消息已接收通知协议
 */
public class NoticeMessageReceivedProtocol extends DefaultProtocol {

	private static final long serialVersionUID = 3607565582860615097L;

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(terminateID);
		// A null receiveTime is sent as 0, which clientUnpackImpl turns back into null; a time of
		// exactly the epoch would also become null.
		out.writeLong(receiveTime == null ? 0 : receiveTime.getTime());
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		terminateID = in.readLong();
		long t = in.readLong();
		receiveTime = (t == 0 ? null : new Date(t));
	}

	/**
	 * 终端消息ID
	 */
	public long terminateID;
	/**
	 * 接收时间
	 */
	public Date receiveTime = null;
}
