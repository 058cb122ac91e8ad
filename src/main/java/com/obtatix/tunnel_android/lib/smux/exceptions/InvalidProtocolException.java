/*
 * Unchecked exception with a fixed message reporting an invalid protocol.
 */
package com.obtatix.tunnel_android.lib.smux.exceptions;

public class InvalidProtocolException extends RuntimeException {
    public InvalidProtocolException() {
        super("invalid protocol");
    }
}
