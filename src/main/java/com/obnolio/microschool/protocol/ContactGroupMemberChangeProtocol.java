/*
 * Changes a group's members. The request carries groupId, an int count and that many contact ids,
 * and serverUnpackImpl rebuilds the array with capped, doubling growth. The reply has no body, so
 * both reply hooks read and write nothing.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

// 变更联系人组成员
public class ContactGroupMemberChangeProtocol extends AbstractProtocol {
	private static final long serialVersionUID = 2822776880362572449L;
	public long groupId;
	public long[] contactIds;

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(groupId);
		// A null array is sent as a count of zero.
		int len = contactIds == null ? 0 : contactIds.length;
		dos.writeInt(len);
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				dos.writeLong(contactIds[i]);
			}
		}
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		groupId = dis.readLong();
		int len = dis.readInt();
		if (len > 0) {
			// The array starts with at most 1024 slots and doubles only as reads succeed, so a
			// large bogus count on a short stream ends in EOFException instead of a full-size
			// allocation. For len 1500 the array grows from 1024 to 1500.
			long[] values = new long[Math.min(len, 1024)];
			for (int i = 0; i < len; i++) {
				if (i == values.length) {
					values = Arrays.copyOf(values, (int) Math.min((long) len, values.length * 2L));
				}
				values[i] = dis.readLong();
			}
			// contactIds is assigned only after every id has been read, so a failed read leaves
			// the field as it was.
			contactIds = values;
		}
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {

	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {

	}

}
