package com.obtatix.tunnel_android.stubs;

import com.google.gson.Gson;
import com.obtatix.tunnel_android.lib.ChaCha20Util;
import com.obtatix.tunnel_android.lib.smux.Session;
import com.obtatix.tunnel_android.lib.smux.SessionConfig;
import com.obtatix.tunnel_android.lib.smux.Stream;
import com.obtatix.tunnel_android.models.Handshake;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for a tunnel node: serves smux sessions on 127.0.0.1 with the project's own
 * Session.newServer and AcceptStream, reads the handshake keyed with the node's cipher, and answers
 * each packet with the same IPv4 packet, source and destination swapped, freshly encrypted.
 */
public class TunnelServer implements Closeable {

    private static final Gson gson = new Gson();
    private static final byte[] MAGIC = {-104, 101, 50, 18};
    private static final byte VERSION = 2;
    private static final byte CMD_PACKET = 2;

    private final String cipher;
    private final ServerSocket serverSocket;
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();

    public final BlockingQueue<Handshake> handshakes = new LinkedBlockingQueue<>();
    public final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<>();

    public TunnelServer(String cipher) throws IOException {
        this.cipher = cipher;
        this.serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptThread = new Thread(this::acceptLoop, "tunnel server");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                sockets.add(socket);
                Thread thread = new Thread(() -> serve(socket), "tunnel server session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            Stream stream = Session.newServer(new SessionConfig(), socket).AcceptStream();
            byte[] json = open(stream, cipher.getBytes(StandardCharsets.UTF_8));
            Handshake handshake = gson.fromJson(new String(json, StandardCharsets.UTF_8), Handshake.class);
            byte[] key = Arrays.copyOf(String.format(Locale.CHINA, "%s#%d$%s^%s", cipher.substring(0, 5),
                    handshake.getClusterId(), handshake.getIdentity(), handshake.getInternalIp())
                    .getBytes(StandardCharsets.UTF_8), 32);
            handshakes.add(handshake);
            for (int index = 0; ; index++) {
                byte[] packet = open(stream, key);
                packets.add(packet);
                byte[] reply = packet.clone();
                System.arraycopy(packet, 16, reply, 12, 4);
                System.arraycopy(packet, 12, reply, 16, 4);
                stream.write(seal(reply, key), index);
            }
        } catch (Exception e) {
            // the connection ended
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] open(Stream stream, byte[] key) throws Exception {
        byte[] header = stream.readNBytes(8);
        int length = (header[6] & 0xff) << 8 | (header[7] & 0xff);
        byte[] payload = stream.readNBytes(length);
        return ChaCha20Util.chaCha20Poly1305Decrypt(Arrays.copyOfRange(payload, 12, length), key,
                Arrays.copyOf(payload, 12));
    }

    private static byte[] seal(byte[] data, byte[] key) {
        byte[] nonce = ChaCha20Util.createNonce();
        byte[] sealed = ChaCha20Util.chaCha20Poly1305Encrypt(data, key, nonce);
        return ByteBuffer.allocate(8 + nonce.length + sealed.length).put(MAGIC).put(VERSION).put(CMD_PACKET)
                .putShort((short) (nonce.length + sealed.length)).put(nonce).put(sealed).array();
    }

    /**
     * Ends every session, as a node that restarts would.
     */
    public void dropConnections() throws IOException {
        for (Socket socket : sockets) {
            socket.close();
        }
        sockets.clear();
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        dropConnections();
    }
}
