/*
 * Turns a uri into a local file path according to its scheme. File uris and uris with no scheme
 * give their own path. Content uris go to either the primary-storage document rule or a
 * media-store query. Any other scheme gives null.
 */
package com.cv.filemanager.filemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Finds the file path behind a uri handed to the app: file:// uris, documents of the primary
 * storage (external-storage documents provider) and media-store items. Null when the uri has no
 * local path.
 */
public class UriPathResolver {

    private UriPathResolver() {
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A uri with no scheme is taken as a bare path.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return null;
        }
        try {
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())
                    && DocumentsContract.isDocumentUri(context, uri)) {
                // Document ids look like "primary:Download/a.txt".
                String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
                // Only the primary volume maps onto a known directory. "primary:Download/a.txt"
                // gives the external storage directory plus "/Download/a.txt", and "primary:"
                // gives the directory itself. Any other volume gives null.
                if ("primary".equalsIgnoreCase(parts[0])) {
                    return Environment.getExternalStorageDirectory().getPath()
                            + (parts.length > 1 && !parts[1].isEmpty() ? "/" + parts[1] : "");
                }
                return null;
            }
            // The cursor is closed by try-with-resources; a null cursor, no row or a missing DATA
            // column all end in null.
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    return column < 0 ? null : cursor.getString(column);
                }
            }
        } catch (Exception e) {
            // A provider that refuses the query or has no such column gives no path.
        }
        return null;
    }
}
