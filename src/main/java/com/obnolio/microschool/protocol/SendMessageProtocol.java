/*
 * Sends a chat message and returns its delivery result. The client packs its message ID, the
 * receivers, a contentType whose bits decide whether a suffix and an extra length follow, the raw
 * content bytes, msgtype and umid. serverUnpackImpl reads these in the same order. The server
 * answers with the client and originate IDs, the session, a map of ID pairs and a receive time,
 * which clientUnpackImpl rebuilds.
 */
package com.obnolio.microschool.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class SendMessageProtocol extends DefaultProtocol {
    private static final long serialVersionUID = 2038497706528516132L;

    public long               clientMessageID  = 0;
    public int                medal            = 0;
    public int                contentType;
    public String             umid;
    public byte[]             content          = null;
    /**
     * Sent in the response as pairs of longs, key then value, and rebuilt on the client as a
     * ConcurrentHashMap.
     */
    public Map<Long, Long>    terminateMessageIDs = null;
    /**
     * An extra integer sent only when contentType has bit 4 set; it is separate from the content
     * byte count.
     */
    public int                length           = 0;
    public String             suffix           = null;

    public long               originateMessageID;
    public byte               receiverType;
    public long[]             receiverIDs      = null;
    public byte               sessionType;
    public long               sessionID;
    public int                msgtype;
    public Date               recvTime         = null;

    public SendMessageProtocol() {
    }

    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(clientMessageID);
        dos.writeByte(receiverType);

        if (receiverIDs == null)
            dos.writeShort(0);
        else {
            // The receiver count is a short and is read back signed; a zero count becomes a null
            // array on the server.
            dos.writeShort(receiverIDs.length);
            for (long l : receiverIDs)
                dos.writeLong(l);
        }

        dos.writeInt(contentType);
        // content type flags decide whether a suffix and a length follow
        if ((contentType & 6) != 0) {
            // Bits 2 and 4 both require the suffix: contentType 2 sends only the suffix, 4 sends
            // the suffix and the length, and 1 sends neither.
            dos.writeUTF(suffix);
        }

        if ((contentType & 4) != 0) {
            dos.writeInt(length);
        }

        if (content == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(content.length);
            dos.write(content);
        }

        dos.writeInt(msgtype);
        // A null umid is sent as an empty string, so the server never reads null here.
        dos.writeUTF((umid == null) ? "" : umid);
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        clientMessageID = dis.readLong();
        receiverType = dis.readByte();

        int length = dis.readShort();
        if (length > 0) {
            receiverIDs = new long[length];
            for (int i = 0; i < length; ++i) {
                receiverIDs[i] = dis.readLong();
            }
        } else {
            receiverIDs = null;
        }

        contentType = dis.readInt();

        if ((contentType & 6) != 0) {
            suffix = dis.readUTF();
        }

        if ((contentType & 4) != 0) {
            // The local length shadows the field here. this.length keeps the flagged value, while
            // the next readInt goes into the local as the content byte count.
            this.length = dis.readInt();
        }

        length = dis.readInt();
        if (length > 0) {
            content = readBytes(dis, length);
        } else {
            content = null;
        }

        msgtype = dis.readInt();
        umid = dis.readUTF();
    }

    private static byte[] readBytes(DataInputStream dis, int length) throws IOException {
        // Reads exactly length bytes in chunks of at most 8192, so memory grows only as data
        // arrives; for 20000 bytes with full reads, the chunks are 8192, 8192 and 3616.
        byte[] buffer = new byte[Math.min(length, 8192)];
        ByteArrayOutputStream bos = new ByteArrayOutputStream(buffer.length);
        int remaining = length;
        while (remaining > 0) {
            int n = dis.read(buffer, 0, Math.min(buffer.length, remaining));
            // If the stream ends before length bytes arrive, EOFException is thrown instead of
            // returning a short array.
            if (n < 0) {
                throw new EOFException();
            }
            bos.write(buffer, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(clientMessageID);
        dos.writeLong(originateMessageID);
        dos.writeByte(sessionType);
        dos.writeLong(sessionID);

        // An empty map is sent like null, as a zero count, and is read back as null.
        if ((terminateMessageIDs != null) && (terminateMessageIDs.size() > 0)) {
            dos.writeShort(terminateMessageIDs.size());

            Set<Map.Entry<Long, Long>> set = this.terminateMessageIDs.entrySet();
            for (Iterator<Map.Entry<Long, Long>> it = set.iterator(); it.hasNext();) {
                Map.Entry<Long, Long> entry = it.next();

                dos.writeLong(entry.getKey());
                dos.writeLong(entry.getValue());
            }
        } else {
            dos.writeShort(0);
        }

        dos.writeLong((recvTime == null) ? 0 : recvTime.getTime());
    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {
        clientMessageID = dis.readLong();
        originateMessageID = dis.readLong();
        sessionType = dis.readByte();
        sessionID = dis.readLong();

        int length = dis.readShort();
        if (length > 0) {
            terminateMessageIDs = new ConcurrentHashMap<Long, Long>();

            for (int i = 0; i < length; ++i) {
                long l1 = dis.readLong();
                long l2 = dis.readLong();

                // Pairs are stored as they are read; a repeated key keeps only the later value.
                terminateMessageIDs.put(l1, l2);
            }
        } else {
            terminateMessageIDs = null;
        }

        long l = dis.readLong();
        recvTime = (l == 0) ? null : (new Date(l));
    }

}
