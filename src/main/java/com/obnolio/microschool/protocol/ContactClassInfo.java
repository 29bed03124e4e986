/*
 * Holds one class id and class name, encoded as a long followed by a UTF string;
 * ContactClassParentProtocol reads and writes one of these for each entry in its class list.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ContactClassInfo implements Serializable {
	private static final long serialVersionUID = -3542306710828105685L;

	public long classID;
	public String className;

	public void read(DataInputStream dis) throws IOException {
		classID = dis.readLong();
		className = dis.readUTF();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(classID);
		// A null name is written as an empty string, since writeUTF throws on null.
		dos.writeUTF(className == null ? "" : className);
	}
}
