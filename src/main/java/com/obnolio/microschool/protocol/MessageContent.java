/*
 * Holds one message and serializes it field by field, with read consuming exactly what write
 * produces. The variable parts are an int length, present only when contentType has the 4 bit set,
 * a count-prefixed byte body and a tri-state reply byte, so both sides must apply the same
 * contentType test.
 */
package com.obnolio.microschool.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * 消息内容
 */
public class MessageContent implements Serializable {
	private static final long serialVersionUID = -1195848796855769814L;

	public void read(DataInputStream in) throws IOException {
		messageID = in.readLong();
		sender = in.readLong();
		sessionType = in.readByte();
		sessionID = in.readLong();
		contentType = in.readInt();
		// bit 4 of the content type: a length field follows
		if ((contentType & 4) != 0) {
			length = in.readInt();
		}

		long t = in.readLong();
		// A timestamp of 0 stands for no date, so a date at exactly the epoch instant comes back
		// as null.
		date = (t == 0 ? null : new Date(t));

		int n = in.readInt();
		if (n > 0) {
			// A zero-length body and a null body are both written as 0, and both are read back as
			// null.
			content = readBytes(in, n);
		} else {
			content = null;
		}
		// Any negative byte means unknown, zero means false and any positive value means true;
		// write emits only -1, 0 or 1.
		n = in.readByte();
		if (n < 0) {
			reply = null;
		} else if (n == 0) {
			reply = false;
		} else {
			reply = true;
		}
		silent = in.readBoolean();
	}

	/**
	 * Reads exactly n bytes in chunks of at most 8192 and throws EOFException if the stream ends
	 * early. For n = 20000 the chunk is 8192 bytes, and the last read asks for 3616 bytes.
	 */
	private static byte[] readBytes(DataInputStream in, int n) throws IOException {
		byte[] chunk = new byte[Math.min(n, 8192)];
		ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
		int remaining = n;
		while (remaining > 0) {
			int r = in.read(chunk, 0, Math.min(remaining, chunk.length));
			if (r < 0) {
				throw new EOFException();
			}
			buf.write(chunk, 0, r);
			remaining -= r;
		}
		return buf.toByteArray();
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeLong(messageID);
		out.writeLong(sender);
		out.writeByte(sessionType);
		out.writeLong(sessionID);
		out.writeInt(contentType);
		if ((contentType & 4) != 0) {
			out.writeInt(length);
		}
		out.writeLong(date == null ? 0 : date.getTime());
		if (content == null || content.length <= 0) {
			out.writeInt(0);
		} else {
			out.writeInt(content.length);
			out.write(content);
		}
		out.writeByte(reply == null ? -1 : reply.booleanValue() ? 1 : 0);
		out.writeBoolean(silent);
	}

	/**
	 * 消息ID
	 */
	public long messageID;
	/**
	 * 发送者ID
	 */
	public long sender;
	/**
	 * 会话类型
	 */
	public byte sessionType;
	/**
	 * 会话ID
	 */
	public long sessionID;
	/**
	 * 内容类型
	 */
	public int contentType = 0;
	/**
	 * 长度
	 */
	public int length = 0;
	/**
	 * 发送日期
	 */
	public Date date = null;
	/**
	 * 包体内容
	 */
	public byte[] content = null;
	/**
	 * 是否需要回复
	 */
	public Boolean reply = null;
	/**
	 * 是否静默请求
	 */
	public boolean silent = false;
}
