/*
 * Sends a list of contact ids from client to server as a count followed by longs. The reply has no
 * body, so server pack and client unpack write and read nothing.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ContactSignProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -5202102664697477697L;
	public long[] contactIds;

	@Override
	protected void clientPackImpl(DataOutputStream dataOut) throws IOException {
		// A null array is sent as count 0, so the server leaves contactIds unset.
		int nCount = 0;
		if (contactIds == null) {
			nCount = 0;
		} else {
			nCount = contactIds.length;
		}
		dataOut.writeInt(nCount);
		if (nCount > 0) {
			for (int i = 0; i < nCount; i++) {
				dataOut.writeLong(contactIds[i]);
			}
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dataIn) throws IOException {
		int nCount = dataIn.readInt();
		if (nCount > 0) {
			contactIds = readLongs(dataIn, nCount);
		}
	}

	/**
	 * Reads nCount longs into an array that starts at min(nCount, 1024) slots and doubles, capped
	 * at nCount. For 1500 ids the sizes go 1024 then 1500, and the result length equals nCount
	 * once every read succeeds. A short stream fails with EOFException before the full size is
	 * allocated.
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
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dataIn) throws IOException {
	}

}
