/*
 * Pulls queued messages. The client sends a one-byte count, and the server replies with the number
 * of messages still remaining, a one-byte item count and that many MessageContent records.
 * clientUnpackImpl rebuilds the array in that order and leaves messages null when the item count
 * is zero or negative.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 拉取消息协议
 */
public class PullMessageProtocol extends DefaultProtocol {

	private static final long serialVersionUID = 112306927658657982L;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeByte(count);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		count = in.readByte();
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeInt(remain);
		if (messages == null) {
			out.writeByte(0);
		} else {
			out.writeByte(messages.length);
			for (MessageContent m : messages) {
				m.write(out);
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		remain = in.readInt();

		byte b = in.readByte();
		if (b <= 0) {
			messages = null;
		} else {
			messages = new MessageContent[b];
			for (int i = 0; i < b; i++) {
				messages[i] = new MessageContent();
				// Each MessageContent.read consumes one record, including its variable-length
				// parts, so the records must be read in sequence.
				messages[i].read(in);
			}
		}
	}

	/**
	 * 拉取条数
	 */
	public byte count = 10;
	/**
	 * 内容
	 */
	public MessageContent[] messages = null;
	/**
	 * 剩余消息条数
	 */
	public int remain = 0;
}
