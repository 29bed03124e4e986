/*
 * Fetches the forum list: neither side writes a request body, and the server response is an int
 * count followed by each Forum's fields in a fixed order that Forum.unpack reads back identically.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取论坛列表
 */
public class ForumListProtocol extends AbstractProtocol {

	private static final long serialVersionUID = -6065307382465358435L;

	/**
	 * Written as id, name, last speaker ID, last speaker name, avatar URL, last content,
	 * background image and an int role; role values 1 and 2 match IConstant.FORUM_ROLE_USER and
	 * FORUM_ROLE_ADMIN.
	 */
	public class Forum implements Serializable {

		private static final long serialVersionUID = -4858831604686220939L;

		/**
		 * 论坛ID
		 */
		public long forumId;

		/**
		 * 论坛名称
		 */
		public String forumName;

		/**
		 * 最近一次发言ID
		 */
		public long lastSpeaker;

		/**
		 * 最近一次发言人名称
		 */
		public String lastSpeakerName;

		/**
		 * 最近一次发言人头像 (URL地址)
		 */
		public String lastSpeakerAvatarURL;

		/**
		 * 最近一次发言内容
		 */
		public String lastContent;

		/**
		 * 论坛默认背景图
		 */
		public String backgroundImage;
		
		/**
		 * 1:普通成员,2:管理员
		 */
		public int role;

		/**
		 * Null optional strings are written as empty strings, so after a round trip they arrive as
		 * "" rather than null; forumName gets no such substitution and must be non-null before
		 * packing.
		 */
		public void pack(DataOutputStream dos) throws IOException {
			dos.writeLong(forumId);
			dos.writeUTF(forumName);
			dos.writeLong(lastSpeaker);
			dos.writeUTF(lastSpeakerName == null ? "" : lastSpeakerName);
			dos.writeUTF(lastSpeakerAvatarURL == null ? "" : lastSpeakerAvatarURL);
			if (lastContent == null) {
				dos.writeUTF("");
			} else {
				dos.writeUTF(lastContent);
			}
			if (backgroundImage == null) {
				dos.writeUTF("");
			} else {
				dos.writeUTF(backgroundImage);
			}
			dos.writeInt(role);
		}

		public void unpack(DataInputStream dis) throws IOException {
			forumId = dis.readLong();
			forumName = dis.readUTF();
			lastSpeaker = dis.readLong();
			lastSpeakerName = dis.readUTF();
			lastSpeakerAvatarURL = dis.readUTF();
			lastContent = dis.readUTF();
			backgroundImage = dis.readUTF();
			role = dis.readInt();
		}
	}

	/*** response ***/

	/**
	 * 论坛列表
	 */
	public List<Forum> forums = new ArrayList<Forum>();

	public ForumListProtocol() {
	}

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {

	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {

	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// forums is cleared only after a non-empty write, so packing the same instance again sends
		// a count of 0.
		int size = forums.size();
		dos.writeInt(size);
		if(size > 0){
			for (Forum forum : forums) {
				forum.pack(dos);
			}
			// 清空对象,释放内存
			forums.clear();
		}
	}

	/**
	 * Appends to forums without clearing it first, so reused instances keep their earlier entries.
	 */
	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		int size = dis.readInt();
		if(size > 0){
			for (int i = 0; i < size; i++) {
				Forum forum = new Forum();
				forum.unpack(dis);
				forums.add(forum);
			}
		}
	}
}
