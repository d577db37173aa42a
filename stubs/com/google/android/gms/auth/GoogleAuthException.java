/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, not
 * served by Maven Central), which google-api-client-android's GoogleAccountCredential calls. Only
 * those members. getToken hands out one token per Google account of the device, which the loopback
 * Drive replacement (com.cv.filemanager.stubs.DriveServer) accepts.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
