/*
 * Caches one session token per client and renews it lazily. getValidToken compares the token's age
 * with LIFETIME_MILLIS and asks the client for a new one only when needed; it is synchronized, so
 * concurrent callers trigger a single fetch and share the result.
 */
package com.cv.filemanager.database.mf;

import com.cv.filemanager.filemanager.cloud.mediafire.MediaFireClient;

import org.apache.http.HttpException;

import java.io.IOException;

/**
 * The session token of a MediaFire client. A token lasts ten minutes; a new one is fetched with the
 * client's credentials when there is none or it is about to run out.
 */
public class SessionToken {

    /** Kept a minute below the server's ten minutes. */
    static final long LIFETIME_MILLIS = 9 * 60 * 1000L;

    private final MediaFireClient client;
    private String token;
    private long fetchedAt;

    public SessionToken(MediaFireClient client) {
        this.client = client;
    }

    public synchronized String getValidToken() throws HttpException, IOException {
        long now = System.currentTimeMillis();
        // Example: fetched at 0 ms, a call at 539 999 ms returns the cached token, and one at 540
        // 000 ms (nine minutes) fetches again.
        if (token == null || now - fetchedAt >= LIFETIME_MILLIS) {
            token = client.getSessionToken().getSessionToken();
            // The time is taken before the request, so the age counts from when the fetch started;
            // if the fetch throws, the old token and time stay unchanged.
            fetchedAt = now;
        }
        return token;
    }
}
