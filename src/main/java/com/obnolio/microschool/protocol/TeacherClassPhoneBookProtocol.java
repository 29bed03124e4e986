/*
 * The client asks for one class's phone book by sending its classId. The server replies with an
 * int count and each ClassInfo, an int count and each parent contact, and then type as an int. The
 * client reads those back in the same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TeacherClassPhoneBookProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 4966532298482765529L;

	/**
	 * This is a non-static inner class, so each contact belongs to an enclosing protocol instance;
	 * clientUnpackImpl creates them through this. Null strings are written as empty strings, so
	 * the reader gets empty strings rather than null.
	 */
	public class TeacherClassParentContact implements Serializable {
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

	/** 班Id */
	public long classId;
	/** 类别 0:家长 1:老师 */
	public int type;
	public List<ClassInfo> classList = new ArrayList<ClassInfo>();
	public List<TeacherClassParentContact> contactList = new ArrayList<TeacherClassParentContact>();

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(classId);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		classId = dis.readLong();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		int length = classList.size();
		dos.writeInt(length);
		if (length > 0) {
			for (ClassInfo ci : classList) {
				ci.write(dos);
			}
			// The lists are cleared once written, so packing the same instance again sends zero
			// entries.
			classList.clear();
		}
		length = contactList.size();
		dos.writeInt(length);

		if (length > 0) {
			for (TeacherClassParentContact contact : contactList) {
				contact.write(dos);
			}
			contactList.clear();
		}
		dos.writeInt(type);

	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		// Entries are appended to whatever the lists already hold, so a reused instance
		// accumulates them.
		int length = dis.readInt();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				ClassInfo classInfo = new ClassInfo();
				classInfo.read(dis);
				classList.add(classInfo);
			}
		}
		length = dis.readInt();
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				TeacherClassParentContact contact = new TeacherClassParentContact();
				contact.read(dis);
				contactList.add(contact);
			}
		}
		type = dis.readInt();
	}
}
