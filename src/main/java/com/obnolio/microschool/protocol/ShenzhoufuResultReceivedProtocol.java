/*
 * Sends a single message id from client to server as one 8-byte long, packed by clientPackImpl and
 * restored by serverUnpackImpl; no reply fields are declared here.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ShenzhoufuResultReceivedProtocol extends DefaultProtocol {
    private static final long serialVersionUID = 7859689226190911401L;

    /**
     * 消息ID
     */
    public long id;

    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(id);
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        id = dis.readLong();
    }
}
