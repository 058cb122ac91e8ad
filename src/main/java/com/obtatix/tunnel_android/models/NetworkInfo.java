/*
 * Gson-mapped network settings: address, mask, gateway, route and DNS lists, and an id read from
 * uniq_id.
 */
package com.obtatix.tunnel_android.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import lombok.Data;

@Data
public class NetworkInfo {
    private String ip;
    private List<String> routes;
    private List<String> dns;
    private String gateway;
    private int mask;
    @SerializedName("uniq_id")
    private String uniqueId;
}
