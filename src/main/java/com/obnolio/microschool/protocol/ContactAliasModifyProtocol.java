/*
 * Renames a contact. The request carries contactId and alias, and the reply carries aliasPY,
 * contactId and alias. Each unpack method reads its fields in exactly the order the matching pack
 * method writes them.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ContactAliasModifyProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -5744341392037765725L;
	public long contactId;
	public String alias;
	/**
	 * Only the reply carries this field, because clientPackImpl never writes it.
	 */
	public String aliasPY;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(contactId);
		dos.writeUTF(alias == null ? "" : alias);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		contactId = dis.readLong();
		alias = dis.readUTF();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// aliasPY is written first, so clientUnpackImpl must read it before the id.
		dos.writeUTF(aliasPY == null ? "" : aliasPY);
		dos.writeLong(contactId);
		// Here alias needs no null guard when it came from serverUnpackImpl, because readUTF never
		// returns null. writeUTF throws on null.
		dos.writeUTF(alias);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		aliasPY = dis.readUTF();
		contactId = dis.readLong();
		alias = dis.readUTF();
	}
}
