/*
 * Gson-mapped login reply bundling two integer access fields, organization, access token and user
 * info; Lombok @Data supplies accessors.
 */
package com.obtatix.tunnel_android.models;

import com.google.gson.annotations.SerializedName;

import lombok.Data;

@Data
public class LoginResponse {
    @SerializedName("access_saas")
    private int accessSaas;

    @SerializedName("access_vlan")
    private int accessVlan;

    @SerializedName("org")
    private Organization org;

    @SerializedName("token")
    private AccessToken token;

    @SerializedName("user")
    private UserInfo user;
}
