/*
 * Holds one receiver's state for a message and writes it as the message ID, the receiver, a
 * received flag, a tri-state reply byte and an optional reply text. read mirrors write exactly,
 * and MassMessageStatusProtocol calls both element by element inside a count-prefixed list.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * 消息状态
 */
public class MessageStatus implements Serializable {
	private static final long serialVersionUID = -8707715882086195735L;

	public void read(DataInputStream in) throws IOException {
		messageID = in.readLong();
		receiver = in.readLong();
		isReceived = in.readBoolean();
		byte b = in.readByte();
		isReply = b < 0 ? null : (b == 0 ? false : true);
		b = in.readByte();
		// A marker byte of 0 means no text follows; any other value means a modified-UTF-8 string
		// follows.
		content = b == 0 ? null : in.readUTF();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeLong(messageID);
		out.writeLong(receiver);
		out.writeBoolean(isReceived);
		out.writeByte(isReply == null ? -1 : isReply.booleanValue() ? 1 : 0);
		if (content == null) {
			out.writeByte(0);
		} else {
			out.writeByte(1);
			out.writeUTF(content);
		}
	}

	/**
	 * 消息ID
	 */
	public long messageID;
	/**
	 * 接收者
	 */
	public long receiver;
	/**
	 * 是否已接收
	 */
	public boolean isReceived = false;
	/**
	 * 接收者是否已回复消息
	 */
	public Boolean isReply = null;
	/**
	 * 回复的消息内容
	 */
	public String content = null;
}
