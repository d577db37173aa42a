/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. Box cannot be reached from this build: signing in reports a
 * failure to the session's listener, and every request fails with a BoxException.
 */
package com.box.androidsdk.content;

public class BoxException extends Exception {

    static final String NOT_AVAILABLE = "Box is not available in this build (no Box SDK)";

    private final int responseCode;

    public BoxException(String message) {
        this(message, 0);
    }

    public BoxException(String message, int responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    /** The HTTP status of the failed request; 0 when no answer came. */
    public int getResponseCode() {
        return responseCode;
    }
}
