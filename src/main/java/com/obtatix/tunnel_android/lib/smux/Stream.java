/*
 * Keeps the receive side of one logical stream as a list of byte chunks. The session receiver
 * calls onData to add chunks, and read or readNBytes take them off, blocking on the list's monitor
 * while it is empty. Writes and closes are only queued through the owning Session. Closing marks
 * the stream, wakes one blocked reader, and lets later reads drain what is left before they throw.
 */
package com.obtatix.tunnel_android.lib.smux;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class Stream {
    private static final String TAG = "stream";

    private final Session session;
    /**
     * New chunks go in at index 0 and reads take them from the last index, so the list is
     * first-in, first-out.
     */
    private final List<byte[]> buffer = new LinkedList<>();
    private final ReentrantLock lock = new ReentrantLock();
    private final int streamId;
    private volatile boolean closed;

    public Stream(Session session, int streamId) {
        this.session = session;
        this.streamId = streamId;
        this.closed = false;
        Log.d(TAG, "Stream " + streamId + " open");
    }

    public int ID() {
        return this.streamId;
    }

    private void ensureOpen() throws SocketException {
        // 已关闭但还有未读的数据时，先让调用方读完
        if (this.closed && this.buffer.isEmpty()) {
            throw new SocketException("Stream " + streamId + " closed");
        }
    }

    public void close() {
        Log.d(TAG, "Stream " + streamId + " close begin");
        // A local close removes the stream from the session map and queues a close frame. It runs
        // only once; a second call just logs.
        if (!this.closed) {
            this.session.removeStream(streamId);
            this.session.writeClosedFrame(streamId);
            this.closed = true;
            // 通知在read过程中阻塞的线程
            synchronized (buffer) {
                buffer.notify();
            }
            Log.d(TAG, "Stream " + streamId + " closed by myself");
        }
        Log.d(TAG, "Stream " + streamId + " close finish");

    }

    /**
     * A close by the peer sends no frame back, because the peer has already closed its side.
     */
    protected void onClose() {
        this.closed = true;
        synchronized (buffer) {
            buffer.notify();
        }
        Log.d(TAG, "Stream " + streamId + " closed by remote server");
    }

    public boolean isClosed() {
        return this.closed;
    }

    public void write(byte[] data, int order) throws IOException {
        this.session.writeData(this.streamId, data, order);
    }

    /**
     * Blocks until exactly len bytes have been gathered from one or more chunks. For example, with
     * chunks of 5 and 4 bytes and len 8, it takes all 5 bytes, then 3 of the next chunk, and
     * leaves 1 byte in the buffer.
     */
    public byte[] readNBytes(int len) throws SocketException, InterruptedException {
        this.ensureOpen();
        // 如果没有输入，就会阻塞
        synchronized (this.buffer) {
            if (this.buffer.isEmpty() && !this.closed) {
                this.buffer.wait();
            }
        }

        lock.lock();

        try {
            byte[] data = new byte[len];
            int remainingLen = len;
            while (remainingLen > 0) {
                // 将借用锁的所有权交给buffer，在条件满足前再阻塞
                synchronized (buffer) {
                    // The lock is released before waiting so that onData can take it and add a
                    // chunk; otherwise the reader would wait forever while holding it.
                    lock.unlock();
                    if (buffer.isEmpty() && !closed) {
                        buffer.wait();
                    }
                    lock.lock();
                }
                // If the stream closed while the buffer was empty, this throws and the bytes
                // already copied are not returned.
                this.ensureOpen();

                int idx = this.buffer.size() - 1;

                byte[] d = this.buffer.get(idx);
                System.arraycopy(d, 0, data, len - remainingLen, Math.min(d.length, remainingLen));

                // 如果buffer里当前内容还有剩余，就回填到buffer
                if (d.length > remainingLen) {
                    // A partly used chunk is replaced by its unread tail in the same slot, so it
                    // stays the oldest chunk for the next read.
                    int l = (d.length - remainingLen);

                    byte[] dd = new byte[l];
                    System.arraycopy(d, remainingLen, dd, 0, l);
                    this.buffer.set(idx, dd);
                    return data;
                } else {
                    // 如果全部都读完了，就移除buffer里的元素，继续判断是否要阻塞
                    remainingLen -= d.length;
                    this.buffer.remove(idx);
                }
            }
            return data;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the oldest whole chunk. It returns null if another reader took the chunk between the
     * wake-up and taking the lock.
     */
    public byte[] read() throws SocketException, InterruptedException {
        this.ensureOpen();
        // 如果buffer是空的，就会阻塞等待
        synchronized (this.buffer) {
            if (this.buffer.isEmpty() && !this.closed) {
                this.buffer.wait();
            }
        }
        this.ensureOpen();

        lock.lock();
        try {
            if (this.buffer.isEmpty()) {
                return null;
            }
            int idx = this.buffer.size() - 1;
            byte[] data = this.buffer.get(idx);
            this.buffer.remove(idx);
            return data;
        } finally {
            lock.unlock();
        }
    }

    protected void onData(byte[] data) throws InterruptedException {
        lock.lock();
        // Inserted at the front, the end opposite to where readers take chunks.
        this.buffer.add(0, data);

        lock.unlock();
        // 唤醒等待数据的读线程
        synchronized (this.buffer) {
            this.buffer.notify();
        }
    }

}
