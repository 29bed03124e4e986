/*
 * Sends one boolean setting from client to server as a single byte, which serverUnpackImpl reads
 * back into isSilent; this class defines no response fields.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetMessageSmartSilentProtocol extends DefaultProtocol {
    private static final long serialVersionUID = 2901004458250307725L;

    public boolean isSilent = false;

    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeBoolean(isSilent);
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        isSilent = dis.readBoolean();
    }
}
