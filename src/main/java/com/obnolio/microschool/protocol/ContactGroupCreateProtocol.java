/*
 * Creates a contact group. The client sends only groupName, and the reply returns groupId followed
 * by the name, which clientUnpackImpl reads in that order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 创建联系人分组
public class ContactGroupCreateProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -945581857329272819L;
	public long groupId;
	public String groupName;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		// groupName must be set before packing. This field has no empty-string fallback, and
		// writeUTF throws on null.
		dos.writeUTF(groupName);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		groupName = dis.readUTF();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(groupId);
		dos.writeUTF(groupName);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		// The id arrives before the name, matching serverPackImpl.
		groupId = dis.readLong();
		groupName = dis.readUTF();
	}
}
