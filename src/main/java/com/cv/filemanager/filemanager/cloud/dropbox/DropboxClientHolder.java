package com.cv.filemanager.filemanager.cloud.dropbox;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Lazily holds one client.
 */
public class DropboxClientHolder {

    private DbxClientV2 client;

    public void initialize(String accessToken) {

        // Only the first token takes effect while a client exists.
        if (client == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo").build();
            client = new DbxClientV2(requestConfig, accessToken);
        }
    }

    public DbxClientV2 getClient() {
        if (client != null) {
            return client;
        }

        // Thrown until initialize has been called.
        throw new IllegalStateException("Client not initialized.");
    }

}
