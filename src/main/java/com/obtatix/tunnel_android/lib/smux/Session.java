/*
 * Multiplexes many logical streams over one socket. A sender thread takes frames from a priority
 * queue and writes them to the socket output. A receiver thread reads 8-byte headers and hands
 * open, close, data and heartbeat commands to streams. An optional heartbeat thread queues a
 * command-3 frame every keep-alive interval. Streams opened here with OpenStream, or by the peer
 * with a command-0 frame, are kept in a lock-guarded map by id, and peer-opened ones also wait in
 * an accept queue for AcceptStream. Close, or the end of the receive loop, sets goAway, interrupts
 * the threads and wakes every stream and one accept waiter.
 */
package com.obtatix.tunnel_android.lib.smux;

import android.util.Log;

import com.obtatix.tunnel_android.lib.smux.exceptions.GoAwayException;
import com.obtatix.tunnel_android.lib.smux.exceptions.InvalidProtocolException;
import com.obtatix.tunnel_android.lib.smux.exceptions.StreamIdOverflowException;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Session {
    private final String TAG = "Session";

    private final SessionConfig config;
    /**
     * Every outgoing frame is added here by the writeFrame(byte, int), writeClosedFrame and
     * writeData helpers. In the shown code only the sender thread calls writeFrame(Frame), so the
     * socket output is written from that one thread. Frames leave in the queue's priority order,
     * not in the order they were added.
     */
    private final PriorityBlockingQueue<Frame> sendMessageQueue;
    private final Thread sendMessageThread;
    private Thread keepAliveThread;
    private Thread receiveMessageThread;

    private final Socket socket;
    /**
     * Volatile because the receiver, heartbeat and caller threads all read it to decide whether to
     * keep going, and Close or OpenStream may set it from any thread.
     */
    private volatile boolean goAway;

    private final Queue<Stream> acceptQueue;
    /**
     * Monitor that AcceptStream waits on; the receiver and Close notify it. The queue itself is
     * concurrent, so adding and polling do not need this monitor.
     */
    private final Object acceptQueueObj;

    private final Map<Integer, Stream> streamMap;
    /**
     * The HashMap is not thread-safe, so every access takes this lock: the write lock for put and
     * remove, the read lock for lookup and iteration.
     */
    private final ReadWriteLock streamMapLock;

    /**
     * Holds the last id handed out. OpenStream adds 2 before using it, so a client starting at 1
     * opens 3, 5, 7… and a server starting at 0 opens 2, 4, 6….
     */
    private int nextStreamID; // 偶数是server，奇数是client
    private final ReentrantLock nextStreamIDLock = new ReentrantLock(false);

    private Session(SessionConfig cfg, Socket socket, boolean isClient) {
        acceptQueue = new ConcurrentLinkedQueue<>();
        acceptQueueObj = new Object();
        streamMap = new HashMap<>(0);
        streamMapLock = new ReentrantReadWriteLock();
        sendMessageQueue = new PriorityBlockingQueue<>();
        goAway = false;

        this.socket = socket;
        this.config = cfg;

        if (isClient) {
            nextStreamID = 1;
        } else {
            nextStreamID = 0;
        }

        // Runs until interrupted or until a socket write throws. An IOException ends the thread
        // without closing the session.
        sendMessageThread = new Thread(() -> {
            try {
                while (true) {
                    writeFrame(sendMessageQueue.take());
                }
            } catch (InterruptedException ignored) {
            } catch (IOException e) {
                Log.e(TAG, "发送消息线程错误", e);
            }
        });
        sendMessageThread.setName("mux sender");
        sendMessageThread.start();

        // Started after the sender so that frames queued in response to incoming traffic already
        // have a thread to drain them.
        receiveMessageLoop();
        if (!cfg.isKeepAliveDisabled()) {
            keepAlive();
        }
    }

    public static Session newClient(SessionConfig cfg, Socket socket) {
        return new Session(cfg, socket, true);
    }

    public static Session newServer(SessionConfig cfg, Socket socket) {
        return new Session(cfg, socket, false);
    }


    private void keepAlive() {
        keepAliveThread = new Thread(() -> {
            // Sleeps first and then queues the heartbeat, so the first heartbeat goes out one
            // interval after the session starts. The loop stops once the session is going away or
            // the socket is closed.
            while (!goAway && !socket.isClosed()) {
                try {
                    TimeUnit.SECONDS.sleep(config.getKeepAliveInterval());
                    // 心跳帧
                    writeFrame((byte) 3, 0);
                } catch (InterruptedException e) {
                    // An interrupt here comes from Close, so the sender is stopped as well.
                    sendMessageThread.interrupt();
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "心跳消息线程出错", e);
                    break;
                }
            }
            Log.i(TAG, "心跳消息线程: finish");
        });
        keepAliveThread.setName("Heartbeat");
        keepAliveThread.start();
        Log.i(TAG, "心跳消息线程: start");
    }

    private void receiveMessageLoop() {
        receiveMessageThread = new Thread(() -> {
            // 如果遇到异常，就退出循环实现类似finally的效果
            byte[] buf = new byte[8];
            // try-with-resources closes the socket's input stream when the loop exits for any
            // reason.
            try (InputStream input = socket.getInputStream()) {
                while (!goAway && socket.isConnected()) {
                    // A short read, such as the peer closing mid-header, ends the session through
                    // the Close call after the loop.
                    int len = BytesUtils.readNBytes(input, buf, 0, 8);
                    if (len != 8) {
                        Log.e(TAG, "接收数据出错: read header fail. expect 8 but got " + len);
                        break;
                    }

                    Frame frame = Frame.Parse(buf);

                    // 处理消息
                    switch (frame.Cmd()) {
                        case 0: { // 对端打开流
                            int streamId = frame.StreamID();
                            streamMapLock.writeLock().lock();
                            // A repeated open for an id already in the map is ignored, so the
                            // stream that is already registered is not replaced.
                            if (!streamMap.containsKey(streamId)) {
                                Stream stream = new Stream(this, streamId);
                                streamMap.put(streamId, stream);

                                // The stream is queued before the notify, so a woken AcceptStream
                                // finds it when it polls.
                                acceptQueue.add(stream);
                                synchronized (acceptQueueObj) {
                                    acceptQueueObj.notify();
                                }
                            }
                            streamMapLock.writeLock().unlock();
                            break;
                        }
                        case 1: { // 对端关闭流
                            streamMapLock.writeLock().lock();
                            // A close for an id that is not in the map is ignored. onClose wakes
                            // any reader blocked on that stream before the stream is dropped from
                            // the map.
                            if (streamMap.containsKey(frame.StreamID())) {
                                Stream stream = streamMap.get(frame.StreamID());
                                if (stream != null) stream.onClose();
                                streamMap.remove(frame.StreamID());
                            }
                            streamMapLock.writeLock().unlock();
                            break;
                        }
                        case 2: { // 数据
                            if (frame.Length() > 0) {
                                // The payload is read before the lookup, even when the stream id
                                // is unknown. This keeps the input positioned at the next header;
                                // if it were skipped, the payload bytes would be parsed as a
                                // header.
                                byte[] data = BytesUtils.readNBytes(input, frame.Length());
                                streamMapLock.readLock().lock();
                                if (streamMap.containsKey(frame.StreamID())) {
                                    Objects.requireNonNull(streamMap.get(frame.StreamID())).onData(data);
                                }
                                streamMapLock.readLock().unlock();
                            }
                            break;
                        }
                        case 3: { // 心跳
                            break;
                        }
                        default: {
                            throw new InvalidProtocolException();
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                Log.e(TAG, "接收数据出错", e);
            }
            // Reached whether the loop ended normally or by a caught exception, so blocked readers
            // and acceptors are woken in both cases.
            Close();
            sendMessageThread.interrupt();
            Log.i(TAG, "receiveMessageLoop: finish");
        });
        receiveMessageThread.setName("mux receiver");
        receiveMessageThread.start();
        Log.i(TAG, "接收消息线程: start");
    }

    /**
     * Can be called from any thread and more than once. It sends no frame to the peer. Streams are
     * woken but stay in the map, so a reader can still drain data that was already buffered.
     */
    public void Close() {
        goAway = true;
        if (keepAliveThread != null) {
            keepAliveThread.interrupt();
        }
        receiveMessageThread.interrupt();
        sendMessageThread.interrupt();
        // 通知在流上读数据而阻塞的线程
        streamMapLock.readLock().lock();
        for (Stream stream : streamMap.values()) {
            stream.onClose();
        }
        streamMapLock.readLock().unlock();
        // 通知在监听队列里等待的线程
        synchronized (acceptQueueObj) {
            // notify wakes only one thread that is blocked in AcceptStream; that thread's poll on
            // the empty queue returns null.
            acceptQueueObj.notify();
        }
    }

    public boolean isClosed() {
        return this.goAway;
    }

    /**
     * Throws GoAwayException if the session is ending. Otherwise it takes the next id under its
     * own lock, so concurrent callers never get the same id, queues an open frame and registers
     * the new stream.
     */
    public Stream OpenStream() {
        if (socket.isClosed() || goAway) {
            Log.e(TAG, "无法打开流，因为会话已结束");
            throw new GoAwayException();
        }

        // 更新流id
        nextStreamIDLock.lock();
        this.nextStreamID += 2;
        int streamId = nextStreamID;
        nextStreamIDLock.unlock();
        // The test holds only for ids 0, 1 and -1. Since ids start at 0 or 1 and grow by 2, it can
        // hold only after the int counter has wrapped past Integer.MAX_VALUE. When it does, the
        // session is marked as going away.
        if (streamId == streamId % 2) {
            Log.e(TAG, "无法打开流，因为sid已用完");
            goAway = true;
            throw new StreamIdOverflowException();
        }

        // 发送syn到对端
        this.writeFrame((byte) 0, streamId);

        // 新建stream
        Stream stream = new Stream(this, streamId);

        // 添加到streamMap
        streamMapLock.writeLock().lock();
        streamMap.put(streamId, stream);
        streamMapLock.writeLock().unlock();

        Log.i(TAG, "打开流: " + streamId);
        return stream;
    }

    public Stream AcceptStream() {
        // Blocks until the peer opens a stream. It returns null if the waiting thread is
        // interrupted, or if it is woken by Close with nothing queued.
        if (socket.isClosed()) {
            throw new GoAwayException();
        }
        if (acceptQueue.isEmpty()) {// 阻塞
            try {
                synchronized (acceptQueueObj) {
                    // Checked again inside the monitor, so a stream queued between the outer check
                    // and taking the monitor does not leave the caller waiting.
                    if (acceptQueue.isEmpty()) {
                        acceptQueueObj.wait();
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "AcceptStream: InterruptedException");
                return null;
            }
        }
        return acceptQueue.poll();
    }

    protected void removeStream(int streamId) {
        streamMapLock.writeLock().lock();
        if (streamMap.containsKey(streamId)) streamMap.remove(streamId);
        streamMapLock.writeLock().unlock();
    }

    /**
     * Serialises the frame and flushes it immediately. If the socket is already closed, the frame
     * is only logged and dropped.
     */
    protected void writeFrame(Frame frame) throws IOException {
        if (!socket.isClosed()) {
            byte[] data = frame.toByteArray();
            socket.getOutputStream().write(data);
            socket.getOutputStream().flush();
        } else {
            Log.e(TAG, "writeFrame: session closed");
        }
    }

    /**
     * Builds a header-only control frame with length 0, used for open (0) and heartbeat (3), and
     * queues it for the sender thread.
     */
    protected void writeFrame(byte cmd, int streamId) {
        Frame msg = new Frame((byte) config.getVersion(), cmd, (short) 0, streamId);
        sendMessageQueue.add(msg);
    }

    protected void writeClosedFrame(int streamId) {
        // Passes Integer.MAX_VALUE in the position where writeData passes the caller's order
        // value, and null as the payload.
        Frame msg = new Frame((byte) config.getVersion(), (byte) 1, streamId, null, Integer.MAX_VALUE);
        sendMessageQueue.add(msg);
    }

    protected void writeData(int streamId, byte[] data, int order) {
        Frame msg = new Frame((byte) config.getVersion(), (byte) 2, streamId, data, order);
        sendMessageQueue.add(msg);
    }

}
