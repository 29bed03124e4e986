/*
 * Uploads a forum background image from client to server. clientPackImpl writes forum id, suffix,
 * byte length and raw bytes, and serverUnpackImpl reads them back through readBytes. The reply
 * carries no body in either direction.
 */
package com.obnolio.microschool.protocol;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * 改变论坛背景图片
 * 
 */
public class ForumChangeBGImageProtocol extends AbstractProtocol {

    private static final long serialVersionUID = -7387757387146065057L;

    /**
     * 论坛ID
     */
    public long forumId;

    /**
     * 图片后缀名 如jpg
     */
    public String imageSuffix;

    /**
     * 背景图片
     */
    public byte[] image;

    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeLong(forumId);
        dos.writeUTF(imageSuffix);
        // image must be non-null, and its length prefix tells the server exactly how many bytes to
        // read.
        dos.writeInt(image.length);
        dos.write(image);
    }

    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        forumId = dis.readLong();
        imageSuffix = dis.readUTF();
        int len = dis.readInt();
        image = readBytes(dis, len);
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192 bytes, because one read may return fewer
     * bytes than asked. A stream that ends early raises EOFException, and a negative length raises
     * IOException. For len 20000 the loop takes at least three reads: 8192, 8192 and 3616.
     */
    private static byte[] readBytes(DataInputStream dis, int len) throws IOException {
        if (len < 0) {
            throw new IOException("invalid length: " + len);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
        byte[] buf = new byte[8192];
        int remaining = len;
        while (remaining > 0) {
            int n = dis.read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) {
                throw new EOFException();
            }
            bos.write(buf, 0, n);
            remaining -= n;
        }
        return bos.toByteArray();
    }

    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {

    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {

    }
}
