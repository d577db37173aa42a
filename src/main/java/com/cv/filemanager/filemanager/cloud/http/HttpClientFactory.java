package com.cv.filemanager.filemanager.cloud.http;

import ch.boye.httpclientandroidlib.client.g_2;
import ch.boye.httpclientandroidlib.impl.client.h_2;
import ch.boye.httpclientandroidlib.impl.client.j;
import ch.boye.httpclientandroidlib.impl.client.k;
import ch.boye.httpclientandroidlib.impl.conn.o;
import ch.boye.httpclientandroidlib.q;

import com.cv.filemanager.utils.FileManagerUtils;

import java.io.IOException;

/**
 * A factory for creating and sharing single Http Client instance
 */
public class HttpClientFactory {
    /**
     * Built lazily by getSharedClient and reused for every later call.
     */
    private static g_2 sharedClient = null;

    /**
     * The builder is returned unbuilt so callers can change it before calling a(). Each call makes
     * its own connection manager, so builders from separate calls share no connections.
     */
    public static j createClientBuilder() {
        // Use the platform's default certificate and host name verification
        ch.boye.httpclientandroidlib.conn.ssl.d_2 sslfactory =
                ch.boye.httpclientandroidlib.conn.ssl.d_2.a();

        // Register http and https factory
        ch.boye.httpclientandroidlib.c0.d_2 httpSocketFactory = ch.boye.httpclientandroidlib.c0.e_2.b()
                .a("http", ch.boye.httpclientandroidlib.conn.k.c_2.a())
                .a("https", sslfactory).a();

        // Connections managers to help Http Client reusing connections
        o connectionManager = new o(httpSocketFactory);
        connectionManager.d(100);
        connectionManager.c(20);

        // 10 and true reach the base handler as retryCount and requestSentRetryEnabled.
        j httpClientBuilder = k.a()
                .a("File Manager Pro")
                .a(new h_2())
                .a(connectionManager)
                .a(new RetryHandler(10, true));

        return httpClientBuilder;
    }

    /**
     * The first call builds the client. Every later call returns that same instance.
     */
    public static g_2 getSharedClient() {
        if (sharedClient == null) {
            sharedClient = createClientBuilder().a();
        }

        return sharedClient;
    }

    public static boolean isSuccessful(q response) {
        // Integer division drops the remainder, so this is true only for 200 to 299. For example,
        // 204 / 100 == 2 and 304 / 100 == 3.
        return response.a().a() / 100 == 2;
    }

    /**
     * Always does maximum number of retries if no network connection available
     */
    static final class RetryHandler extends ch.boye.httpclientandroidlib.impl.client.g_2 {

        RetryHandler(int retryCount, boolean requestSentRetryEnabled) {
            super(retryCount, requestSentRetryEnabled);
        }

        @Override
        public boolean a(IOException exception, int executionCount,
                         ch.boye.httpclientandroidlib.j0.d_2 context) {
            // The base policy decides first. Its yes is never overridden.
            boolean shouldRetry = super.a(exception, executionCount, context);
            if (shouldRetry) {
                return true;
            }

            ch.boye.httpclientandroidlib.client.q.a_2 httpClientContext
                    = ch.boye.httpclientandroidlib.client.q.a_2.a(context);
            // When the base policy declines and this context check holds, the request is retried
            // as long as no network is available.
            if (httpClientContext.d()) {
                return !FileManagerUtils.isNetworkAvailable();
            }

            return false;
        }
    }
}
