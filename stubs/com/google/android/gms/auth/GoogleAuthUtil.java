/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, not
 * served by Maven Central), which google-api-client-android's GoogleAccountCredential calls. Only
 * those members. No Google account token can be had in this build: getToken fails with a
 * GoogleAuthException, so a Google Drive sign-in fails cleanly.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** An OAuth2 token of the account for the scope; never given in this build. */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        throw new GoogleAuthException(
                "Google sign-in is not available in this build (no Google Play services auth)");
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
    }
}
