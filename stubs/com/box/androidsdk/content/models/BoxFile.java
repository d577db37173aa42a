/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. It does the work over a folder that stands for Box (BoxStore):
 * the sign-in page signs in an account of that folder, and requests act on its files.
 */
package com.box.androidsdk.content.models;

public class BoxFile extends BoxItem {
}
