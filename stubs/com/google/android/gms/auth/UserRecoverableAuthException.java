/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, not
 * served by Maven Central), which google-api-client-android's GoogleAccountCredential calls. Only
 * those members. getToken hands out one token per Google account of the device, which the loopback
 * Drive replacement (com.cv.filemanager.stubs.DriveServer) accepts.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** A failure the user can resolve through the intent (consent, account choice). */
public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
