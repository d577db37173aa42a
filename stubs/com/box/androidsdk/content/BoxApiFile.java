/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. Box cannot be reached from this build: signing in reports a
 * failure to the session's listener, and every request fails with a BoxException.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;

import java.io.InputStream;
import java.io.OutputStream;

/** The file requests of a session. */
public class BoxApiFile {

    public BoxApiFile(BoxSession session) {
    }

    public BoxRequest<BoxFile> getUploadRequest(InputStream fileInputStream, String fileName, String destinationFolderId) {
        return new BoxRequest<>();
    }

    public BoxRequest<Void> getDownloadRequest(OutputStream outputStream, String fileId) {
        return new BoxRequest<>();
    }

    public BoxRequest<Void> getDownloadThumbnailRequest(OutputStream outputStream, String fileId) {
        return new BoxRequest<>();
    }

    public BoxRequest<BoxFile> getRenameRequest(String fileId, String newName) {
        return new BoxRequest<>();
    }

    public BoxRequest<Void> getDeleteRequest(String fileId) {
        return new BoxRequest<>();
    }
}
