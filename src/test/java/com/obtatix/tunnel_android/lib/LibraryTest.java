/*
 * Unit-tests three helpers: the ChaCha20-Poly1305 seal and open in ChaCha20Util, address
 * extraction in IpPacketParser, and NetworkUtil.isIPInSubnet.
 */
package com.obtatix.tunnel_android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obtatix.tunnel_android.models.Tuple;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

public class LibraryTest {

    @Test
    public void chaCha20RoundTripsAndRefusesTamperedCiphertext() {
        byte[] key = "0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.UTF_8);
        byte[] nonce = ChaCha20Util.createNonce();
        byte[] clear = "packet".getBytes(StandardCharsets.UTF_8);
        byte[] sealed = ChaCha20Util.chaCha20Poly1305Encrypt(clear, key, nonce);
        // The nonce is not part of the output, only the 16-byte tag, so the 6-byte "packet" seals
        // to 22 bytes.
        assertEquals(clear.length + 16, sealed.length);
        assertArrayEquals(clear, ChaCha20Util.chaCha20Poly1305Decrypt(sealed, key, nonce));

        // Flipping one bit of the ciphertext must make the tag check fail, and decryption reports
        // that as an IllegalStateException.
        sealed[0] ^= 1;
        assertThrows(IllegalStateException.class, () -> ChaCha20Util.chaCha20Poly1305Decrypt(sealed, key, nonce));
    }

    @Test
    public void parsesOnlyIpv4Packets() {
        byte[] packet = new byte[20];
        packet[0] = 0x45;
        packet[12] = 10;
        packet[15] = 2;
        packet[16] = (byte) 192;
        packet[17] = (byte) 168;
        packet[18] = 50;
        packet[19] = (byte) 255;
        Tuple<String, String> addresses = IpPacketParser.parsePacket(packet, 20);
        assertEquals("10.0.0.2", addresses.getFirst());
        assertEquals("192.168.50.255", addresses.getSecond());

        // A length of 19 is shorter than the 20-byte header and gives null. Version nibble 6
        // (0x60) also gives null, because only IPv4 is parsed.
        assertNull(IpPacketParser.parsePacket(packet, 19));
        packet[0] = 0x60;
        assertNull(IpPacketParser.parsePacket(packet, 20));
    }

    @Test
    public void subnetMembershipFollowsThePrefix() {
        assertTrue(NetworkUtil.isIPInSubnet("192.168.50.7", "192.168.50.0/24"));
        assertFalse(NetworkUtil.isIPInSubnet("192.168.51.7", "192.168.50.0/24"));
        // A /1 prefix compares only the top bit: 200 is 11001000 and shares it with 128. A /0
        // prefix matches every address.
        assertTrue(NetworkUtil.isIPInSubnet("200.1.2.3", "128.0.0.0/1"));
        assertTrue(NetworkUtil.isIPInSubnet("8.8.8.8", "0.0.0.0/0"));
    }
}
