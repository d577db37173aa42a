/*
 * WebDAV storage for ownCloud servers. It reuses all of WebDavStorage and changes only the title
 * and the server URL, to which it adds the ownCloud WebDAV endpoint.
 */
package com.cv.filemanager.filemanager.cloud.owncloud;

import com.cv.filemanager.R;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.webdav.WebDavStorage;
import com.cv.filemanager.utils.SFMApp;

/**
 * An ownCloud (or Nextcloud) server, reached through its WebDAV endpoint. The device holds the
 * server, port, protocol and credentials as a WebDAV device does; the endpoint path
 * "remote.php/webdav/" is added to the server URL unless the user's address already names it.
 */
public class OwnCloudStorage extends WebDavStorage {

    static final String WEBDAV_ENDPOINT = "remote.php/webdav/";

    public OwnCloudStorage(UniqueStorageDevice device) {
        super(device);
    }

    /**
     * The WebDAV URL of the ownCloud device: the WebDAV server URL, then the endpoint.
     */
    public static String buildUrl(UniqueStorageDevice device) throws Exception {
        String url = WebDavStorage.buildUrl(device);
        // A URL that already contains "remote.php/" anywhere is kept as it is, so an address
        // entered with the endpoint does not get it twice; otherwise the endpoint is appended.
        if (url.contains("remote.php/")) {
            return url;
        }
        return url + WEBDAV_ENDPOINT;
    }

    @Override
    public String buildServerUrl(UniqueStorageDevice device) throws Exception {
        // Builds the URL from this storage's own device.
        return buildUrl(getDevice());
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.owncloud);
    }
}
