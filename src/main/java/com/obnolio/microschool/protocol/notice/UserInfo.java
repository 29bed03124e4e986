/*
 * One contact entry. It is written as userId, userName, role, avatar, pingyin, and read takes them
 * in that same order. classId is not on the wire and keeps its default after read.
 */
package com.obnolio.microschool.protocol.notice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String pingyin;
	public String avatar;
	public String userName;
	public long userId;
	public long classId;
	public byte role;
	public void read(DataInputStream in) throws IOException {
		userId = in.readLong();
		userName = in.readUTF();
		role = in.readByte();
		avatar = in.readUTF();
		pingyin = in.readUTF();
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(userId);
		out.writeUTF(userName == null ? "" :userName);
		out.writeByte(role);
		out.writeUTF(avatar==null? "" :avatar);
		out.writeUTF(pingyin);
	}
}
