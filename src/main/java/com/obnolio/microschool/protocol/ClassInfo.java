/*
 * Class id and name record, written as a long then a UTF string and read back in that order. A
 * null name is written as an empty string, and read leaves it empty rather than null.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ClassInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public long classId; //班级ID
	public String className; //班级名称
	
	public void read(DataInputStream dis) throws IOException {
		classId = dis.readLong();
		className = dis.readUTF();
	}

	public void write(DataOutputStream dos) throws IOException {
		dos.writeLong(classId);
		dos.writeUTF(className == null ? "" : className);
	}
}
