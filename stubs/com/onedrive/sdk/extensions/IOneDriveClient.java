/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. OneDrive cannot be reached
 * from this build: signing in fails with a ClientException, and every request fails the same way.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;

public interface IOneDriveClient {
    IDriveRequestBuilder getDrive();

    String getServiceRoot();

    IAuthenticator getAuthenticator();

    IExecutors getExecutors();

    IHttpProvider getHttpProvider();

    ILogger getLogger();
}
