/*
 * Fetches the classes and parents tied to a class id. The client sends classId, and the reply
 * holds a count-prefixed list of ContactClassInfo entries followed by a count-prefixed list of
 * ContactParentInfo entries. The unpack side fills the lists, and the pack side writes and then
 * empties them.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// 同班同学
public class ContactClassParentProtocol extends AbstractProtocol {
	private static final long serialVersionUID = -6061131951212774640L;

	public long classId;
	public List<ContactClassInfo> classes = new ArrayList<ContactClassInfo>();
	public List<ContactParentInfo> parents = new ArrayList<ContactParentInfo>();

	@Override
	protected void clientPackImpl(DataOutputStream dos) throws IOException {
		dos.writeLong(classId);
	}

	@Override
	protected void serverUnpackImpl(DataInputStream dis) throws IOException {
		classId = dis.readLong();
	}

	@Override
	protected void serverPackImpl(DataOutputStream dos) throws IOException {
		// A null list is sent as a count of zero.
		int size = classes != null ? classes.size() : 0;
		dos.writeInt(size);
		if (size > 0) {
			for (ContactClassInfo classInfo : classes) {
				classInfo.write(dos);
			}
			// The list is cleared once it is written, so packing the same object a second time
			// sends a count of zero.
			classes.clear();
		}

		size = parents != null ? parents.size() : 0;
		dos.writeInt(size);
		if (size > 0) {
			for (ContactParentInfo parentInfo : parents) {
				parentInfo.write(dos);
			}
			parents.clear();
		}
	}

	@Override
	protected void clientUnpackImpl(DataInputStream dis) throws IOException {
		// Entries are added to the lists already present rather than replacing them. A count of
		// zero or less reads no entries.
		int size = dis.readInt();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				ContactClassInfo classInfo = new ContactClassInfo();
				classInfo.read(dis);
				classes.add(classInfo);
			}
		}
		// The parent count comes right after the last class entry, matching the order used by
		// serverPackImpl.
		size = dis.readInt();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				ContactParentInfo parentInfo = new ContactParentInfo();
				parentInfo.read(dis);
				parents.add(parentInfo);
			}
		}
	}

}
