/*
 * Carries a forum-topic download: the client sends forum IDs, a mode, a last topic ID and a user
 * ID, and the server answers with the mode echoed back and a list of topics, each holding its own
 * comments. Every pack method writes fields in exactly the order its matching unpack reads them,
 * so any change to the order has to be made on both sides together.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 下载家长圈话题消息
 */
public class ForumHomepageProtocol extends AbstractProtocol {

	private static final long serialVersionUID = -2491265589801957503L;

	/**
	 * Inner non-static class, so instances are created through a protocol instance, as
	 * clientUnpackImpl does; it is encoded as id, oper byte, an int comment count, then each
	 * comment in list order.
	 */
	public class Topic implements Serializable {
		private static final long serialVersionUID = 7574133038690616426L;

		public long id;

		/**
		 * 1:增加,2:删除
		 */
		public byte oper;

		public List<Comment> comments = new ArrayList<Comment>();

		public void pack(DataOutputStream dos) throws IOException {
			dos.writeLong(id);
			dos.writeByte(oper);
			int len = comments.size();
			dos.writeInt(len);
			if (len > 0) {
				for (Comment comment : comments) {
					comment.pack(dos);
				}
			}
		}

		/**
		 * Appends to comments without clearing it first, so unpacking twice into the same Topic
		 * keeps the comments from both reads.
		 */
		public void unpack(DataInputStream dis) throws IOException {
			id = dis.readLong();
			oper = dis.readByte();
			int len = dis.readInt();
			if (len > 0) {
				for (int i = 0; i < len; ++i) {
					Comment comment = new Comment();
					comment.unpack(dis);
					comments.add(comment);
				}
			}
		}

	}

	public class Comment implements Serializable {
		private static final long serialVersionUID = 2533832354387448702L;
		public long id;

		/**
		 * 1:增加,2:删除
		 */
		public byte oper;

		public void pack(DataOutputStream dos) throws IOException {
			dos.writeLong(id);
			dos.writeByte(oper);
		}

		public void unpack(DataInputStream dis) throws IOException {
			id = dis.readLong();
			oper = dis.readByte();
		}
	}

	/** 请求 **/

	/**
	 * 论坛ID列表
	 */
	public long[] forumIds;

	/**
	 * 1:更新,2:加载下一页
	 */
	public byte mode;

	/**
	 * 最后一个话题ID
	 */
	public long topicId;
	
	/**
	 * 用户ID
	 */
	public long userId;



	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		int size = forumIds == null ? 0 : forumIds.length;
		dos.writeInt(size);
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				dos.writeLong(forumIds[i]);
			}
		}
		dos.writeByte(mode);
		dos.writeLong(topicId);
		dos.writeLong(userId);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		// A count of zero or less skips the assignment, so forumIds keeps its previous value (null
		// on a fresh instance) instead of becoming an empty array.
		if (size > 0) {
			forumIds = readLongArray(dis, size);
		}
		mode = dis.readByte();
		topicId = dis.readLong();
		userId = dis.readLong();
	}

	/**
	 * Grows the array by doubling instead of allocating count slots up front; for count 3000 the
	 * capacity is 1024, becomes 2048 at i=1024, then min(3000, 4096)=3000 at i=2048, so the result
	 * always has exactly count elements.
	 */
	private static long[] readLongArray(DataInputStream dis, int count) throws IOException {
		long[] values = new long[Math.min(count, 1024)];
		for (int i = 0; i < count; i++) {
			if (i == values.length) {
				values = Arrays.copyOf(values, (int) Math.min((long) count, values.length * 2L));
			}
			values[i] = dis.readLong();
		}
		return values;
	}

	/** 响应 **/

	public List<Topic> topics = new ArrayList<Topic>();

	/**
	 * A null or empty list writes a count of 0 and returns early; otherwise topics is cleared
	 * after writing, so packing the same instance a second time sends a count of 0.
	 */
	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeByte(mode);
		if(topics == null || topics.size() == 0){
			dos.writeByte(0);
			return;
		}
		dos.writeByte(topics.size());
		for (Topic topic : topics) {
			topic.pack(dos);
		}
		// 清空对象,释放内存
		topics.clear();
	}

	/**
	 * Appends to topics without clearing it, so earlier entries stay in front of the newly read
	 * ones.
	 */
	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		mode = dis.readByte();
		int size = dis.readByte();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				Topic topic = new Topic();
				topic.unpack(dis);
				topics.add(topic);
			}
		}
	}

}
