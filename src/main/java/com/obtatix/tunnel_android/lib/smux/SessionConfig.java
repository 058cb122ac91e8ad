/*
 * Holds the session settings. Session reads only the version, the keep-alive switch and the
 * keep-alive interval, which it sleeps in seconds. The no-argument constructor sets version 1,
 * keep-alive on every 10 seconds, a 4194304-byte receive buffer and a 65536-byte stream buffer.
 * The second constructor takes every value as given without checks. The setters allow changes
 * after construction, but Session checks the keep-alive switch only once, when it is built.
 */
package com.obtatix.tunnel_android.lib.smux;

public class SessionConfig {
    private int version;
    private boolean keepAliveDisabled;
    private int keepAliveInterval;
    private int maxReceiveBuffer;
    private int maxStreamBuffer;

    public SessionConfig() {
        this.version = 1;
        this.keepAliveDisabled = false;
        this.keepAliveInterval = 10;
        this.maxReceiveBuffer = 4194304;
        this.maxStreamBuffer = 65536;
    }

    public SessionConfig(int version, boolean keepAliveDisabled, int keepAliveInterval, int maxReceiveBuffer, int maxStreamBuffer) {
        this.version = version;
        this.keepAliveDisabled = keepAliveDisabled;
        this.keepAliveInterval = keepAliveInterval;
        this.maxReceiveBuffer = maxReceiveBuffer;
        this.maxStreamBuffer = maxStreamBuffer;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Session casts this to a byte when it builds each frame, so only the low 8 bits reach the
     * wire.
     */
    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isKeepAliveDisabled() {
        return keepAliveDisabled;
    }

    public void setKeepAliveDisabled(boolean keepAliveDisabled) {
        this.keepAliveDisabled = keepAliveDisabled;
    }

    public int getKeepAliveInterval() {
        return keepAliveInterval;
    }

    /**
     * Read on every heartbeat loop, so a change affects the next sleep. Zero makes the heartbeats
     * go out back to back.
     */
    public void setKeepAliveInterval(int keepAliveInterval) {
        this.keepAliveInterval = keepAliveInterval;
    }

    public int getMaxReceiveBuffer() {
        return maxReceiveBuffer;
    }

    public void setMaxReceiveBuffer(int maxReceiveBuffer) {
        this.maxReceiveBuffer = maxReceiveBuffer;
    }

    public int getMaxStreamBuffer() {
        return maxStreamBuffer;
    }

    public void setMaxStreamBuffer(int maxStreamBuffer) {
        this.maxStreamBuffer = maxStreamBuffer;
    }
}
