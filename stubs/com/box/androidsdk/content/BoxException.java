/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. It does the work over a folder that stands for Box (BoxStore):
 * the sign-in page signs in an account of that folder, and requests act on its files.
 */
package com.box.androidsdk.content;

public class BoxException extends Exception {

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
