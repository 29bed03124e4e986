/*
 * Holds a session's type and ID and copies them to or from a data stream, the type byte first and
 * then the long ID.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class SessionPair implements Serializable {
    private static final long serialVersionUID = -6972220608318626785L;
    public long               sessionID;
    public byte               sessionType;

    public void read(DataInputStream dis) throws IOException {
        // read must take the fields in the same order that write emits them.
        sessionType = dis.readByte();
        sessionID = dis.readLong();
    }

    public void write(DataOutputStream dos) throws IOException {
        dos.writeByte(sessionType);
        dos.writeLong(sessionID);
    }
}
