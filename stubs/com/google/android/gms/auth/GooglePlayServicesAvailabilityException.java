/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, not
 * served by Maven Central), which google-api-client-android's GoogleAccountCredential calls. Only
 * those members. getToken hands out one token per Google account of the device, which the loopback
 * Drive replacement (com.cv.filemanager.stubs.DriveServer) accepts.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/** Google Play services are missing or out of date; the code says which. */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

    private final int connectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent) {
        super(message, intent);
        this.connectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return connectionStatusCode;
    }
}
