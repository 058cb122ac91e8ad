/*
 * Builds and parses smux frames. Parse decodes only the 8-byte header, so the caller reads
 * Length() data bytes itself, while toByteArray writes header and data together. compareTo uses
 * the order value alone, so two frames with equal order compare equal whatever their content.
 */
package com.obtatix.tunnel_android.lib.smux;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One smux frame: ver(1) cmd(1) length(2) streamId(4), little-endian, then length bytes of data.
 * Frames queue by order: control frames first, then data by the stream's message index, FIN
 * (Integer.MAX_VALUE) last.
 */
public class Frame implements Comparable<Frame> {
    private static final int HEADER_SIZE = 8;

    private final byte ver;
    private final byte cmd;
    private final short length;
    private final int sid;
    private final byte[] data;
    private final int order;

    public Frame(byte ver, byte cmd, short length, int sid) {
        // Frames built from a header alone get Integer.MIN_VALUE, the lowest order, so they sort
        // before every data frame.
        this(ver, cmd, length, sid, null, Integer.MIN_VALUE);
    }

    public Frame(byte ver, byte cmd, int sid, byte[] data, int order) {
        // length comes from data and is cast to short: 65535 bytes are stored as 0xFFFF, which
        // Length() reads back unsigned.
        this(ver, cmd, (short) (data == null ? 0 : data.length), sid, data, order);
    }

    private Frame(byte ver, byte cmd, short length, int sid, byte[] data, int order) {
        this.ver = ver;
        this.cmd = cmd;
        this.length = length;
        this.sid = sid;
        this.data = data;
        this.order = order;
    }

    public static Frame Parse(byte[] header) {
        ByteBuffer buffer = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        // The header array needs at least 8 bytes, or ByteBuffer throws BufferUnderflowException.
        return new Frame(buffer.get(), buffer.get(), buffer.getShort(), buffer.getInt());
    }

    public byte Cmd() {
        return cmd;
    }

    public int StreamID() {
        return sid;
    }

    public int Length() {
        // Masking turns the signed short into 0–65535, e.g. a stored -1 reads as 65535.
        return length & 0xffff;
    }

    public byte[] toByteArray() {
        int dataLength = data == null ? 0 : data.length;
        ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + dataLength).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(ver).put(cmd).putShort(length).putInt(sid);
        if (data != null) {
            buffer.put(data);
        }
        return buffer.array();
    }

    @Override
    public int compareTo(Frame other) {
        return Integer.compare(order, other.order);
    }
}
