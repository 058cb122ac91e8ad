/*
 * Manages one encrypted connection to a tunnel server: a TCP socket multiplexed by smux, carrying
 * a single stream. Connect opens the socket and stream and sends an encrypted handshake. After
 * that, write and read carry ChaCha20-Poly1305 packets framed by encode and decode. Calls must
 * follow the order construct, Connect, then read or write. Until Connect succeeds the connection
 * fields stay null, so isClose reports true and write does nothing.
 */
package com.obtatix.tunnel_android;

import android.util.Log;

import com.obtatix.tunnel_android.lib.ChaCha20Util;
import com.obtatix.tunnel_android.lib.smux.BytesUtils;
import com.obtatix.tunnel_android.lib.smux.Session;
import com.obtatix.tunnel_android.lib.smux.SessionConfig;
import com.obtatix.tunnel_android.lib.smux.Stream;
import com.obtatix.tunnel_android.models.Handshake;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class TunnelSession {

    private Socket server;
    private Session smuxSession;
    private Stream stream;

    private static final Gson gson = new Gson();
    private static final String TAG = "tunnel_session";

    private final String serverIp;
    private final int serverPort;

    private final String token;
    private final int clusterID;
    private final String internalIp;
    private final String cipher;

    /**
     * Shared by the handshake and all later writes; it is incremented after each frame and passed
     * to Stream.write.
     */
    private int messageIndex = 0;
    private final byte[] chaCha20Key;

    public TunnelSession(String cipher, String serverIp, int serverPort, String token, String internalIp, int clusterID) {
        this.cipher = cipher;
        this.serverIp = serverIp;
        this.serverPort = serverPort;

        this.token = token;
        this.internalIp = internalIp;
        this.clusterID = clusterID;

        // The key material joins the first five characters of cipher, the cluster ID, the token
        // and the internal IP. Only the first 32 UTF-8 bytes become the key. cipher needs at least
        // five characters and the joined string at least 32 bytes, or substring or arraycopy
        // throws.
        byte[] bsCipher = String.format(Locale.CHINA, "%s#%d$%s^%s", cipher.substring(0, 5), clusterID, token, internalIp).getBytes(StandardCharsets.UTF_8);
        chaCha20Key = new byte[32];
        System.arraycopy(bsCipher, 0, chaCha20Key, 0, 32);
    }

    public void Connect() throws IOException {
        Socket server = new Socket();
        // Connect fails after 10 seconds, and blocking reads on the socket time out after 30
        // seconds.
        server.connect(new InetSocketAddress(serverIp, serverPort), 10000);
        server.setSoTimeout(30000);
        SessionConfig config = new SessionConfig();
        config.setKeepAliveDisabled(false);
        config.setKeepAliveInterval(3);
        Session smuxSession = Session.newClient(config, server);
        Stream stream = smuxSession.OpenStream();
        Log.d(TAG, "TCP connection established with server: " + serverIp + ":" + serverPort);

        // 发送握手
        Handshake handshake = new Handshake(token, internalIp, clusterID, "");
        String json = gson.toJson(handshake);
        byte[] bsHandShake = json.getBytes(StandardCharsets.UTF_8);
        byte[] tmpNonce = ChaCha20Util.createNonce();
        // The handshake is encrypted with the raw bytes of cipher as the key. Packets sent by
        // write use the derived chaCha20Key instead.
        byte[] bsEncrypted = ChaCha20Util.chaCha20Poly1305Encrypt(bsHandShake, cipher.getBytes(StandardCharsets.UTF_8), tmpNonce);
        byte[] handshakePacket = encode(cmdHandshake, tmpNonce, bsEncrypted);

        try {
            stream.write(handshakePacket, messageIndex++);
            Log.d(TAG, "handshake with server success");
            // The fields are assigned only after the handshake write succeeds, so a failed Connect
            // leaves the session reporting closed.
            this.server = server;
            this.smuxSession = smuxSession;
            this.stream = stream;
        } catch (IOException e) {
            server.close();
            throw e;
        }
    }

    public void close() {
        try {
            if (server != null) {
                server.close();
            }
            if (smuxSession != null) {
                smuxSession.Close();
            }
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
            // An IOException is rethrown unchecked, so callers such as TunnelClient.stop catch it
            // through their general Exception handlers.
            throw new RuntimeException(e);
        }
    }

    public boolean isClose() {
        if (smuxSession != null) {
            return smuxSession.isClosed();
        }
        return true;
    }

    /**
     * Blocks until a full frame arrives and returns its decrypted payload.
     */
    public byte[] read() throws SocketException, InterruptedException {
        return decode(stream);
    }

    public void write(byte[] data) throws IOException {
        // Before a successful Connect the stream is null, so the data is dropped without an error.
        if (stream != null) {
            byte[] tmpNonce = ChaCha20Util.createNonce();
            byte[] bsEncrypted = ChaCha20Util.chaCha20Poly1305Encrypt(data, chaCha20Key, tmpNonce);
            byte[] tunnelPacket = encode(cmdTunnelPacket, tmpNonce, bsEncrypted);
            stream.write(tunnelPacket, messageIndex++);
        }
    }


    /**
     * The frame is an 8-byte header (4 magic bytes, version, command, 2-byte big-endian payload
     * length) followed by the nonce and the ciphertext. For example, a 12-byte nonce and 100 bytes
     * of ciphertext give a length field of 112 and a 120-byte frame.
     */
    protected byte[] encode(byte cmd, byte[] nonce, byte[] cipher) {
        byte[] payloadLength = BytesUtils.short2bytesBig((short)(cipher.length + nonce.length));
        byte[] header = new byte[8];
        System.arraycopy(magic, 0, header, 0, magic.length);
        header[4] = version;
        header[5] = cmd;
        header[6] = payloadLength[0];
        header[7] = payloadLength[1];

        byte[] result = new byte[8 + nonce.length + cipher.length];
        System.arraycopy(header, 0, result, 0, 8);
        System.arraycopy(nonce, 0, result, 8, nonce.length);
        System.arraycopy(cipher,0, result, 8 + nonce.length, cipher.length);
        return result;
    }

    /**
     * Reads the 8-byte header, takes the payload length from bytes 6 and 7, then reads that many
     * bytes. The magic, version and command bytes are not checked. For example, a length of 112
     * splits into a 12-byte nonce and 100 bytes of ciphertext.
     */
    protected  byte[] decode(Stream stream) throws SocketException, InterruptedException {
        byte[] header = stream.readNBytes(8);
        byte[] bsLength = new byte[]{header[6], header[7]};
        short nLength = BytesUtils.bytes2shortBig(bsLength);
        byte[] bsPayload = this.stream.readNBytes(nLength);
        byte[] tmpNonce = new byte[12];
        System.arraycopy(bsPayload, 0, tmpNonce, 0, 12);

        byte[] bsCipher = new byte[nLength - 12];
        System.arraycopy(bsPayload, 12, bsCipher, 0, bsCipher.length);
        return ChaCha20Util.chaCha20Poly1305Decrypt(bsCipher, chaCha20Key, tmpNonce);
    }

    private static final int version = 2;
    private static final byte cmdHandshake = 1;
    private static final byte cmdTunnelPacket = 2;

    /**
     * Written into the first four bytes of every frame header by encode.
     */
    private static final byte[] magic = new byte[] {-104, 101, 50, 18}; // 魔数


}
