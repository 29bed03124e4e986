/*
 * Fetches forum topics by id together with their comments. The client sends a byte count, and only
 * if it is nonzero, the mode and the ids. The server reads them and fills topics. serverPackImpl
 * replies with a byte count, then the mode if any topics exist, then each Topic. A Topic carries
 * thumbnail and full URL pairs behind a byte count, its time as text, its comments behind an int
 * count, and its forum id last. Both topic and comment lists are cleared after packing.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 获取论坛问题/回答条目 <br/>
 * 
 */
public class ForumGetTopicProtocol extends AbstractProtocol {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * One SimpleDateFormat per thread, used by both Topic and Comment, because the formatter keeps
	 * mutable state during format and parse.
	 */
	private static final ThreadLocal<SimpleDateFormat> local = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATE_FORMAT);
		}
	};

	private static final long serialVersionUID = -7492009155788011214L;

	/**
	 * 浏览模式
	 */
	public byte mode;

	/**
	 * 要获取的条目标识组
	 */
	public long[] topicIds;

	public List<Topic> topics = new ArrayList<Topic>();

	public class Topic implements Serializable {

		private static final long serialVersionUID = -5493059886486514484L;

		/**
		 * 论坛 问题/回答条目标识
		 */
		public long id;

		/**
		 * 条目类型
		 */
		public byte type;

		/**
		 * 论坛 问题/回答 字段
		 */
		public long forumId;

		/**
		 * 图片个数
		 */
		public byte imgCount;

		/**
		 * 图片缩略图数组
		 */
		public String[] thumbUrl;

		/**
		 * 图片链接数组
		 */
		public String[] imgUrl;

		/**
		 * 作者编号
		 */
		public long author;

		/**
		 * 问题/答案
		 */
		public String content;

		/**
		 * 作者用户名
		 */
		public String authorName;

		/**
		 * 作者头像URL
		 */
		public String authorURL;

		/**
		 * 问题/回答时间
		 */
		public Date time;

		/**
		 * 评论条目
		 */
		public List<Comment> comments = new ArrayList<Comment>();

		public void pack(DataOutputStream dos) throws IOException {
			dos.writeLong(id);
			dos.writeByte(type);
			dos.writeLong(author);
			dos.writeUTF(authorName);
			// A null authorURL is sent as an empty string, so unpack reads "" instead of null.
			dos.writeUTF(authorURL == null ? "" : authorURL);// 避免发送null
			dos.writeUTF(content);
			// imgCount decides how many URL pairs are written, so thumbUrl and imgUrl need at
			// least imgCount entries each.
			dos.writeByte(imgCount);
			if (imgCount > 0) {
				for (int i = 0; i < imgCount; i++) {
					dos.writeUTF(thumbUrl[i]);
					dos.writeUTF(imgUrl[i]);
				}
			}

			// Only whole seconds survive the round trip; milliseconds in time are dropped.
			String formatTime = local.get().format(time);
			dos.writeUTF(formatTime);
			int countComment = comments.size();
			dos.writeInt(countComment);
			if (countComment > 0) {

				for (Comment comment : comments) {
					comment.pack(dos);
				}

				comments.clear();
			}

			// forumId is written after the comments, so unpack reads it last. Moving it on one
			// side alone would shift every later field.
			dos.writeLong(forumId);
		}

		public void unpack(DataInputStream dis) throws IOException {
			id = dis.readLong();
			type = dis.readByte();
			author = dis.readLong();
			authorName = dis.readUTF();
			authorURL = dis.readUTF();
			content = dis.readUTF();
			imgCount = dis.readByte();
			// With imgCount 0 the URL arrays are not allocated and keep their previous value.
			if (imgCount > 0) {
				thumbUrl = new String[imgCount];
				imgUrl = new String[imgCount];
				for (int i = 0; i < imgCount; i++) {
					thumbUrl[i] = dis.readUTF();
					imgUrl[i] = dis.readUTF();
				}
			}

			String formatTime = dis.readUTF();
			try {
				// On a parse failure the error is printed, time keeps its previous value and the
				// remaining fields are still read.
				time = local.get().parse(formatTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			int count = dis.readInt();
			if (count > 0) {
				for (int i = 0; i < count; i++) {
					Comment comment = new Comment();
					comment.unpack(dis);
					comments.add(comment);
				}
			}

			forumId = dis.readLong();
		}

	}

	public class Comment implements Serializable {

		private static final long serialVersionUID = -6393095635687288829L;

		/**
		 * 论坛评论标识
		 */
		public long id;

		/**
		 * 评论作者
		 */
		public long author;

		/**
		 * 评论者用户名
		 */
		public String authorName;

		/**
		 * 评论内容
		 */
		public String content;

		/**
		 * 评论时间
		 */
		public Date time;

		/**
		 * 回复评论的标识
		 */
		public long replyID;

		/**
		 * 被回复用户名
		 */
		public String replyName;

		/**
		 * 被回复用户标识
		 */
		public long replier;

		/**
		 * Same layout as ForumGetCommentProtocol's Comment but without the topic id field, so the
		 * two cannot be read interchangeably.
		 */
		public void pack(DataOutputStream dos) throws IOException {
			dos.writeLong(id);
			dos.writeLong(author);
			dos.writeUTF(authorName);
			dos.writeLong(replyID);
			dos.writeLong(replier);
			dos.writeUTF(replyName);
			dos.writeUTF(content);
			String formatTime = local.get().format(time);
			dos.writeUTF(formatTime);
		}

		public void unpack(DataInputStream dis) throws IOException {
			id = dis.readLong();
			author = dis.readLong();
			authorName = dis.readUTF();
			replyID = dis.readLong();
			replier = dis.readLong();
			replyName = dis.readUTF();
			content = dis.readUTF();
			String formatTime = dis.readUTF();
			try {
				time = local.get().parse(formatTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}

	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		// A null topicIds sends count 0 and nothing more, so the server then reads no mode.
		int count = topicIds == null ? 0 : topicIds.length;
		dos.writeByte(count);

		if (count > 0) {
			dos.writeByte(mode);
			for (int i = 0; i < topicIds.length; i++) {
				dos.writeLong(topicIds[i]);
			}
		}
	}

	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		int count = dis.readByte();

		// mode and ids are read only for a positive count, as clientPackImpl writes them;
		// otherwise both keep earlier values.
		if (count > 0) {
			mode = dis.readByte();
			topicIds = new long[count];
			for (int i = 0; i < topicIds.length; i++) {
				topicIds[i] = dis.readLong();
			}
		}
	}

	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		int count = topics.size();
		dos.writeByte(count);
		if (count > 0) {
			// mode is sent only when at least one topic follows, and clientUnpackImpl reads it
			// only then.
			dos.writeByte(mode);
			for (Topic topic : topics) {
				topic.pack(dos);
			}
			topics.clear();
		}
	}

	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		int count = dis.readByte();
		// Topics are appended to the existing list rather than replacing it, and mode stays
		// unchanged on a zero count.
		if (count > 0) {
			mode = dis.readByte();
			for (int i = 0; i < count; i++) {
				Topic topic = new Topic();
				topic.unpack(dis);
				topics.add(topic);
			}
		}
	}
}
