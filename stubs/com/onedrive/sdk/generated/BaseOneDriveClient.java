/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. The requests go over HTTP
 * to the account's service root (in runs and tests the loopback replacement OneDriveServer).
 */
package com.onedrive.sdk.generated;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.serializer.ISerializer;

/** Holds the parts of a client. */
public abstract class BaseOneDriveClient implements IOneDriveClient {

    private IAuthenticator authenticator;
    private IExecutors executors;
    private IHttpProvider httpProvider;
    private ILogger logger;
    private ISerializer serializer;

    @Override
    public String getServiceRoot() {
        return getAuthenticator().getAccountInfo().getServiceRoot();
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return authenticator;
    }

    @Override
    public IExecutors getExecutors() {
        return executors;
    }

    @Override
    public IHttpProvider getHttpProvider() {
        return httpProvider;
    }

    @Override
    public ILogger getLogger() {
        return logger;
    }

    public ISerializer getSerializer() {
        return serializer;
    }

    /** Every part must be set before the client is used. */
    public void validate() {
        if (authenticator == null || executors == null || httpProvider == null || logger == null
                || serializer == null) {
            throw new NullPointerException("OneDrive client is missing a part");
        }
    }

    protected void setAuthenticator(IAuthenticator authenticator) {
        this.authenticator = authenticator;
    }

    protected void setExecutors(IExecutors executors) {
        this.executors = executors;
    }

    protected void setHttpProvider(IHttpProvider httpProvider) {
        this.httpProvider = httpProvider;
    }

    protected void setLogger(ILogger logger) {
        this.logger = logger;
    }

    protected void setSerializer(ISerializer serializer) {
        this.serializer = serializer;
    }
}
