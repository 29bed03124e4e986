/*
 * Exchanges a contact list. The client request has no body, and the server answers with an int
 * count followed by that many ClassTeacherContact records. serverPackImpl empties contactList
 * after writing it, so the list holds nothing once packed, while clientUnpackImpl appends to
 * whatever the list already contains.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 请求通讯录内容协议
 */
public class ParentPhoneBookProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 1L;

	@Override
	protected void serverPackImpl(DataOutputStream out) throws IOException {
		int count = contactList.size();
		out.writeInt(count);
		if (count > 0) {
			for (ClassTeacherContact categories : contactList) {
				categories.write(out);
			}
			contactList.clear();
		}
	}

	@Override
	protected void clientPackImpl(DataOutputStream out) throws IOException {
	}

	@Override
	protected void serverUnpackImpl(DataInputStream in) throws IOException {
	}

	@Override
	protected void clientUnpackImpl(DataInputStream in) throws IOException {
		int count = in.readInt();
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				// ClassTeacherContact is a non-static inner class, so each new instance is bound
				// to this protocol object.
				ClassTeacherContact classTeacherContact = new ClassTeacherContact();
				classTeacherContact.read(in);
				contactList.add(classTeacherContact);
			}
		}
	}

	/**
	 * 班级老师联系信息
	 *
	 */
	public class ClassTeacherContact implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Reads the six wire fields in the order write produces them; lastInviteTime is neither
		 * read nor written, so it never crosses the wire.
		 */
		public void read(DataInputStream in) throws IOException {
			userId = in.readLong();
			username = in.readUTF();
			mobile = in.readUTF();
			flag = in.readInt();
			pingyin = in.readUTF();
			thumb = in.readUTF();
		}

		public void write(DataOutputStream out) throws IOException {
			out.writeLong(userId);
			// Null strings are written as empty strings and are read back as empty strings, not
			// null.
			out.writeUTF(username == null ? "" : username);
			out.writeUTF(mobile == null ? "" : mobile);
			out.writeInt(flag);
			out.writeUTF(pingyin == null ? "" : pingyin);
			out.writeUTF(thumb == null ? "" : thumb);
		}

		/**
		 * 用户ID
		 */
		public long userId;
		/**
		 * 用户名称
		 */
		public String username;

		/**
		 * 手机号码
		 */
		public String mobile;
		/**
		 * 状态标识
		 */
		public int flag;
		/**
		 * 拼音首字母
		 */
		public String pingyin;
		/**
		 * 头像URL
		 */
		public String thumb;

		/**
		 * 最近邀请时间
		 */
		public String lastInviteTime;
	}

	/**
	 * 班级老师联系信息列表
	 */
	public List<ClassTeacherContact> contactList = new ArrayList<ClassTeacherContact>();

}
