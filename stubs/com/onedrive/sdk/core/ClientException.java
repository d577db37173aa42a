/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. OneDrive cannot be reached
 * from this build: signing in fails with a ClientException, and every request fails the same way.
 */
package com.onedrive.sdk.core;

public class ClientException extends RuntimeException {

    static final String NOT_AVAILABLE = "OneDrive is not available in this build (no OneDrive SDK)";

    private final OneDriveErrorCodes errorCode;

    public ClientException(String message, Throwable cause, OneDriveErrorCodes errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The error of every request of the stand-in. */
    public static ClientException notAvailable() {
        return new ClientException(NOT_AVAILABLE, null, OneDriveErrorCodes.GeneralException);
    }

    public boolean isError(OneDriveErrorCodes expectedCode) {
        return errorCode == expectedCode;
    }
}
