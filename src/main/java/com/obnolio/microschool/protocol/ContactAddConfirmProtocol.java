/*
 * Request whose body is one contact id, which the client writes as a long and the server reads
 * back; only these two hooks are overridden here.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContactAddConfirmProtocol extends DefaultProtocol {
	private static final long serialVersionUID = -5438047457048095194L;

  public long contactId;
  
	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(contactId);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		contactId = dis.readLong();
	}
}
