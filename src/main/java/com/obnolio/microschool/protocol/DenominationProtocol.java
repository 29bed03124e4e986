/*
 * Carries a channel byte from client to server and returns the service packages for that channel
 * as parallel arrays, where index i of every array describes the same package. The client packs
 * only the channel, and the server reads it back. After the arrays are filled, serverPackImpl
 * writes the channel, a count byte and one record per index. clientUnpackImpl follows the same
 * layout to rebuild the arrays. Channel 2 records lack the provider byte that channel 3 records
 * carry. For any other channel only the channel byte travels.
 */
package com.obnolio.microschool.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * 套餐协议
 *
 */
public class DenominationProtocol extends DefaultProtocol {

    private static final long serialVersionUID = 8363378359656714922L;

    /**
     * Written back first in the reply so the client picks the same record layout that the server
     * used.
     */
    public byte channel;

    public int[] ids = null;// 服务的唯一标识

    public int[] prices = null;// 服务费用

    public int[] durations = null;// 服务的时长

    public byte[] units = null;// 服务时长的单位

    /**
     * clientUnpackImpl allocates this array only in the channel 3 branch; channel 2 never touches
     * it.
     */
    public byte[] providers = null;// 服务提供商，仅当channel为3时有效

    public Date[] expiretimes = null;// 到期时间

    public int[] schoolid = null;// 学校标识

    public String[] name = null;

    @Override
    protected void clientPackImpl(DataOutputStream dos) throws IOException {
        dos.writeByte(channel);
    }

    @Override
    protected void serverUnpackImpl(DataInputStream dis) throws IOException {
        channel = dis.readByte();
    }

    @Override
    protected void serverPackImpl(DataOutputStream dos) throws IOException {
        // Echoing the channel before the body is what lets clientUnpackImpl choose the matching
        // branch.
        dos.writeByte(channel);

        switch (channel) {
            case 2:
                // The count is the shortest array length, so every index written exists in all
                // seven arrays. For example, 5 ids and 3 names send 3 records and drop the other
                // 2. If any array is null, the count stays 0.
                int count = 0;

                if (ids != null && prices != null && durations != null
                        && units != null && expiretimes != null
                        && schoolid != null && name != null) {
                    count = ids.length;

                    if (count > prices.length) {
                        count = prices.length;
                    }

                    if (count > durations.length) {
                        count = durations.length;
                    }

                    if (count > units.length) {
                        count = units.length;
                    }

                    if (count > expiretimes.length) {
                        count = expiretimes.length;
                    }

                    if (count > schoolid.length) {
                        count = schoolid.length;
                    }

                    if (count > name.length) {
                        count = name.length;
                    }
                }

                // Sent as a single byte, matching the readByte in clientUnpackImpl.
                dos.writeByte(count);
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        dos.writeInt(ids[i]);
                        dos.writeInt(prices[i]);
                        dos.writeInt(durations[i]);
                        dos.writeByte(units[i]);
                        // Dates travel as epoch milliseconds, so each expiretimes entry below
                        // count must be non-null.
                        dos.writeLong(expiretimes[i].getTime());
                        dos.writeInt(schoolid[i]);
                        dos.writeUTF(name[i]);
                    }
                }

                break;
            case 3:
                // Same as channel 2, except that the providers length also bounds the count. Each
                // record carries a provider byte between the expiry time and the school id.
                count = 0;
                if (ids != null && prices != null && durations != null
                        && units != null && expiretimes != null
                        && providers != null && schoolid != null
                        && name != null) {
                    count = ids.length;

                    if (count > prices.length) {
                        count = prices.length;
                    }

                    if (count > durations.length) {
                        count = durations.length;
                    }

                    if (count > units.length) {
                        count = units.length;
                    }

                    if (count > expiretimes.length) {
                        count = expiretimes.length;
                    }

                    if (count > providers.length) {
                        count = providers.length;
                    }

                    if (count > schoolid.length) {
                        count = schoolid.length;
                    }

                    if (count > name.length) {
                        count = name.length;
                    }
                }

                dos.writeByte(count);
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        dos.writeInt(ids[i]);
                        dos.writeInt(prices[i]);
                        dos.writeInt(durations[i]);
                        dos.writeByte(units[i]);
                        dos.writeLong(expiretimes[i].getTime());
                        dos.writeByte(providers[i]);
                        dos.writeInt(schoolid[i]);
                        dos.writeUTF(name[i]);
                    }
                }

                break;
        }

    }

    @Override
    protected void clientUnpackImpl(DataInputStream dis) throws IOException {
        int count;
        // The channel read here selects the layout, so it must equal what serverPackImpl wrote.
        channel = dis.readByte();

        switch (channel) {
            case 2:
                count = dis.readByte();
                // With a zero count the arrays keep whatever they held before; they are not
                // emptied.
                if (count > 0) {
                    ids = new int[count];
                    prices = new int[count];
                    durations = new int[count];
                    units = new byte[count];
                    expiretimes = new Date[count];
                    schoolid = new int[count];
                    name = new String[count];

                    // Fields must be read in exactly the order serverPackImpl writes them: id,
                    // price, duration, unit, expiry, school id, name.
                    for (int i = 0; i < count; i++) {
                        ids[i] = dis.readInt();
                        prices[i] = dis.readInt();
                        durations[i] = dis.readInt();
                        units[i] = dis.readByte();
                        expiretimes[i] = new Date(dis.readLong());
                        schoolid[i] = dis.readInt();
                        name[i] = dis.readUTF();
                    }
                }
                break;
            case 3:
                count = dis.readByte();
                if (count > 0) {
                    ids = new int[count];
                    prices = new int[count];
                    durations = new int[count];
                    units = new byte[count];
                    expiretimes = new Date[count];
                    providers = new byte[count];
                    schoolid = new int[count];
                    name = new String[count];

                    // Same order as channel 2, with the provider byte read between the expiry and
                    // the school id.
                    for (int i = 0; i < count; i++) {
                        ids[i] = dis.readInt();
                        prices[i] = dis.readInt();
                        durations[i] = dis.readInt();
                        units[i] = dis.readByte();
                        expiretimes[i] = new Date(dis.readLong());
                        providers[i] = dis.readByte();
                        schoolid[i] = dis.readInt();
                        name[i] = dis.readUTF();
                    }
                }
                break;
        }

    }
}
