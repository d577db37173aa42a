/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. The requests go over HTTP
 * to the account's service root (in runs and tests the loopback replacement OneDriveServer).
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.options.Option;

import java.util.List;

/** The drive at the URL; its items are under /items. */
public class DriveRequestBuilder implements IDriveRequestBuilder {

    private final String requestUrl;
    private final IOneDriveClient client;

    /**
     * The options are ignored in this stub; the SDK applies them to the requests it builds.
     */
    public DriveRequestBuilder(String requestUrl, IOneDriveClient client, List<Option> options) {
        this.requestUrl = requestUrl;
        this.client = client;
    }

    @Override
    public ItemRequestBuilder getItems(String id) {
        return new ItemRequestBuilder(requestUrl + "/items/" + id, client);
    }
}
