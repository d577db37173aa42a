/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, not
 * served by Maven Central), which google-api-client-android's GoogleAccountCredential calls. Only
 * those members. No Google account token can be had in this build: getToken fails with a
 * GoogleAuthException, so a Google Drive sign-in fails cleanly.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
