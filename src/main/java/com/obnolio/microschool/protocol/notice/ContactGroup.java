/*
 * A contact group and its member list. It is serialized as id, name, type, then a member count
 * followed by each UserInfo in list order. read appends to members without clearing it, so reading
 * twice into one instance keeps the earlier members.
 */
package com.obnolio.microschool.protocol.notice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ContactGroup implements Serializable {
	private static final long serialVersionUID = 1470323833111243139L;
	public long groupId;
	public String groupName;
	public byte groupType;
	public List<UserInfo> members=new ArrayList<UserInfo>();
	
	public void read(DataInputStream in) throws IOException {
		groupId = in.readLong();
		groupName = in.readUTF();
		groupType = in.readByte();
		int memberCount = in.readInt();
		if(memberCount > 0) {
			for (int i = 0; i < memberCount; i++) {
				UserInfo user = new UserInfo();
				user.read(in);
				members.add(user);
			}
		}
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(groupId);
		out.writeUTF(groupName == null ? "" : groupName);
		out.writeByte(groupType);
		int memberCount = members.size();
		out.writeInt(memberCount);
		if(memberCount > 0) {
			for (UserInfo user : members) {
				user.write(out);
			}
		}
	}
}
