/*
 * Unchecked exception whose fixed message reports stream id overflow and advises a new connection.
 */
package com.obtatix.tunnel_android.lib.smux.exceptions;

public class StreamIdOverflowException extends RuntimeException {
    public StreamIdOverflowException() {
        super("stream id overflows, should start a new connection");
    }
}
