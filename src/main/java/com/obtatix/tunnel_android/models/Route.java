/*
 * Pairs an IP string with a prefix length; Lombok @Data supplies accessors and equality.
 */
package com.obtatix.tunnel_android.models;

import lombok.Data;

@Data
public class Route {
    private String ip;

    private int prefixLength;

    public Route() {
    }

    public Route(String ip, int prefixLength) {
        this.ip = ip;
        this.prefixLength = prefixLength;
    }
}
