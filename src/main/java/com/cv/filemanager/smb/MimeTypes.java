/*
 * Builds the storage-volume list once, keeps it in a static field guarded by the class lock, and
 * hands each caller its own copy. The list is put together from three sources in order: the
 * primary storage from Environment, the roots of the app's per-volume folders, and, on API 30 and
 * later, the system's volume list. Each later source adds only paths that are not yet present. The
 * static MIME arrays back the category lists, and each call builds a fresh collection from them.
 */
package com.cv.filemanager.smb;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.cv.filemanager.R;
import com.cv.filemanager.adapter.FolderScope;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * Despite its name, the list of the device's storage volumes: the primary storage first, then
 * each mounted secondary volume (SD card, USB drive) that the app can reach. The list is kept
 * until {@link #refresh()} (called when a volume is mounted or removed). It also holds the MIME
 * type lists of the home screen's file categories.
 */
public final class MimeTypes {

    /**
     * Marker between a volume root and the app folder inside it; only the part before it is used.
     */
    private static final String APP_DATA_DIR = "/Android/data/";

    /**
     * Null until the first getStorageVolumes call and again after refresh; it is read and written
     * only inside synchronized methods.
     */
    private static List<FolderScope> volumes;

    private MimeTypes() {
    }

    /**
     * The storage volumes, primary storage first.
     */
    public static synchronized List<FolderScope> getStorageVolumes(Context context) {
        if (volumes == null) {
            // Volumes are loaded on the first call after start-up or after refresh, through the
            // application context rather than the caller's.
            volumes = loadVolumes(context.getApplicationContext());
        }
        // A copy is returned, so a caller that adds or removes entries leaves the cache as it was.
        return new ArrayList<>(volumes);
    }

    /**
     * Forgets the listed volumes, so the next {@link #getStorageVolumes} reads them again.
     */
    public static synchronized void refresh() {
        volumes = null;
    }

    private static final String[] VIDEO_TYPES = {
            "video/mp4", "video/3gpp", "video/3gpp2", "video/x-matroska", "video/webm", "video/avi",
            "video/x-msvideo", "video/quicktime", "video/x-ms-wmv", "video/x-flv", "video/mpeg", "video/mp2ts"};
    private static final String[] AUDIO_TYPES = {
            "audio/mpeg", "audio/mp4", "audio/x-wav", "audio/wav", "audio/ogg", "audio/flac", "audio/aac",
            "audio/amr", "audio/x-ms-wma", "audio/midi"};
    private static final String[] IMAGE_TYPES = {
            "image/jpeg", "image/png", "image/gif", "image/webp", "image/bmp", "image/heic", "image/heif"};
    private static final String[] DOCUMENT_TYPES = {
            "application/pdf", "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.spreadsheet",
            "application/vnd.oasis.opendocument.presentation", "application/rtf", "text/rtf", "text/csv",
            "application/epub+zip"};
    private static final String[] ARCHIVE_TYPES = {
            "application/zip", "application/x-zip-compressed", "application/x-rar-compressed",
            "application/vnd.rar", "application/x-7z-compressed", "application/x-tar", "application/gzip",
            "application/x-gzip", "application/x-bzip2", "application/x-xz", "application/java-archive"};
    private static final String APK_TYPE = "application/vnd.android.package-archive";

    /**
     * The MIME types of the "recent files" category (its only user): the files a person opens,
     * videos, music, pictures, documents, archives and APKs, but not app data such as databases,
     * logs or thumbnails that change all the time.
     */
    public static HashSet<String> recentFileMimeTypes() {
        // A set, so a type that appears in two arrays is kept once; plain text is added here
        // besides the arrays.
        HashSet<String> types = new HashSet<>();
        types.addAll(Arrays.asList(VIDEO_TYPES));
        types.addAll(Arrays.asList(AUDIO_TYPES));
        types.addAll(Arrays.asList(IMAGE_TYPES));
        types.addAll(Arrays.asList(DOCUMENT_TYPES));
        types.addAll(Arrays.asList(ARCHIVE_TYPES));
        types.add(APK_TYPE);
        types.add("text/plain");
        return types;
    }

    /**
     * The MIME types of the documents category (office files, PDF, e-books); plain text is added
     * by the category's selection itself.
     */
    public static List<String> documentMimeTypes() {
        // A new list on each call, so the caller can add its own types without touching the array.
        return new ArrayList<>(Arrays.asList(DOCUMENT_TYPES));
    }

    /**
     * The MIME types of the compressed-files category; "application/rar" is added by the
     * category's selection itself.
     */
    public static List<String> archiveMimeTypes() {
        return new ArrayList<>(Arrays.asList(ARCHIVE_TYPES));
    }

    private static List<FolderScope> loadVolumes(Context context) {
        List<FolderScope> list = new ArrayList<>();
        // The primary storage is always the first entry and gets true as the last FolderScope
        // argument; the secondary volumes get false.
        File primary = Environment.getExternalStorageDirectory();
        String primaryPath = primary.getAbsolutePath();
        list.add(new FolderScope(primaryPath, describe(context, primary, R.string.internal_storage),
                Environment.isExternalStorageRemovable(), true));

        // Every mounted volume has a folder for this app, <volume>/Android/data/<package>/files;
        // the part before /Android/data/ is the volume's root.
        File[] appDirs = context.getExternalFilesDirs(null);
        // A null array is treated as no app folders, which leaves only the primary entry and
        // whatever the system list adds.
        if (appDirs == null) {
            appDirs = new File[0];
        }
        for (File dir : appDirs) {
            if (dir == null) {
                continue; // a volume that is not mounted
            }
            String dirPath = dir.getAbsolutePath();
            // For /storage/1234-ABCD/Android/data/<package>/files the marker starts at index 18,
            // giving the root /storage/1234-ABCD. A path without the marker (-1), or one that
            // starts with it (0), has no usable root and is skipped.
            int cut = dirPath.indexOf(APP_DATA_DIR);
            if (cut <= 0) {
                continue;
            }
            String root = dirPath.substring(0, cut);
            // The primary storage's own app folder yields the primary path again and is skipped.
            // So is any volume whose state is not exactly MEDIA_MOUNTED, which excludes read-only
            // mounts.
            if (root.equals(primaryPath) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            boolean removable;
            try {
                // The per-file call throws IllegalArgumentException when the path is not on a
                // known volume; such a volume is then counted as removable.
                removable = Environment.isExternalStorageRemovable(dir);
            } catch (IllegalArgumentException e) {
                removable = true;
            }
            list.add(new FolderScope(root, describe(context, dir, R.string.location_external_storage), removable, false));
        }
        // Runs after the app folders, so a volume found both ways keeps the entry and label that
        // came from its app folder.
        addSystemVolumes(context, list);
        return list;
    }

    /**
     * The mounted volumes that the system lists and that have no app folder yet (the system gives
     * a volume's root from API 30 on).
     */
    private static void addSystemVolumes(Context context, List<FolderScope> list) {
        StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // StorageVolume.getDirectory exists only from API 30, so older devices skip the system
        // list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || sm == null) {
            return;
        }
        for (StorageVolume volume : sm.getStorageVolumes()) {
            File dir = volume.getDirectory();
            // Volumes without a directory, the primary volume and volumes that are not mounted are
            // passed over.
            if (dir == null || volume.isPrimary() || !Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                continue;
            }
            boolean known = false;
            for (FolderScope scope : list) {
                // A volume already listed under the same absolute path is not added a second time.
                known |= scope.getPath().equals(dir.getAbsolutePath());
            }
            if (!known) {
                list.add(new FolderScope(dir.getAbsolutePath(), volume.getDescription(context), volume.isRemovable(), false));
            }
        }
    }

    /**
     * The system's label of the volume holding file, or the given text.
     */
    private static String describe(Context context, File file, int fallbackRes) {
        // StorageManager.getStorageVolume(File) exists from API 24; older devices always get the
        // fallback text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume volume = sm == null ? null : sm.getStorageVolume(file);
                String description = volume == null ? null : volume.getDescription(context);
                // A null or empty label also falls back to the resource text.
                if (description != null && !description.isEmpty()) {
                    return description;
                }
            } catch (RuntimeException ignored) {
                // no label: the fallback text is used
            }
        }
        return context.getString(fallbackRes);
    }
}
