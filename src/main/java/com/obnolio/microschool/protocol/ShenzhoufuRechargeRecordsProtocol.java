/*
 * Carries a paged query for recharge records. The client packs a time window, start position, page
 * size and result flag, and the server unpacks them in the same order. The server's reply is a
 * one-byte count followed by one record per index, drawn from six parallel arrays, which the
 * client unpacks into fresh arrays. Dates travel as epoch milliseconds, with 0 standing for null,
 * so a Date at exactly the epoch would come back as null.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class ShenzhoufuRechargeRecordsProtocol extends DefaultProtocol {
    private static final long serialVersionUID = 1L;

    /**
     * 查询的起始时间。
     */
    public Date startTime = null;

    /**
     * 查询的结束时间
     */
    public Date endTime = null;

    /**
     * 充值记录列表总数。
     */
    public int totalLength = 0;

    /**
     * 返回列表的起始位置。【必填】
     */
    public int position = 0;

    /**
     * 返回一览列表的数量。【必填】
     */
    public byte length = 0;

    /**
     * 查询结果
     * 	0 隐藏结果
     *  1 查询结果
     */
    public byte resultFlag = 1;

    //订单号
    public String[] orderid = null;

    //名称（Q币充值）
    public String[] rechargename = null;

    //价格
    public int[] prices = null;

    //充值时间
    public Date[] triggertime = null;

    //错误码
    public int[] errorcode = null;

    //应答码
    public int[] responsecode = null;

    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        // A null time goes out as 0 so the reader can restore null; a startTime of 1000 ms is
        // written as 1000.
        long t;
        if (startTime == null) {
            t = 0;
        } else {
            t = startTime.getTime();
        }
        dos.writeLong(t);

        if (endTime == null) {
            t = 0;
        } else {
            t = endTime.getTime();
        }
        dos.writeLong(t);
        // The order must match serverUnpackImpl: two longs, an int, then two bytes, which is
        // 8+8+4+1+1 = 22 bytes in all.
        dos.writeInt(position);
        dos.writeByte(length);
        dos.writeByte(resultFlag);
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        long t = dis.readLong();
        // A value of 0 maps back to null, mirroring how clientPackImpl encoded a null time.
        if (t == 0) {
            startTime = null;
        } else {
            startTime = new Date(t);
        }
        t = dis.readLong();
        if (t == 0) {
            endTime = null;
        } else {
            endTime = new Date(t);
        }
        position = dis.readInt();
        length = dis.readByte();
        resultFlag = dis.readByte();
    }

    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {
        int length = 0;
        // If any of the six arrays is null the reply is an empty list. Otherwise orderid sets the
        // count and the other five arrays are indexed by it, so each must be at least as long as
        // orderid.
        if (orderid == null || rechargename == null
                || prices == null || triggertime == null
                || errorcode == null || responsecode == null) {
            dos.writeByte(0);
        } else {
            length = orderid.length;
            dos.writeByte(length);
            if (length > 0) {
                for (int i = 0; i < length; i++) {
                    dos.writeUTF(orderid[i]);
                    dos.writeUTF(rechargename[i]);
                    dos.writeInt(prices[i]);
                    // Each record is two UTF strings, an int, the trigger time in milliseconds and
                    // two ints, in the order clientUnpackImpl reads them; every triggertime entry
                    // must be non-null here.
                    dos.writeLong(triggertime[i].getTime());
                    dos.writeInt(errorcode[i]);
                    dos.writeInt(responsecode[i]);
                }
            }
        }
    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {
        // readByte gives a value from -128 to 127. A count of zero or less leaves the six arrays
        // as they were, so old contents are not reset.
        int length = dis.readByte();
        if (length > 0) {
            orderid = new String[length];
            rechargename = new String[length];
            prices = new int[length];
            triggertime = new Date[length];
            errorcode = new int[length];
            responsecode = new int[length];
            for (int i = 0; i < length; i++) {
                orderid[i] = dis.readUTF();
                rechargename[i] = dis.readUTF();
                prices[i] = dis.readInt();
                long triggertimeInt = dis.readLong();
                // A time of 0 or less leaves that slot null instead of building a Date.
                if (triggertimeInt > 0) {
                    triggertime[i] = new Date(triggertimeInt);
                }
                errorcode[i] = dis.readInt();
                responsecode[i] = dis.readInt();
            }
        }
    }
}
