/*
 * Fetches comments by id. The client sends a byte count and that many long ids, and the server
 * fills comments. serverPackImpl then writes a byte count followed by each Comment. Each Comment
 * carries its time as text in yyyy-MM-dd HH:mm:ss, formatted and parsed with a per-thread
 * SimpleDateFormat. clientUnpackImpl appends the decoded comments, and serverPackImpl clears the
 * list after sending.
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
 * 根据评论编号获取评论 <br/>
 * 
 */
public class ForumGetCommentProtocol extends AbstractProtocol {
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * SimpleDateFormat keeps mutable state while it formats and parses, so each thread gets its
	 * own instance.
	 */
	private static final ThreadLocal<SimpleDateFormat> local = new ThreadLocal<SimpleDateFormat>() {
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATE_FORMAT);
		}
	};

	private static final long serialVersionUID = -6629248760448124766L;

	public long[] commentIds;

	public List<Comment> comments = new ArrayList<Comment>();

	public class Comment implements Serializable {
		private static final long serialVersionUID = 3063547556225609579L;

		/**
		 * 论坛评论标识
		 */
		public long id;

		/**
		 * 论坛问题/回答 字段
		 */
		public long topicId;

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

		public void pack(DataOutputStream dos) throws IOException {
			dos.writeLong(id);
			dos.writeLong(topicId);
			dos.writeLong(author);
			dos.writeUTF(authorName);
			dos.writeLong(replyID);
			dos.writeLong(replier);
			dos.writeUTF(replyName);
			dos.writeUTF(content);
			// time must be non-null. The text keeps whole seconds only, so milliseconds are lost
			// in transit.
			String formatTime = local.get().format(time);
			dos.writeUTF(formatTime);
		}

		public void unpack(DataInputStream dis) throws IOException {
			id = dis.readLong();
			topicId = dis.readLong();
			author = dis.readLong();
			authorName = dis.readUTF();
			replyID = dis.readLong();
			replier = dis.readLong();
			replyName = dis.readUTF();
			content = dis.readUTF();
			// If the text does not parse, the error is printed, time keeps its previous value and
			// reading continues with the rest of the stream.
			String formatTime = dis.readUTF();
			try {
				time = local.get().parse(formatTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
	}

	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		// commentIds must be non-null; its length goes out as one byte, matching readByte on the
		// server.
		dos.writeByte(commentIds.length);
		for (int i = 0; i < commentIds.length; i++) {
			dos.writeLong(commentIds[i]);
		}
	}

	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		int count = dis.readByte();

		// A zero or negative count leaves commentIds as it was.
		if (count > 0) {
			commentIds = new long[count];
			for (int i = 0; i < commentIds.length; i++) {
				commentIds[i] = dis.readLong();
			}
		}
	}

	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// Sent as one byte to match the readByte in clientUnpackImpl.
		int count = comments.size();
		dos.writeByte(count);
		if (count > 0) {
			for (Comment comment : comments) {
				comment.pack(dos);
			}

			comments.clear();
		}
	}

	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		int count = dis.readByte();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				Comment comment = new Comment();
				comment.unpack(dis);
				comments.add(comment);
			}
		}
	}
}
