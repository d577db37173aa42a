package com.cv.filemanager.filemanager.cloud.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;

import com.cv.filemanager.utils.FileManagerUtils;

import java.io.IOException;

/**
 * A factory for creating and sharing single Http Client instance
 */
public class HttpClientFactory {
    /**
     * Built lazily by getSharedClient and reused for every later call.
     */
    private static HttpClient sharedClient = null;

    /**
     * The builder is returned unbuilt so callers can change it before calling build(). Each call makes
     * its own connection manager, so builders from separate calls share no connections.
     */
    public static HttpClientBuilder createClientBuilder() {
        // Use the platform's default certificate and host name verification
        PlatformSslSocketFactory sslfactory = PlatformSslSocketFactory.INSTANCE;

        // Register http and https factory
        Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", sslfactory).build();

        // Connections managers to help Http Client reusing connections
        PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
        connectionManager.setMaxTotal(100);
        connectionManager.setDefaultMaxPerRoute(20);

        // 10 and true reach the base handler as retryCount and requestSentRetryEnabled.
        HttpClientBuilder httpClientBuilder = HttpClients.custom()
                .setUserAgent("File Manager Pro")
                .setRedirectStrategy(new DefaultRedirectStrategy())
                .setConnectionManager(connectionManager)
                .setRetryHandler(new RetryHandler(10, true));

        return httpClientBuilder;
    }

    /**
     * The first call builds the client. Every later call returns that same instance.
     */
    public static HttpClient getSharedClient() {
        if (sharedClient == null) {
            sharedClient = createClientBuilder().build();
        }

        return sharedClient;
    }

    public static boolean isSuccessful(HttpResponse response) {
        // Integer division drops the remainder, so this is true only for 200 to 299. For example,
        // 204 / 100 == 2 and 304 / 100 == 3.
        return response.getStatusLine().getStatusCode() / 100 == 2;
    }

    /**
     * Always does maximum number of retries if no network connection available
     */
    static final class RetryHandler extends DefaultHttpRequestRetryHandler {

        RetryHandler(int retryCount, boolean requestSentRetryEnabled) {
            super(retryCount, requestSentRetryEnabled);
        }

        @Override
        public boolean retryRequest(IOException exception, int executionCount,
                                    HttpContext context) {
            // The base policy decides first. Its yes is never overridden.
            boolean shouldRetry = super.retryRequest(exception, executionCount, context);
            if (shouldRetry) {
                return true;
            }

            HttpClientContext httpClientContext
                    = HttpClientContext.adapt(context);
            // When the base policy declines a sent request, it is retried while no network is
            // available, up to the retry count.
            if (httpClientContext.isRequestSent()) {
                return executionCount <= getRetryCount() && !FileManagerUtils.isNetworkConnected();
            }

            return false;
        }
    }
}
