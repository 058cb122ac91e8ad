/*
 * Unchecked exception reporting a closed session with a fixed message.
 */
package com.obtatix.tunnel_android.lib.smux.exceptions;

public class GoAwayException extends RuntimeException {
    public GoAwayException() {
        super("session closed");
    }
}
