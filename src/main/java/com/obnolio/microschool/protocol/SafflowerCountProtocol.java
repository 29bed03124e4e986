/*
 * Queries a count for one parent: the client sends parentID as a long and the server replies with
 * totalCount as an int. Each unpack reads exactly what the matching pack wrote.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SafflowerCountProtocol extends DefaultProtocol {
	private static final long serialVersionUID = 7667496409833665052L;
	public long parentID = 0;
	public int totalCount = 0;
	
	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(parentID);
	}
	
	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		parentID = dis.readLong();
	}
	
	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeInt(totalCount);
	}
	
	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		totalCount = dis.readInt();
	}
}
