/*
 * Gson-serialized handshake payload; Lombok @Data plus an all-args constructor taking identity,
 * internal IP, cluster id and email in order.
 */
package com.obtatix.tunnel_android.models;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Handshake {
    @SerializedName("identity")
    private String identity;

    @SerializedName("internal_ip")
    private String internalIp;

    @SerializedName("cluster_id")
    private int clusterId;

    @SerializedName("email")
    private String email;
}
