/*
 * Stand-in for the Microsoft account (MSA) auth library for Android
 * (com.microsoft.services.msa:msa-auth, not served by Maven Central). Only the members the app
 * calls; LiveAuthClient makes the sessions.
 */
package com.microsoft.services.msa;

/** A signed-in account's access token and when it expires. */
public class LiveConnectSession {

    private final String accessToken;
    private final long expiresAt;

    LiveConnectSession(String accessToken, long expiresAt) {
        this.accessToken = accessToken;
        this.expiresAt = expiresAt;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
