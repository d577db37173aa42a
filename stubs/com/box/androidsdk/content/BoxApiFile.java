/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. It does the work over a folder that stands for Box (BoxStore):
 * the sign-in page signs in an account of that folder, and requests act on its files.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxStore;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/** The file requests of a session. */
public class BoxApiFile {

    private final BoxSession session;

    public BoxApiFile(BoxSession session) {
        this.session = session;
    }

    /** Uploads the stream as a new file of the folder; a taken name is refused. */
    public BoxRequest<BoxFile> getUploadRequest(InputStream fileInputStream, String fileName, String destinationFolderId) {
        return new BoxRequest<>(() -> {
            File file = BoxStore.newChild(session, destinationFolderId, fileName);
            Files.copy(fileInputStream, file.toPath());
            return BoxStore.item(session, file);
        });
    }

    public BoxRequest<Void> getDownloadRequest(OutputStream outputStream, String fileId) {
        return new BoxRequest<>(() -> {
            Files.copy(BoxStore.find(session, fileId).toPath(), outputStream);
            return null;
        });
    }

    public BoxRequest<Void> getDownloadThumbnailRequest(OutputStream outputStream, String fileId) {
        return new BoxRequest<>(() -> {
            BoxStore.thumbnail(session, fileId, outputStream);
            return null;
        });
    }

    public BoxRequest<BoxFile> getRenameRequest(String fileId, String newName) {
        return rename(session, fileId, newName);
    }

    /** Renames the item in its folder; a taken name is refused. */
    static <T extends BoxItem> BoxRequest<T> rename(BoxSession session, String id, String newName) {
        return new BoxRequest<>(() -> {
            File item = BoxStore.find(session, id);
            File renamed = new File(item.getParentFile(), newName);
            if (renamed.exists()) {
                throw new BoxException("Item with the same name already exists", 409);
            }
            Files.move(item.toPath(), renamed.toPath());
            return BoxStore.item(session, renamed);
        });
    }

    public BoxRequest<Void> getDeleteRequest(String fileId) {
        return new BoxRequest<>(() -> {
            Files.delete(BoxStore.find(session, fileId).toPath());
            return null;
        });
    }
}
