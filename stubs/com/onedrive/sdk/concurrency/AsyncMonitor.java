/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. OneDrive cannot be reached
 * from this build: signing in fails with a ClientException, and every request fails the same way.
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

/** A server-side operation in progress (a copy); the stand-in never gets one. */
public class AsyncMonitor<T> {

    public void pollForResult(long millisBetweenPoll, IProgressCallback<T> callback) {
        callback.failure(ClientException.notAvailable());
    }

    public T getResult() {
        throw ClientException.notAvailable();
    }
}
