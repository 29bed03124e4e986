/*
 * Client-to-server acknowledgement listing the topic IDs and comment IDs already received, each
 * list sent as an int count followed by that many longs; only the request direction is overridden
 * here.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * 通知服务器，此用户的消息已经接收
 */
public class ForumNoticeReceivedProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -2522144685801846447L;

	/*** request ***/

	/**
	 * 话题ID 列表
	 */
	public long[] topicIDs = null;

	/**
	 * 评论ID列表
	 */
	public long[] commentIDs = null;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		// A null array and an empty array both go out as count 0, and the server turns count 0
		// back into null, so an empty array arrives as null.
		if (topicIDs == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(topicIDs.length);
			for (long id : topicIDs) {
				dos.writeLong(id);
			}
		}
		if (commentIDs == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(commentIDs.length);
			for (long id : commentIDs) {
				dos.writeLong(id);
			}
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		int length = dis.readInt();
		if (length > 0) {
			topicIDs = readLongArray(dis, length);
		} else {
			topicIDs = null;
		}

		length = dis.readInt();
		if (length > 0) {
			commentIDs = readLongArray(dis, length);
		} else {
			commentIDs = null;
		}
	}

	/**
	 * Same doubling reader as in ForumHomepageProtocol: capacity starts at no more than 1024,
	 * doubles when full and is capped at count, so it ends with exactly count elements.
	 */
	private static long[] readLongArray(DataInputStream dis, int count) throws IOException {
		long[] values = new long[Math.min(count, 1024)];
		for (int i = 0; i < count; ++i) {
			if (i == values.length) {
				values = Arrays.copyOf(values, (int) Math.min((long) count, values.length * 2L));
			}
			values[i] = dis.readLong();
		}
		return values;
	}

}
