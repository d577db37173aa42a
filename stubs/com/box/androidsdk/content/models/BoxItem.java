/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. Box cannot be reached from this build: signing in reports a
 * failure to the session's listener, and every request fails with a BoxException.
 */
package com.box.androidsdk.content.models;

import java.util.Date;

/** A file or folder of the account. */
public class BoxItem {

    private String id;
    private String name;
    private Long size;
    private Date modifiedAt;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getSize() {
        return size;
    }

    public Date getModifiedAt() {
        return modifiedAt;
    }
}
