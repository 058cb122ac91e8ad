/*
 * Unlike Android's VpnService.Builder, which rejects an invalid address, route or DNS server with
 * an IllegalArgumentException, this shadow records the strings and numbers as given without
 * checking them.
 */
package com.obtatix.tunnel_android.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the phone's VPN interface (a device), as a Robolectric shadow of VpnService.Builder.
 * It records what the app configures, and establish() hands the app one end of a connected loopback
 * UDP pair, one packet per read and write like a TUN device. The other end, {@link #device}, is where
 * the phone's apps write packets and read what the app writes to the interface; {@link #last} is the
 * builder of the interface established last.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The builder of the interface established last. */
    public static volatile ShadowVpnServiceBuilder last;

    public volatile String address;
    public final List<String> routes = new CopyOnWriteArrayList<>();
    public final List<String> dns = new CopyOnWriteArrayList<>();
    public volatile DatagramSocket device;
    public volatile boolean closed;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String ip, int prefixLength) {
        address = ip + "/" + prefixLength;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String ip, int prefixLength) {
        routes.add(ip + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String server) {
        dns.add(server);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException, ReflectiveOperationException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel app = DatagramChannel.open().bind(new InetSocketAddress(loopback, 0));
        DatagramSocket phone = new DatagramSocket(0, loopback);
        app.connect(phone.getLocalSocketAddress());
        phone.connect(app.getLocalAddress());
        Field field = app.getClass().getDeclaredField("fd");
        field.setAccessible(true);
        FileDescriptor fd = (FileDescriptor) field.get(app);
        device = phone;
        last = this;
        return new ParcelFileDescriptor(fd) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public void close() throws IOException {
                // An empty datagram ends a read that is blocked on the interface.
                phone.send(new DatagramPacket(new byte[0], 0));
                app.close();
                closed = true;
            }
        };
    }
}
