/*
 * Tells the client that a message was sent, carrying terminateID and sendTime in milliseconds,
 * where 0 on the wire stands for a null time.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 消息已发送通知协议
 */
public class NoticeMessageSentProtocol extends DefaultProtocol {

	private static final long serialVersionUID = 2378068228634208371L;

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(terminateID);
		out.writeLong(sendTime == null ? 0 : sendTime.getTime());
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		terminateID = in.readLong();
		long t = in.readLong();
		sendTime = (t == 0 ? null : new Date(t));
	}

	/**
	 * 终端消息ID
	 */
	public long terminateID;
	/**
	 * 发送时间
	 */

	public Date sendTime = null;

}
