/*
 * Gson-mapped tunnel endpoint with Lombok @Data accessors, built empty or from protocol, ip and
 * port.
 */
package com.obtatix.tunnel_android.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Node {
    private int id;
    private String ip;
    private String protocol;
    private int port;
    @SerializedName("edge_id")
    private int edgeId;
    private String cipher;
    private String name;

    public Node(String protocol, String ip, int port) {
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
    }

    @Override
    public String toString() {
        return name;
    }
}
