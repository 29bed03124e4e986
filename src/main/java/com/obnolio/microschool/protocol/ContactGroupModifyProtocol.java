/*
 * Renames a contact group: clientPackImpl writes groupId and then groupName, and serverUnpackImpl
 * reads them in the same order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 修改联系人分组
public class ContactGroupModifyProtocol extends DefaultProtocol {

	private static final long serialVersionUID = -7414973259817381665L;

	public long groupId;
	public String groupName;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(groupId);
		// A null name is written as an empty string, since writeUTF throws on null.
		dos.writeUTF(groupName == null ? "" : groupName);

	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		groupId = dis.readLong();
		groupName = dis.readUTF();
	}
}
