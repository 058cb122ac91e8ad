/*
 * Tests the smux layer. The first tests cover frame encoding, the order of frames and short reads.
 * The last two run a client Session and a server Session over a real loopback TCP pair: one checks
 * that stream data and close cross from client to server, the other that a dropped socket ends a
 * read that is blocked.
 */
package com.obtatix.tunnel_android.lib.smux;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @Test
    public void frameHeaderIsLittleEndian() {
        byte[] data = {1, 2, 3};
        byte[] bytes = new Frame((byte) 1, (byte) 2, 0x01020304, data, 0).toByteArray();
        // The layout is version, command, length as two little-endian bytes (3 becomes 3,0),
        // stream ID as four little-endian bytes (0x01020304 becomes 4,3,2,1), then the data.
        assertArrayEquals(new byte[]{1, 2, 3, 0, 4, 3, 2, 1, 1, 2, 3}, bytes);
        Frame parsed = Frame.Parse(new byte[]{1, 2, (byte) 0xff, (byte) 0xff, 4, 3, 2, 1});
        assertEquals(2, parsed.Cmd());
        // The length is read unsigned, so the bytes 0xff 0xff give 65535 and not -1.
        assertEquals(0xffff, parsed.Length());
        assertEquals(0x01020304, parsed.StreamID());
    }

    @Test
    public void controlFramesGoFirstAndFinLast() {
        Frame syn = new Frame((byte) 1, (byte) 0, (short) 0, 3);
        Frame first = new Frame((byte) 1, (byte) 2, 3, new byte[1], 0);
        Frame second = new Frame((byte) 1, (byte) 2, 3, new byte[1], 1);
        Frame fin = new Frame((byte) 1, (byte) 1, 3, null, Integer.MAX_VALUE);
        // The SYN built with the four-argument constructor sorts before data, data frames sort by
        // their index (0 before 1), and the FIN built with index Integer.MAX_VALUE sorts after
        // both.
        assertTrue(syn.compareTo(first) < 0 && first.compareTo(second) < 0 && second.compareTo(fin) < 0);
    }

    @Test
    public void readNBytesStopsAtTheEnd() throws Exception {
        byte[] buf = new byte[8];
        // An input that ends early gives the count actually read, 3, instead of an exception.
        assertEquals(3, BytesUtils.readNBytes(new ByteArrayInputStream(new byte[3]), buf, 0, 8));
    }

    @Test
    public void streamCarriesBytesAndCloseBetweenSessions() throws Exception {
        // With backlog 1 the client's connect is queued, so calling accept afterwards on the same
        // thread does not block.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
             Socket serverSocket = listener.accept()) {
            Session client = Session.newClient(new SessionConfig(), clientSocket);
            Session server = Session.newServer(new SessionConfig(), serverSocket);

            Stream opened = client.OpenStream();
            // Streams opened by the client have odd IDs.
            assertEquals(1, opened.ID() % 2);
            opened.write("hello ".getBytes(), 0);
            // The second argument is an index that rises by one with each write on the stream: 0,
            // 1, then 2.
            opened.write("world".getBytes(), 1);
            // The stream is accepted only after the writes, so the server buffers the data until
            // it is read.
            Stream accepted = server.AcceptStream();
            assertEquals(opened.ID(), accepted.ID());
            assertArrayEquals("hello world".getBytes(), accepted.readNBytes(11));

            opened.write("bye".getBytes(), 2);
            opened.close();
            long deadline = System.currentTimeMillis() + 5000;
            // Closing the stream reaches the server asynchronously, so the test polls every 10 ms
            // for up to 5 s.
            while (!accepted.isClosed() && System.currentTimeMillis() < deadline) {
                Thread.sleep(10);
            }
            assertTrue(accepted.isClosed());
            // Data written before the close must still be readable after the stream reports
            // closed.
            assertArrayEquals("data sent before the close", "bye".getBytes(), accepted.read());
            client.Close();
            server.Close();
        }
    }

    @Test
    public void droppedConnectionEndsWaitingRead() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket clientSocket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
             Socket serverSocket = listener.accept()) {
            Session.newClient(new SessionConfig(), clientSocket).OpenStream();
            Stream accepted = Session.newServer(new SessionConfig(), serverSocket).AcceptStream();
            FutureTask<byte[]> read = new FutureTask<>(() -> accepted.readNBytes(8));
            new Thread(read).start();
            // The pause gives the reader time to block inside readNBytes, so closing the socket
            // tests a wait that is already in progress.
            Thread.sleep(200);

            clientSocket.close();
            ExecutionException ended = assertThrows(ExecutionException.class, () -> read.get(5, TimeUnit.SECONDS));
            // The failure reaches the waiting read as a SocketException, wrapped by FutureTask in
            // an ExecutionException.
            assertTrue(ended.getCause() instanceof SocketException);
        }
    }
}
