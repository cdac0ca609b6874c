/*
 * Holds the credentials that Gson builds from a sign-in or sign-up response. The annotations map
 * the JSON keys to private fields, and there are no setters.
 */
package com.qualeno.core.auth;

import com.google.gson.annotations.SerializedName;

public class TokenCredentials {
    
    @SerializedName("uuid")
    private String mUUID;

    @SerializedName("email")
    private String mEmail;

    @SerializedName("lifx_access_token")
    private String mToken;

    /**
     * The timestamps are boxed Longs, so a timestamp missing from the response stays null rather
     * than zero.
     */
    @SerializedName("created_at")
    private Long mCreatedAt;

    @SerializedName("updated_at")
    private Long mUpdatedAt;

    public String getUUID() {
        return mUUID;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getToken() {
        return mToken;
    }

    public Long getCreatedAt() {
        return mCreatedAt;
    }

    public Long getUpdatedAt() {
        return mUpdatedAt;
    }
}
