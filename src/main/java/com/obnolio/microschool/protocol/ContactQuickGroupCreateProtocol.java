/*
 * Creates a group from a name and a list of contact ids. The client sends the name, a count and
 * the ids, and the server replies with the new group id as one long.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ContactQuickGroupCreateProtocol extends AbstractProtocol {

	private static final long serialVersionUID = 8502593123228317315L;
	public String groupName;
	public long[] contactIds;
	
	public long groupId;
	@Override
	protected void clientPackImpl(DataOutputStream dataOut) throws IOException {
		// groupName must be non-null because writeUTF throws on null; a null contactIds array is
		// sent as count 0.
		dataOut.writeUTF(groupName);
		int nCount = contactIds==null?0:contactIds.length;
		dataOut.writeInt(nCount);
		if(nCount>0)
		{
			for(int i=0;i<nCount;i++)
				dataOut.writeLong(contactIds[i]);
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dataIn) throws IOException {
		groupName = dataIn.readUTF();
		int nCount = dataIn.readInt();
		// A count of 0 or less leaves contactIds unchanged.
		if(nCount>0)
		{
			contactIds = readLongs(dataIn, nCount);
		}
	}

	/**
	 * Reads nCount longs into an array that starts at no more than 1024 slots and doubles as
	 * reading proceeds, capped at nCount, so its final length equals nCount. For 3000 ids the
	 * sizes go 1024, 2048, 3000. Storage grows only as longs actually arrive, so a count larger
	 * than the stream ends in EOFException with no full-size allocation made up front.
	 */
	private static long[] readLongs(DataInputStream dataIn, int nCount) throws IOException {
		long[] values = new long[Math.min(nCount, 1024)];
		for (int i = 0; i < nCount; i++) {
			if (i == values.length) {
				values = Arrays.copyOf(values, (int) Math.min((long) nCount, values.length * 2L));
			}
			values[i] = dataIn.readLong();
		}
		return values;
	}

	@Override
	protected void serverPackImpl(DataOutputStream dataOut) throws IOException {
		dataOut.writeLong(groupId);
		
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dataIn) throws IOException {
		groupId = dataIn.readLong();
	}

}
