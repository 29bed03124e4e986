/*
 * Holds one parent contact row, encoded as a fixed sequence of nine fields. read and write go
 * through those fields in the same order, so adding, removing or moving a field means changing
 * both methods together. ContactClassParentProtocol uses one of these for each parent entry.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ContactParentInfo implements Serializable {
	private static final long serialVersionUID = -5024061139761073086L;
	public long parentID;
	public String parentAvatarURL;
	public String parentName;
	public byte parentSex;
	public String parentPhone;
	public String pingyin;
	public byte parentFriendState;
	public boolean friendCheckFlag;
	public long contactid;

	public void read(DataInputStream dis) throws IOException {
		parentID = dis.readLong();
		parentAvatarURL = dis.readUTF();
		parentName = dis.readUTF();
		parentSex = dis.readByte();
		parentPhone = dis.readUTF();
		pingyin = dis.readUTF();
		parentFriendState = dis.readByte();
		friendCheckFlag = dis.readBoolean();
		// contactid is the last field on the wire, right after the one-byte boolean flag.
		contactid = dis.readLong();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(parentID);
		// Each null string is written as an empty string, so after read none of the string fields
		// is null.
		dos.writeUTF(parentAvatarURL == null ? "" : parentAvatarURL);
		dos.writeUTF(parentName == null ? "" : parentName);
		dos.writeByte(parentSex);
		dos.writeUTF(parentPhone == null ? "" : parentPhone);
		dos.writeUTF(pingyin == null ? "" : pingyin);
		dos.writeByte(parentFriendState);
		dos.writeBoolean(friendCheckFlag);
		dos.writeLong(contactid);
	}
}
