/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. Box cannot be reached from this build: signing in reports a
 * failure to the session's listener, and every request fails with a BoxException.
 */
package com.box.androidsdk.content;

/** One API request; send() runs it and returns its result. */
public class BoxRequest<T> {

    BoxRequest() {
    }

    public T send() throws BoxException {
        throw new BoxException(BoxException.NOT_AVAILABLE);
    }
}
