/*
 * Gson-mapped device entry with Lombok getters, setters and toString; snake_case JSON keys map
 * through @SerializedName.
 */
package com.obtatix.tunnel_android.models;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class Device {
    @SerializedName("user_id")
    private int userId;

    private String ip;

    private String platform;

    private String hostname;

    private String did;

    /**
     * Boxed Long, so an absent expired_at or active_at stays null instead of zero.
     */
    @SerializedName("expired_at")
    private Long expiredAt;

    @SerializedName("active_at")
    private Long activeAt;
}
