/*
 * Deletes a custom contact by id. The request and the reply each hold a single long, contactId,
 * and each unpack method reads it in the same one-field layout.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// 删除自定义联系人
public class ContactCustomDeleteProtocol extends AbstractProtocol {
	private static final long serialVersionUID = 2993093422184827966L;
	public long contactId;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(contactId);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		contactId = dis.readLong();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// The reply reuses the request layout, so clientUnpackImpl overwrites contactId with
		// whatever value the server holds here.
		dos.writeLong(contactId);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		contactId = dis.readLong();
	}

}
