/*
 * Sends one expiry date from server to client as epoch milliseconds, with 0 meaning no date.
 * serverPackImpl writes it and clientUnpackImpl reads it back.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 过期时间协议
 *
 */
public class ExpireTimeProtocol extends DefaultProtocol {

    private static final long serialVersionUID = 1328345752750663084L;

    public Date expireTime = null;// 到期时间

    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(expireTime == null ? 0 : expireTime.getTime());
    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {
        long time = dis.readLong();
        // A zero, including a date set exactly at the epoch, comes back as null.
        expireTime = (time == 0 ? null : new Date(time));
    }
}
