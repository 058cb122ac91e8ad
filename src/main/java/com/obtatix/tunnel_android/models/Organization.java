/*
 * Gson maps an organization record's JSON onto these fields, with @SerializedName translating
 * snake_case keys such as org_id; other keys must match field names, and Lombok @Data generates
 * the accessors.
 */
package com.obtatix.tunnel_android.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class Organization {

    private int id;

    @SerializedName("org_id")
    private String orgId;

    @SerializedName("app_id")
    private int appId;

    private int role;

    @SerializedName("gla_account")
    private int glaAccount;

    private String username;

    private String nickname;

    @SerializedName("recommend_code")
    private String recommendCode;

    private String email;

    @SerializedName("email_verified")
    private boolean emailVerified;

    @SerializedName("last_login")
    private long lastLogin;
}
