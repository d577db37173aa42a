/*
 * Stand-in for the Microsoft account (MSA) auth library for Android
 * (com.microsoft.services.msa:msa-auth, not served by Maven Central). Only the members the app
 * calls; no session is ever made in this build.
 */
package com.microsoft.services.msa;

public class LiveConnectSession {

    private String accessToken;
    private long expiresAt;

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= expiresAt;
    }
}
