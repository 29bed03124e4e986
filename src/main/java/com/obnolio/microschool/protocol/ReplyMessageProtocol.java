/*
 * Replies to a message: the client sends the target messageID and optional content, and the server
 * answers with a messageID alone.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ReplyMessageProtocol extends DefaultProtocol {
    private static final long serialVersionUID = -1427883424799797752L;

    public long        messageID   = 0;
    public String      content     = null;

    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(messageID);
        
        // A marker byte, 0 for absent and 1 for present, lets null content survive the round trip
        // instead of failing in writeUTF.
        if (content == null) {
            dos.writeByte(0);
        } else {
            dos.writeByte(1);
            dos.writeUTF(content);
        }
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        this.messageID  = dis.readLong();
        byte length     = dis.readByte();
        
        // Any nonzero marker counts as present, and only then is the UTF string read.
        this.content    = (length == 0) ? null : dis.readUTF();
    }

    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(messageID);
    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {
        this.messageID = dis.readLong();
    }

}
