/*
 * Holds a school's ID and name and copies them to or from a data stream, in that order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class SchoolInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public long               schoolId;
    public String             schoolName;

    public void read(DataInputStream dis) throws IOException {
        schoolId = dis.readLong();
        schoolName = dis.readUTF();
    }

    public void write(DataOutputStream dos) throws IOException {
        dos.writeLong(schoolId);
        // A null name is written as an empty string, so read returns "" rather than null.
        dos.writeUTF((schoolName == null) ? "" : schoolName);
    }

}
