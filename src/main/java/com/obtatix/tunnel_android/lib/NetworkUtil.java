/*
 * Tests IPv4 subnet membership by comparing the network bits of two addresses packed into ints.
 */
package com.obtatix.tunnel_android.lib;

public class NetworkUtil {

    /**
     * Whether an IPv4 address lies in a subnet written as "a.b.c.d/n".
     */
    public static boolean isIPInSubnet(String ip, String cidr) {
        String[] parts = cidr.split("/");
        int prefixLength = Integer.parseInt(parts[1]);
        // /0 is special-cased because Java masks shift counts to five bits, so -1 << 32 would stay
        // -1; /24 gives 0xFFFFFF00.
        int mask = prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
        return (toInt(ip) & mask) == (toInt(parts[0]) & mask);
    }

    private static int toInt(String ip) {
        int result = 0;
        for (String part : ip.split("\\.")) {
            result = result << 8 | Integer.parseInt(part);
        }
        return result;
    }
}
