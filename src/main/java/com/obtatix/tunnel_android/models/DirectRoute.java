/*
 * Lombok @Data supplies getters, setters, equals, hashCode and toString for the three fields.
 */
package com.obtatix.tunnel_android.models;

import lombok.Data;

/**
 * A subnet's own peer, filled by Gson from the nodes response's direct map.
 */
@Data
public class DirectRoute {
    private String cipher;
    private String ip;
    private int port;
}
