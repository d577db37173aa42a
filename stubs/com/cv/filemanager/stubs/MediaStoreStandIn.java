package com.cv.filemanager.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the host's MediaStore provider (authority "media"), for runs and tests under
 * Robolectric, which has none. It keeps one SQLite table "files" of the device's storage, like
 * the host's index: a row per file and folder with _data, _display_name, title, _size,
 * date_added, date_modified (seconds), mime_type, media_type (1 image, 2 audio, 3 video),
 * bucket_id/bucket_display_name (the folder) and, for audio, album, album_id and artist.
 * <ul>
 * <li>content://media/&lt;volume&gt;/file, .../images/media, .../video/media and .../audio/media
 * (each optionally with /id) are the table, narrowed to the media type and row; query, insert,
 * update and delete run the caller's projection, selection, arguments and sort order as SQL,
 * with the selection in parentheses as the host's old provider did (so a selection ending in
 * ") GROUP BY (col" groups, and a sort order may end in "limit N").</li>
 * <li>call("scan_file", path) indexes a file, or a folder and everything below it, and drops the
 * rows of files that are gone (the host's scanner; MediaScannerConnection.scanFile and
 * MediaStore.scanFile reach it this way). call("scan_volume") scans the primary storage.</li>
 * <li>When it is created it scans the primary storage, as the host does when storage is mounted.</li>
 * </ul>
 * Register it from test code with {@code Robolectric.setupContentProvider(MediaStoreStandIn.class,
 * MediaStoreStandIn.AUTHORITY)}.
 */
public class MediaStoreStandIn extends ContentProvider {

    public static final String AUTHORITY = "media";

    /**
     * One index per process, as on a device: a new provider (a new test's) starts it afresh, and a
     * client an app singleton kept from an earlier provider reaches the same index.
     */
    private static volatile SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
                + " _display_name TEXT, title TEXT, _size INTEGER, date_added INTEGER,"
                + " date_modified INTEGER, mime_type TEXT, media_type INTEGER DEFAULT 0, format INTEGER,"
                + " bucket_id INTEGER, bucket_display_name TEXT, album TEXT, album_id INTEGER,"
                + " artist TEXT, duration INTEGER, is_music INTEGER DEFAULT 0)");
        scanVolume();
        return true;
    }

    /**
     * The media type a URI names (null: all files) and its row id (null: all rows), as a WHERE
     * condition, or null for the whole table.
     */
    private static String targetWhere(Uri uri) {
        List<String> segments = uri.getPathSegments();
        String where = null;
        if (segments.size() > 1) {
            switch (segments.get(1)) {
                case "images":
                    where = "media_type=1";
                    break;
                case "audio":
                    where = "media_type=2";
                    break;
                case "video":
                    where = "media_type=3";
                    break;
                default:
                    break;
            }
        }
        String last = uri.getLastPathSegment();
        if (last != null && last.matches("\\d+")) {
            where = DatabaseUtils.concatenateWhere(where, "_id=" + last);
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String where = targetWhere(uri);
        if (where != null) {
            builder.appendWhere(where);
        }
        return builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        String where = targetWhere(uri);
        if (where == null || !where.contains("_id=")) {
            return null;
        }
        try (Cursor cursor = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * A row for the given _data, filled from the path as a scan would, then overridden by the
     * given values (as the host does for an app's insert).
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String path = values.getAsString("_data");
        if (path == null) {
            throw new IllegalArgumentException("_data is required");
        }
        ContentValues row = describe(new File(path));
        row.putAll(values);
        long id = upsert(row);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("files", values, DatabaseUtils.concatenateWhere(targetWhere(uri), selection),
                selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete("files", DatabaseUtils.concatenateWhere(targetWhere(uri), selection),
                selectionArgs);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = new Bundle();
        if ("scan_file".equals(method) && arg != null) {
            result.putParcelable(Intent.EXTRA_STREAM, scan(new File(arg)));
        } else if ("scan_volume".equals(method)) {
            scanVolume();
        }
        return result;
    }

    private static void scanVolume() {
        File root = Environment.getExternalStorageDirectory();
        if (root != null && root.isDirectory()) {
            scan(root);
        }
    }

    /**
     * Indexes the file, or the folder and its tree, and removes the rows of the path and of
     * everything below it whose files no longer exist. Returns the content URI of the path's row
     * (null when the path does not exist).
     */
    public static synchronized Uri scan(File file) {
        String path = file.getAbsolutePath();
        String below = path.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "/%";
        try (Cursor rows = db.query("files", new String[]{"_data"}, "_data=? OR _data LIKE ? ESCAPE '\\'",
                new String[]{path, below}, null, null, null)) {
            while (rows.moveToNext()) {
                if (!new File(rows.getString(0)).exists()) {
                    db.delete("files", "_data=?", new String[]{rows.getString(0)});
                }
            }
        }
        if (!file.exists()) {
            return null;
        }
        ContentValues row = describe(file);
        long id = upsert(row);
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    scan(child);
                }
            }
        }
        return contentUri(row.getAsInteger("media_type"), id);
    }

    private static Uri contentUri(int mediaType, long id) {
        String type = mediaType == 1 ? "images/media" : mediaType == 2 ? "audio/media"
                : mediaType == 3 ? "video/media" : "file";
        return Uri.parse("content://" + AUTHORITY + "/external/" + type + "/" + id);
    }

    private static synchronized long upsert(ContentValues row) {
        String path = row.getAsString("_data");
        try (Cursor existing = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path},
                null, null, null)) {
            if (existing.moveToFirst()) {
                row.remove("date_added");
                db.update("files", row, "_id=?", new String[]{existing.getString(0)});
                return existing.getLong(0);
            }
        }
        return db.insert("files", null, row);
    }

    /**
     * The columns the host's scanner writes for a path.
     */
    private static ContentValues describe(File file) {
        ContentValues row = new ContentValues();
        String name = file.getName();
        File parent = file.getAbsoluteFile().getParentFile();
        row.put("_data", file.getAbsolutePath());
        row.put("_display_name", name);
        int dot = name.lastIndexOf('.');
        row.put("title", dot > 0 ? name.substring(0, dot) : name);
        row.put("date_added", System.currentTimeMillis() / 1000);
        row.put("date_modified", file.lastModified() / 1000);
        if (parent != null) {
            row.put("bucket_id", parent.getPath().toLowerCase(Locale.ROOT).hashCode());
            row.put("bucket_display_name", parent.getName());
        }
        if (file.isDirectory()) {
            row.put("_size", 0);
            row.put("format", 0x3001); // association (folder)
            row.put("media_type", 0);
            return row;
        }
        row.put("_size", file.length());
        String mime = mimeTypeOf(name);
        row.put("mime_type", mime);
        int mediaType = mime == null ? 0 : mime.startsWith("image/") ? 1 : mime.startsWith("audio/") ? 2
                : mime.startsWith("video/") ? 3 : 0;
        row.put("media_type", mediaType);
        if (mediaType == 2) {
            String album = null;
            String artist = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getAbsolutePath());
                album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            } catch (RuntimeException e) {
                // no readable tags: the folder stands for the album
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                    // nothing to release
                }
            }
            if (TextUtils.isEmpty(album) && parent != null) {
                album = parent.getName();
            }
            row.put("album", album);
            row.put("artist", TextUtils.isEmpty(artist) ? "<unknown>" : artist);
            // one album per name and folder
            String albumKey = (parent == null ? "" : parent.getPath()) + "/" + album;
            row.put("album_id", albumKey.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffff);
            row.put("is_music", 1);
        }
        return row;
    }

    private static String mimeTypeOf(String name) {
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        String extension = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return mime != null ? mime : URLConnection.guessContentTypeFromName(name);
    }
}
