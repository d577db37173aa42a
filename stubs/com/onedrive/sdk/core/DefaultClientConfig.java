/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. The requests go over HTTP
 * to the account's service root (in runs and tests the loopback replacement OneDriveServer).
 */
package com.onedrive.sdk.core;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.concurrency.IExecutors;
import com.onedrive.sdk.http.IHttpProvider;
import com.onedrive.sdk.logger.ILogger;
import com.onedrive.sdk.logger.LoggerLevel;
import com.onedrive.sdk.serializer.ISerializer;

/** The given authenticator with background threads, the main thread for results and Log. */
public class DefaultClientConfig implements IClientConfig {

    private IAuthenticator authenticator;
    private final ILogger logger = new ILogger() {
        private LoggerLevel level = LoggerLevel.Error;

        @Override
        public void setLoggingLevel(LoggerLevel level) {
            this.level = level;
        }

        @Override
        public void logDebug(String message) {
            if (level == LoggerLevel.Debug) {
                Log.d("OneDrive", message);
            }
        }
    };
    private final IExecutors executors = new IExecutors() {
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void performOnBackground(Runnable runnable) {
            new Thread(runnable).start();
        }

        @Override
        public <Result> void performOnForeground(final Result result, final ICallback<Result> callback) {
            main.post(() -> callback.success(result));
        }

        @Override
        public <Result> void performOnForeground(final ClientException ex, final ICallback<Result> callback) {
            main.post(() -> callback.failure(ex));
        }
    };
    /**
     * The HTTP provider and serializer here declare and do nothing, and requests go through
     * ItemRequestBuilder.send instead; the SDK's defaults send the requests and map JSON to
     * objects.
     */
    private final IHttpProvider httpProvider = new IHttpProvider() {
    };
    private final ISerializer serializer = new ISerializer() {
    };

    public static IClientConfig createWithAuthenticator(IAuthenticator authenticator) {
        DefaultClientConfig config = new DefaultClientConfig();
        config.authenticator = authenticator;
        return config;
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

    @Override
    public ISerializer getSerializer() {
        return serializer;
    }
}
