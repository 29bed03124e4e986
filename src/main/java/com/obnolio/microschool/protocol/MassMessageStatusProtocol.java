/*
 * Requests the per-receiver status of one message. The client side sends the message ID and umid,
 * and the server side answers with the message ID and a count-prefixed list of MessageStatus
 * records. Each pack method is matched by an unpack method on the other side, which reads the
 * fields in exactly the order they were written.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 消息状态拉取协议
 */
public class MassMessageStatusProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -7410003420461465695L;

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(messageID);
		// A null umid goes out as an empty string, so the server side reads "" rather than null.
		out.writeUTF(umid == null ? "" : umid);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
		messageID = in.readLong();
		umid = in.readUTF();
	}

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		out.writeLong(messageID);
		if (status == null) {
			out.writeInt(0);
		} else {
			out.writeInt(status.length);
			for (MessageStatus m : status) {
				m.write(out);
			}

		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		messageID = in.readLong();

		int count = in.readInt();
		// The count is 0 for both a null array and an empty one, and it is restored as null, never
		// as an empty array.
		if (count == 0) {
			status = null;
		} else {
			List<MessageStatus> list = new ArrayList<MessageStatus>();

			for (int i = 0; i < count; i++) {
				MessageStatus m = new MessageStatus();
				m.read(in);
				list.add(m);
			}
			status = list.toArray(new MessageStatus[list.size()]);
		}
	}

	/**
	 * 消息ID
	 */
	public long messageID = 0;
	/**
	 * 客户端消息ID
	 */
	public String umid;
	/**
	 * 消息状态
	 */
	public MessageStatus[] status = null;
}
