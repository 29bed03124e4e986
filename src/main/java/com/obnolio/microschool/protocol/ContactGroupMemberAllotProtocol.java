/*
 * Assigns contacts to a group. The request and the reply both use the layout groupId, then an int
 * count, then that many longs. Both unpack methods rebuild the array through readLongs.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class ContactGroupMemberAllotProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -5918403148419758338L;
	public long groupId;
	public long[] contactIds;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(groupId);
		// A null array is sent as a count of zero.
		int length = contactIds == null ? 0 : contactIds.length;
		dos.writeInt(length);
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				dos.writeLong(contactIds[i]);
			}
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		groupId = dis.readLong();
		int length = dis.readInt();
		// A count of zero or less leaves contactIds unchanged, which is null on a new object,
		// rather than setting an empty array.
		if (length > 0) {
			contactIds = readLongs(dis, length);
		}
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(groupId);
		int length = contactIds == null ? 0 : contactIds.length;
		dos.writeInt(length);
		if (length > 0) {
			for (int i = 0; i < length; i++) {
				dos.writeLong(contactIds[i]);
			}
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		groupId = dis.readLong();
		int length = dis.readInt();
		if (length > 0) {
			contactIds = readLongs(dis, length);
		}
	}

	/**
	 * Builds the array in steps instead of trusting the count up front. It starts with at most
	 * 1024 slots and doubles, capped at length, only when the reads fill it. For a length of 3000
	 * the sizes go 1024, 2048, 3000. A count larger than the stream holds fails with EOFException
	 * before a large array is allocated. A completed call always returns exactly length slots.
	 */
	private static long[] readLongs(DataInputStream dis, int length) throws IOException {
		long[] values = new long[Math.min(length, 1024)];
		for (int i = 0; i < length; i++) {
			if (i == values.length) {
				// The doubling uses long arithmetic, so it cannot overflow int before the cap is
				// applied.
				values = Arrays.copyOf(values, (int) Math.min((long) length, values.length * 2L));
			}
			values[i] = dis.readLong();
		}
		return values;
	}
}
