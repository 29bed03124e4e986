/*
 * Carries notice start and end times from client to server as four bytes, an hour and a minute for
 * each end; no response fields are defined. Each Byte field may be null, so the request can leave
 * any part unset.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SetMessageNoticeTimeProtocol extends DefaultProtocol {
    private static final long serialVersionUID = 7846032676940585335L;

    public Byte               startHour        = null;
    public Byte               startMinute      = null;
    public Byte               endHour          = null;
    public Byte               endMinute        = null;

    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        // -1 marks an unset value
        dos.writeByte((startHour == null) ? -1 : startHour.byteValue());
        dos.writeByte((startMinute == null) ? -1 : startMinute.byteValue());
        dos.writeByte((endHour == null) ? -1 : endHour.byteValue());
        dos.writeByte((endMinute == null) ? -1 : endMinute.byteValue());
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        byte b = dis.readByte();
        // Reading -1 restores null, so a real value of -1 cannot be told apart from an unset one.
        startHour = (b == -1) ? null : Byte.valueOf(b);

        b = dis.readByte();
        // The bytes are read in the order the client wrote them: start hour, start minute, end
        // hour, end minute.
        startMinute = (b == -1) ? null : Byte.valueOf(b);

        b = dis.readByte();
        endHour = (b == -1) ? null : Byte.valueOf(b);

        b = dis.readByte();
        endMinute = (b == -1) ? null : Byte.valueOf(b);
    }
}
