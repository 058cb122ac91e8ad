/*
 * Lombok generates the getters and a constructor taking data, then error.
 */
package com.obtatix.tunnel_android.lib;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Either the data or the error of an asynchronous call.
 */
@Getter
@AllArgsConstructor
public class Result<T> {
    private final T data;
    private final String error;
}
