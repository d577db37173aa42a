/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. OneDrive cannot be reached
 * from this build: signing in fails with a ClientException, and every request fails the same way.
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.options.Option;

import java.util.List;

/** Uploads a stream in chunks into an upload session; the stand-in never gets one. */
public class ChunkedUploadProvider<T> {

    public void upload(List<Option> options, IProgressCallback<T> callback, int... configs) {
        callback.failure(ClientException.notAvailable());
    }
}
