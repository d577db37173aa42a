/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. Box cannot be reached from this build: signing in reports a
 * failure to the session's listener, and every request fails with a BoxException.
 */
package com.box.androidsdk.content.models;

public class BoxFolder extends BoxItem {
}
