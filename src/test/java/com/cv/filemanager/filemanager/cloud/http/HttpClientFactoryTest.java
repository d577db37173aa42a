/*
 * Checks HttpClientFactory's retry handler and helpers under Robolectric. A request context that
 * looks already sent is paired with a shadowed ConnectivityManager to show that retries happen
 * only while offline and only up to the configured count. The shared client and the 2xx rule of
 * isSuccessful are checked as well.
 */
package com.cv.filemanager.filemanager.cloud.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpCoreContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ConnectException;

@RunWith(RobolectricTestRunner.class)
public class HttpClientFactoryTest {

    /** A POST that was sent, then failed to connect: the base policy never retries it. */
    private static HttpClientContext sentPost() {
        HttpClientContext context = HttpClientContext.create();
        context.setAttribute(HttpCoreContext.HTTP_REQUEST, new HttpPost("http://example.com/"));
        // Marking the request as sent makes a plain policy refuse to repeat a POST, so any retry
        // seen below comes from the offline rule.
        context.setAttribute(HttpCoreContext.HTTP_REQ_SENT, Boolean.TRUE);
        return context;
    }

    @Test
    public void sentRequestIsRetriedWhileOfflineUpToTheRetryCount() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        HttpClientFactory.RetryHandler handler = new HttpClientFactory.RetryHandler(3, true);

        // online: the failure stands
        assertFalse(handler.retryRequest(new ConnectException(), 1, sentPost()));

        // Clearing the active network makes the device look offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(handler.retryRequest(new ConnectException(), 1, sentPost()));
        // With a count of 3, attempts 1 to 3 are retried offline and attempt 4 is refused.
        assertTrue(handler.retryRequest(new ConnectException(), 3, sentPost()));
        assertFalse(handler.retryRequest(new ConnectException(), 4, sentPost()));
    }

    @Test
    public void builtClientIsSharedAndSuccessMeans2xx() {
        assertTrue(HttpClientFactory.getSharedClient() == HttpClientFactory.getSharedClient());
        org.apache.http.HttpResponse ok = new org.apache.http.message.BasicHttpResponse(
                org.apache.http.HttpVersion.HTTP_1_1, 204, "No Content");
        org.apache.http.HttpResponse moved = new org.apache.http.message.BasicHttpResponse(
                org.apache.http.HttpVersion.HTTP_1_1, 304, "Not Modified");
        assertTrue(HttpClientFactory.isSuccessful(ok));
        // 304 lies outside 200–299 and therefore counts as a failure.
        assertFalse(HttpClientFactory.isSuccessful(moved));
        assertEquals(3, new HttpClientFactory.RetryHandler(3, true).getRetryCount());
    }
}
