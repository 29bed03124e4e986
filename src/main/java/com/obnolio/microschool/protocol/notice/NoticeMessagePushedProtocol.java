/*
 * The client tells the server a message id and its send time. The time is sent as epoch
 * milliseconds, with 0 standing for no time, which serverUnpackImpl turns back into null.
 */
package com.obnolio.microschool.protocol.notice;

import com.obnolio.microschool.protocol.DefaultProtocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class NoticeMessagePushedProtocol extends DefaultProtocol{
	private static final long serialVersionUID = 8334161306505716249L;
	//request
	public long msgId;
	public Date sendTime=null;
	@Override
	protected void clientPackImpl(DataOutputStream dout) throws IOException {
		dout.writeLong(msgId);
		dout.writeLong(sendTime == null ? 0L : sendTime.getTime());
	}

	@Override
	protected void serverUnpackImpl(DataInputStream din) throws IOException {
		msgId = din.readLong();
		long timemms = din.readLong();
		sendTime = timemms == 0L ? null : new Date(timemms);
	}
	
	
}
