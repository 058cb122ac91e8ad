/*
 * Wraps Android's VpnService: startVpn builds and establishes the interface, then a dedicated "vpn
 * reader" thread passes each packet it reads to the registered MsgCallback, while sendMsg writes
 * packets back into the interface. stopVpn interrupts the reader and closes the interface. sendMsg
 * and stopVpn are synchronized, so a write never overlaps the stream being nulled. Register the
 * callback with onMsg before startVpn, or early packets are dropped.
 */
package com.obtatix.tunnel_android.services;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.obtatix.tunnel_android.models.Address;
import com.obtatix.tunnel_android.models.Route;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Android's VPN interface: one IP packet per read and write.
 */
public class TunnelService extends VpnService {

    private static final String TAG = "TunnelService";

    public interface MsgCallback {
        void onMsg(byte[] data, int length);
    }

    private MsgCallback callback;

    private ParcelFileDescriptor vpnInterface;

    private FileOutputStream output;

    private Thread readThread;

    public void onMsg(MsgCallback callback) {
        this.callback = callback;
    }

    public void startVpn(List<Route> routes, Address address, List<String> dns) {
        Builder builder = new Builder();
        builder.addAddress(address.ip(), address.prefixLength());
        for (Route route : routes) {
            builder.addRoute(route.getIp(), route.getPrefixLength());
        }
        for (String server : dns) {
            builder.addDnsServer(server);
        }
        vpnInterface = builder.establish();
        output = new FileOutputStream(vpnInterface.getFileDescriptor());
        FileInputStream input = new FileInputStream(vpnInterface.getFileDescriptor());
        readThread = new Thread(() -> {
            // One read fills at most 32767 bytes; the same buffer is reused, so the callback must
            // copy any bytes it keeps past its return.
            byte[] packet = new byte[32767];
            try {
                int length;
                // The loop ends on interrupt or end of stream; a read error ends it through the
                // catch.
                while (!Thread.currentThread().isInterrupted() && (length = input.read(packet)) >= 0) {
                    if (length > 0 && callback != null) {
                        callback.onMsg(packet, length);
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "read from vpn interface fail", e);
            }
            Log.i(TAG, "vpn reader finish");
        }, "vpn reader");
        readThread.start();
    }

    public synchronized void sendMsg(byte[] data, int length) {
        if (output == null) {
            return;
        }
        try {
            output.write(data, 0, length);
        } catch (IOException e) {
            Log.w(TAG, "write to vpn interface fail", e);
        }
    }

    public synchronized void stopVpn() {
        if (readThread != null) {
            readThread.interrupt();
        }
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                Log.w(TAG, "close vpn interface fail", e);
            }
        }
        // With output null, later sendMsg calls return without writing.
        output = null;
    }
}
