package com.cv.filemanager.files;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * content:// uris for local files, served by the app's FileProvider (authority
 * "&lt;package&gt;.fileprovider", paths in res/xml/file_paths.xml), so that other apps may read them
 * on Android 7 and later.
 */
public class FileProviderUtils {

    private FileProviderUtils() {
    }

    public static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    public static Uri getUriForPath(String path, Context context) {
        // FileProvider throws IllegalArgumentException for a file outside the configured paths.
        return FileProvider.getUriForFile(context, getAuthority(context), new File(path));
    }

    /**
     * A file:// uri as the FileProvider's content:// uri (a file uri handed to another app throws
     * FileUriExposedException from Android 7); other uris as they are.
     */
    public static Uri toContentUri(Uri uri, Context context) {
        if (uri != null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return getUriForPath(uri.getPath(), context);
        }
        return uri;
    }

    /**
     * Creates the folder through java.io.File; false when the app may not (the caller then goes
     * through the root shell).
     */
    public static boolean canCreateDirectly(Context context, File dir) {
        // An existing folder counts as success; mkdir makes only the last level, so a missing
        // parent gives false.
        return dir.isDirectory() || dir.mkdir();
    }

    /**
     * Creates the empty file through java.io.File; false when the app may not.
     */
    public static boolean canCreateFileDirectly(Context context, File file) {
        try {
            // An existing file counts as success, and any exception, such as an IOException for a
            // missing parent, becomes false.
            return file.isFile() || file.createNewFile();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes the file through java.io.File; false when the app may not.
     */
    public static boolean canDeleteDirectly(Context context, File file) {
        // A file that is already gone counts as deleted; a folder that still has entries is not
        // removed and gives false.
        return file.delete() || !file.exists();
    }
}
