/*
 * Returns the school's teacher contacts from server to client. The request carries no fields, so
 * both request methods are empty. The reply is an int count followed by each contact's id, name,
 * mobile, flag, pinyin and avatar, and the client adds that many contacts, read in the same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeacherSchoolPhoneBookProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 5025508951119476073L;

	/**
	 * Null strings are written as empty strings, so the reader gets an empty string rather than
	 * null for them.
	 */
	public class SchoolTeacherContact implements Serializable {
		private static final long serialVersionUID = 1L;

		public long userId;
		public String username;
		public String mobile;
		public int flag;
		// 拼音
		public String pingyin;
		// 头像
		public String thumb;

		// 邀请时间
		public String lastInviteTime;

		public void read(DataInputStream dis) throws IOException {
			userId = dis.readLong();
			username = dis.readUTF();
			mobile = dis.readUTF();
			flag = dis.readInt();
			pingyin = dis.readUTF();
			thumb = dis.readUTF();
		}

		public void write(DataOutputStream dos) throws IOException {
			dos.writeLong(userId);
			dos.writeUTF(username == null ? "" : username);
			dos.writeUTF(mobile == null ? "" : mobile);
			dos.writeInt(flag);
			dos.writeUTF(pingyin == null ? "" : pingyin);
			dos.writeUTF(thumb == null ? "" : thumb);
		}
	}

	public List<SchoolTeacherContact> contactList = new ArrayList<SchoolTeacherContact>();

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {

	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {

	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		int length = contactList.size();
		dos.writeInt(length);
		if (length > 0) {
			for (SchoolTeacherContact contact : contactList) {
				contact.write(dos);
			}
			// Clearing after the write means a second pack of this instance sends count 0; the
			// client side appends without clearing.
			contactList.clear();
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		int length = dis.readInt();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				SchoolTeacherContact contact = new SchoolTeacherContact();
				contact.read(dis);
				contactList.add(contact);
			}
		}
	}
}
