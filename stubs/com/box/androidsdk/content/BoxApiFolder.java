/*
 * Stand-in for the Box Android Content SDK (com.box:box-android-sdk, not served by Maven Central).
 * Only the members the app calls. It does the work over a folder that stands for Box (BoxStore):
 * the sign-in page signs in an account of that folder, and requests act on its files.
 */
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** The folder requests of a session. */
public class BoxApiFolder {

    private final BoxSession session;

    public BoxApiFolder(BoxSession session) {
        this.session = session;
    }

    public BoxRequest<BoxIteratorItems> getItemsRequest(String folderId) {
        return new BoxRequest<>(() -> BoxStore.items(session, folderId));
    }

    public BoxRequest<BoxFolder> getCreateRequest(String parentId, String name) {
        return new BoxRequest<>(() -> {
            File folder = BoxStore.newChild(session, parentId, name);
            Files.createDirectory(folder.toPath());
            return BoxStore.item(session, folder);
        });
    }

    public BoxRequest<BoxFolder> getRenameRequest(String folderId, String newName) {
        return BoxApiFile.rename(session, folderId, newName);
    }

    /** Deletes the folder with all it holds. */
    public BoxRequest<Void> getDeleteRequest(String folderId) {
        return new BoxRequest<>(() -> {
            try (Stream<Path> all = Files.walk(BoxStore.find(session, folderId).toPath())) {
                for (Path path : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(path);
                }
            }
            return null;
        });
    }
}
