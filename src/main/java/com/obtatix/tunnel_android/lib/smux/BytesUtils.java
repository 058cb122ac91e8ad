/*
 * Big-endian two-byte conversions and stream reads that keep going past short reads.
 */
package com.obtatix.tunnel_android.lib.smux;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BytesUtils {

    public static byte[] short2bytesBig(short value) {
        // High byte first: 0x1234 becomes {0x12, 0x34}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static short bytes2shortBig(byte[] bytes) {
        // Masking each byte before shifting stops sign extension; {0xFF, 0x01} gives 0xFF01, which
        // as a short is -255.
        return (short) ((bytes[0] & 0xff) << 8 | (bytes[1] & 0xff));
    }

    /**
     * Reads until len bytes are in buf or the stream ends; returns how many were read.
     */
    public static int readNBytes(InputStream in, byte[] buf, int off, int len) throws IOException {
        int count = 0;
        while (count < len) {
            int n = in.read(buf, off + count, len - count);
            if (n < 0) {
                break;
            }
            count += n;
        }
        return count;
    }

    public static byte[] readNBytes(InputStream in, int len) throws IOException {
        byte[] buf = new byte[len];
        // A stream that ends early becomes an EOFException instead of a partly filled buffer.
        if (readNBytes(in, buf, 0, len) != len) {
            throw new EOFException("expect " + len + " bytes");
        }
        return buf;
    }
}
