/*
 * Runs the whole app in Robolectric against local servers. Before each test it starts two
 * TunnelServer instances, one per cipher, and an ApiServer built from their ports, logs in, sets
 * up MainActivity, presses Connect, grants the VPN consent and waits for the connected status.
 * Each test then checks what the servers and the shadowed VpnService.Builder recorded, or writes
 * IPv4 packets into the far end of the interface and reads the servers' replies, which come back
 * with source and destination swapped. tearDown presses Disconnect before it closes the servers.
 */
package com.obtatix.tunnel_android;

import static com.obtatix.tunnel_android.TestSupport.CLUSTER_ID;
import static com.obtatix.tunnel_android.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtatix.tunnel_android.models.Handshake;
import com.obtatix.tunnel_android.services.AuthService;
import com.obtatix.tunnel_android.stubs.ApiServer;
import com.obtatix.tunnel_android.stubs.ShadowVpnServiceBuilder;
import com.obtatix.tunnel_android.stubs.TunnelServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    private TunnelServer node;
    private TunnelServer direct;
    private ApiServer api;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private TextView status;

    /**
     * Logs in, opens the main screen, presses Connect and allows the VPN, until the status says connected.
     */
    @Before
    public void connect() throws Exception {
        node = new TunnelServer(TestSupport.NODE_CIPHER);
        direct = new TunnelServer(TestSupport.DIRECT_CIPHER);
        // The tunnel servers have to be running first, because the API is built from their local
        // ports.
        api = TestSupport.startApi(node.getPort(), direct.getPort());
        TestSupport.logIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        status = main.findViewById(R.id.status);
        Spinner nodes = main.findViewById(R.id.nodes);
        // await polls until the node spinner holds its single entry, so that Connect is pressed
        // only once a node is available.
        await("nodes", () -> nodes.getCount() == 1);
        main.findViewById(R.id.connect).performClick();
        // the user allows the VPN on the consent screen
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        awaitStatus(R.string.status_connected);
    }

    @After
    public void tearDown() throws Exception {
        // Disconnecting before the servers close lets the app end its own sessions. If the servers
        // closed first, the app would see its sessions dropped, which droppedSessionReconnects
        // shows makes it reconnect.
        main.findViewById(R.id.disconnect).performClick();
        node.close();
        direct.close();
        api.close();
    }

    /**
     * The resource is resolved through main.getString on every poll and compared with the status
     * text as a plain string.
     */
    private void awaitStatus(int text) {
        await(main.getString(text), () -> status.getText().toString().equals(main.getString(text)));
    }

    /**
     * This is static and holds the builder of the interface established most recently, so after a
     * reconnect it may belong to a newer interface.
     */
    private static ShadowVpnServiceBuilder vpn() {
        return ShadowVpnServiceBuilder.last;
    }

    /**
     * Builds a minimal IPv4 datagram of 24 bytes. Byte 0 is 0x45 (version 4 with a 20-byte
     * header), byte 3 is the total length 24, and byte 9 is protocol 17 (UDP). The source goes in
     * bytes 12 to 15, the destination in bytes 16 to 19, and "ping" fills the last four bytes. The
     * checksum is left at zero.
     */
    private static byte[] packet(String source, String destination) throws Exception {
        byte[] packet = new byte[24];
        packet[0] = 0x45;
        packet[3] = (byte) packet.length;
        packet[9] = 17;
        System.arraycopy(InetAddress.getByName(source).getAddress(), 0, packet, 12, 4);
        System.arraycopy(InetAddress.getByName(destination).getAddress(), 0, packet, 16, 4);
        System.arraycopy("ping".getBytes(), 0, packet, 20, 4);
        return packet;
    }

    /**
     * Each datagram on the interface is one packet. The timeout turns a missing reply into a
     * SocketTimeoutException after 10 s instead of a hang, and only the received length is copied
     * out of the 2048-byte buffer.
     */
    private static byte[] readInterface() throws Exception {
        DatagramPacket received = new DatagramPacket(new byte[2048], 2048);
        vpn().device.setSoTimeout(10000);
        vpn().device.receive(received);
        return Arrays.copyOf(received.getData(), received.getLength());
    }

    @Test
    public void connectHandshakesAndSetsUpInterface() throws Exception {
        // poll gives null if no handshake arrives within 10 s, so the next line would fail with a
        // NullPointerException.
        Handshake handshake = node.handshakes.poll(10, TimeUnit.SECONDS);
        assertEquals(new AuthService().getAuthorization(), handshake.getIdentity());
        assertEquals(CLUSTER_ID, handshake.getClusterId());
        assertEquals("10.8.0.2", handshake.getInternalIp());
        assertEquals("10.8.0.2/24", vpn().address);
        // the own subnet comes from the gateway 10.8.0.254
        assertEquals(List.of("10.9.0.0/16", "10.8.0.0/24"), vpn().routes);
        assertEquals(List.of("10.8.0.1"), vpn().dns);
        await("lease renewed", () -> api.renewed.contains("10.8.0.2"));

        // The renewal thread is read by reflection before the screen is destroyed, so the test can
        // check that destroying the activity stops it within 5 s.
        Thread renewal = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "networkService"), "renewThread");
        controller.destroy();
        renewal.join(5000);
        assertFalse("renewal ends with the screen", renewal.isAlive());
    }

    @Test
    public void packetsCrossTheTunnelBothWays() throws Exception {
        byte[] sent = packet("10.8.0.2", "10.9.0.5");
        vpn().device.send(new DatagramPacket(sent, sent.length));
        assertArrayEquals(sent, node.packets.poll(10, TimeUnit.SECONDS));
        // The expected reply is simply the sent packet with its addresses reversed, which is
        // exactly how the tunnel server answers.
        assertArrayEquals(packet("10.9.0.5", "10.8.0.2"), readInterface());
    }

    @Test
    public void directSubnetGoesOverItsOwnSession() throws Exception {
        // The direct server also receives a handshake, carrying the same internal address as the
        // node session.
        assertEquals("10.8.0.2", direct.handshakes.poll(10, TimeUnit.SECONDS).getInternalIp());
        byte[] sent = packet("10.8.0.2", "192.168.50.7");
        vpn().device.send(new DatagramPacket(sent, sent.length));
        assertArrayEquals(sent, direct.packets.poll(10, TimeUnit.SECONDS));
        assertArrayEquals(packet("192.168.50.7", "10.8.0.2"), readInterface());
        assertNull(node.packets.poll());
    }

    @Test
    public void droppedSessionReconnects() throws Exception {
        // The first session's handshake is taken off the queue so that the later poll waits for
        // the handshake of the reconnected session.
        node.handshakes.poll(10, TimeUnit.SECONDS);
        node.dropConnections();
        awaitStatus(R.string.status_reconnecting);
        awaitStatus(R.string.status_connected);
        node.handshakes.poll(10, TimeUnit.SECONDS);
        byte[] sent = packet("10.8.0.2", "10.9.0.5");
        vpn().device.send(new DatagramPacket(sent, sent.length));
        assertArrayEquals(sent, node.packets.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void disconnectClosesInterfaceAndSessions() throws Exception {
        direct.handshakes.poll(10, TimeUnit.SECONDS);
        Map<String, TunnelSession> directSessions = ReflectionHelpers.getField(
                ReflectionHelpers.getField(main, "tunnelClient"), "directSessionMap");
        // Waiting for at least one direct session matters because allMatch on an empty map is
        // true, so the final check would otherwise pass without testing anything.
        await("direct session", () -> !directSessions.isEmpty());
        main.findViewById(R.id.disconnect).performClick();
        awaitStatus(R.string.status_disconnected);
        assertTrue(vpn().closed);
        assertTrue(directSessions.values().stream().allMatch(TunnelSession::isClose));
    }
}
