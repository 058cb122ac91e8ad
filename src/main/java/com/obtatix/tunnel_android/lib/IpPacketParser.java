/*
 * Reads source and destination addresses out of a raw packet's IPv4 header.
 */
package com.obtatix.tunnel_android.lib;

import com.obtatix.tunnel_android.models.Tuple;

public class IpPacketParser {

    /**
     * The source and destination of an IPv4 packet as dotted strings; null for anything else.
     */
    public static Tuple<String, String> parsePacket(byte[] data, int length) {
        // 20 bytes is the smallest IPv4 header; the high nibble of byte 0 is the version, e.g.
        // 0x45 gives 4.
        if (length < 20 || (data[0] >> 4 & 0x0f) != 4) {
            return null;
        }
        return new Tuple<>(address(data, 12), address(data, 16));
    }

    /**
     * & 0xff turns signed bytes into 0–255, so 0xC0 prints 192, not -64.
     */
    private static String address(byte[] data, int offset) {
        return (data[offset] & 0xff) + "." + (data[offset + 1] & 0xff) + "."
                + (data[offset + 2] & 0xff) + "." + (data[offset + 3] & 0xff);
    }
}
