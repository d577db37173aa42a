/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. Box cannot be reached from this build: signing in reports a
 * failure to the session's listener, and every request fails with a BoxException.
 */
package com.box.androidsdk.content;

/** The app's Box client settings, set before a session is made. */
public class BoxConfig {
    public static String CLIENT_ID;
    public static String CLIENT_SECRET;
    public static String REDIRECT_URL;
    public static boolean IS_LOG_ENABLED;
}
