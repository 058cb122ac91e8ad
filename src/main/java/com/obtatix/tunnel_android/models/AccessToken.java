/*
 * Gson-mapped token record; Lombok @Data generates accessors, equals, hashCode and toString for
 * the snake_case JSON fields.
 */
package com.obtatix.tunnel_android.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class AccessToken {
    @SerializedName("app_id")
    private int appId;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("token")
    private String token;

    @SerializedName("expired_in")
    private long expiredIn;
}
