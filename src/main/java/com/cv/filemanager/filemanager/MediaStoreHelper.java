/*
 * Deletes the MediaStore rows of a removed file or folder through the application's
 * ContentResolver. The exact path is matched directly, and every path below it through a LIKE
 * pattern.
 */
package com.cv.filemanager.filemanager;

import android.net.Uri;
import android.provider.MediaStore;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.utils.SFMApp;

/**
 * Keeps the MediaStore index in step with files the app moves or deletes.
 */
public final class MediaStoreHelper {

    private MediaStoreHelper() {
    }

    /**
     * Removes the MediaStore rows of a file, or of a folder and everything below it, so that the
     * gallery and the media categories stop showing it. Failures (no provider, no permission) are
     * ignored: the index is then only stale until the next system scan.
     */
    public static void removeFromMediaStore(SFile file) {
        if (file == null || file.getPath() == null) {
            return;
        }
        try {
            String path = file.getPath();
            // Backslash, "%" and "_" are escaped so that the path matches literally under ESCAPE
            // '\', and "/%" then matches everything below it: "/sdcard/a_b" becomes
            // "/sdcard/a\_b/%". The backslash is replaced first so that the escapes added for "%"
            // and "_" are not doubled.
            String below = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
            Uri files = MediaStore.Files.getContentUri("external");
            SFMApp.getAppContext().getContentResolver().delete(files,
                    MediaStore.MediaColumns.DATA + "=? OR " + MediaStore.MediaColumns.DATA
                            + " LIKE ? ESCAPE '\\'",
                    new String[]{path, below});
        } catch (Exception e) {
            // stale index entries are harmless
        }
    }
}
