/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, not
 * served by Maven Central), which google-api-client-android's GoogleAccountCredential calls. Only
 * those members. No Google account token can be had in this build: getToken fails with a
 * GoogleAuthException, so a Google Drive sign-in fails cleanly.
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
