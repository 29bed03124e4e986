/*
 * Deletes a contact group by id. The request and the reply share one layout, a single long, so
 * each unpack method simply overwrites groupId with the value packed on the other side.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 删除联系人分组
public class ContactGroupDeleteProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -2526294012302218120L;
	public long groupId;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(groupId);

	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		groupId = dis.readLong();

	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// The server writes back whatever groupId it currently holds.
		dos.writeLong(groupId);

	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		groupId = dis.readLong();

	}

}
