/*
 * Gson fills this user record from the login response, mapping snake_case keys like user_id and
 * edge_id through @SerializedName; Lombok @Data generates accessors and the toString used in login
 * logging.
 */
package com.obtatix.tunnel_android.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class UserInfo {
    private int id;
    @SerializedName("app_id")
    private int appId;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("edge_id")
    private int edgeId;

    @SerializedName("cluster_id")
    private int clusterId;

    private String username;

    private String email;
    private int status;

    @SerializedName("last_login")
    private long lastLogin;

    @SerializedName("last_active")
    private long lastActive;
}
