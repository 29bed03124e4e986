/*
 * Reports a pushed message from client to server: clientPackImpl writes terminateID and then
 * sendTime as epoch milliseconds, and serverUnpackImpl reads them in that order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 消息已推送报告协议
 */
public class MessagePushedProtocol extends DefaultProtocol {

	private static final long serialVersionUID = 8334161306505716249L;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(terminateID);
		out.writeLong(sendTime == null ? 0 : sendTime.getTime());
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		terminateID = in.readLong();
		long t = in.readLong();
		// A written 0 stands for a null sendTime, so it becomes null again here.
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
