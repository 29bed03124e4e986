/*
 * Sends user feedback from client to server: clientPackImpl writes phone, type byte and content,
 * and serverUnpackImpl reads them back in that order.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 意见反馈协议
 * 
 */
public class FeedbackProtocol extends DefaultProtocol
{
    private static final long serialVersionUID = 5886937833246672886L;

    public String phone;

    public byte type;

    public String content;

    protected void clientPackImpl(DataOutputStream dos) throws IOException
    {
        // A null phone goes out as an empty string, so the server never reads null for it.
        dos.writeUTF(phone == null ? "" : phone);
        dos.writeByte(type);
        dos.writeUTF(content);
    }

    protected void serverUnpackImpl(DataInputStream dis) throws IOException
    {
        phone = dis.readUTF();
        type = dis.readByte();
        content = dis.readUTF();
    }
}
