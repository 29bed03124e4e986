/*
 * Tells the client that a message was replied to, sending the messageID, then a marker byte and,
 * when the marker is non-zero, the reply text.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 消息已回复通知协议
 */
public class NoticeMessageRepliedProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -2106819377386678482L;

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(messageID);
		if (content == null) {
			out.writeByte(0);
		} else {
			out.writeByte(1);
			out.writeUTF(content);
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		messageID = in.readLong();
		byte b = in.readByte();
		// Only a marker of exactly 0 means no text; any other byte makes the next read a UTF
		// string.
		content = b == 0 ? null : in.readUTF();
	}

	/**
	 * 消息ID
	 */
	public long messageID = 0;
	/**
	 * 消息回复
	 */
	public String content = null;
}
