/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. Box cannot be reached from this build: signing in reports a
 * failure to the session's listener, and every request fails with a BoxException.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;

/** The folder requests of a session. */
public class BoxApiFolder {

    public BoxApiFolder(BoxSession session) {
    }

    public BoxRequest<BoxIteratorItems> getItemsRequest(String folderId) {
        return new BoxRequest<>();
    }

    public BoxRequest<BoxFolder> getCreateRequest(String parentId, String name) {
        return new BoxRequest<>();
    }

    public BoxRequest<BoxFolder> getRenameRequest(String folderId, String newName) {
        return new BoxRequest<>();
    }

    public BoxRequest<Void> getDeleteRequest(String folderId) {
        return new BoxRequest<>();
    }
}
