/*
 * Runs a QR-code login exchange in both directions: the client sends the integer qrid and the
 * server answers with the authCode string. Each pack method pairs with the unpack on the other
 * side, so the two halves must change together.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class QrCodeLoginProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -2217559290266651061L;

	public int qrid;
	public String authCode;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeInt(qrid);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		qrid = dis.readInt();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// authCode must be set before packing, because writeUTF rejects null.
		dos.writeUTF(authCode);
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		authCode = dis.readUTF();
	}
}
