/*
 * A school and its contact groups, forming the middle level of the contact tree. It is written as
 * id, name, count, then each ContactGroup. write clears groups after writing, so an instance's
 * groups go out once. read appends without clearing.
 */
package com.obnolio.microschool.protocol.notice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SchoolGroup implements Serializable{
	private static final long serialVersionUID = 1828761990220540463L;

	public long groupId;
	public String groupName;
	public List<ContactGroup> groups = new ArrayList<ContactGroup>();
	
	public void read(DataInputStream in) throws IOException {
		groupId = in.readLong();
		groupName = in.readUTF();
		int size = in.readInt();
		if(size > 0){
			for (int i = 0; i < size; i++) {
				ContactGroup group = new ContactGroup();
				group.read(in);
				groups.add(group);
			}
		}
	}
	
	public void write(DataOutputStream out) throws IOException {
		out.writeLong(groupId);
		out.writeUTF(groupName == null ? "" : groupName);
		int size = groups.size();
		out.writeInt(size);
		if(size > 0){
			for (ContactGroup contactGroup : groups) {
				contactGroup.write(out);
			}
			groups.clear();
		}
	}
}
