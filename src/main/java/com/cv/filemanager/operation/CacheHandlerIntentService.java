/*
 * Trims or empties the app's cache folders on a background IntentService. getCacheRoots gives the
 * internal cache and, when present, the external one. onHandleIntent either deletes everything
 * under those roots or calls trim with the limit read from the preference store. trim gathers
 * every plain file recursively; only when their total is over the limit does it sort them oldest
 * first and delete until the total fits.
 */
package com.cv.filemanager.operation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Keeps the app's cache (downloaded copies of cloud files, thumbnails, temporary files) in
 * bounds. With the boolean extra {@link #DELETE_ALL_CACHE} it empties the cache; without it, it
 * deletes the least recently modified files until the cache fits in the size the user chose
 * ("CACHE_SIZE", default 50 MB).
 */
public class CacheHandlerIntentService extends IntentService {

    public static final String DELETE_ALL_CACHE = "DELETE_ALL_CACHE";
    public static final String KEY_CACHE_SIZE = "CACHE_SIZE";
    /**
     * 50 × 1024 × 1024 bytes, used when the user has stored no size.
     */
    public static final long DEFAULT_CACHE_SIZE = 52428800L;

    public CacheHandlerIntentService() {
        super("CacheHandlerIntentService");
    }

    /**
     * Starts a trim of the cache to the chosen size.
     */
    public static void trimCache(Context context) {
        context.startService(new Intent(context, CacheHandlerIntentService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        List<File> roots = getCacheRoots(this);
        // A null intent falls through to the trim.
        if (intent != null && intent.getBooleanExtra(DELETE_ALL_CACHE, false)) {
            for (File root : roots) {
                // Only the roots' contents are deleted; the cache folders themselves are kept.
                File[] children = root.listFiles();
                if (children != null) {
                    for (File child : children) {
                        delete(child);
                    }
                }
            }
        } else {
            long limit = SFMApp.getInstance().getPreferenceStore().getLong(KEY_CACHE_SIZE, DEFAULT_CACHE_SIZE);
            trim(roots, limit);
        }
    }

    static List<File> getCacheRoots(Context context) {
        List<File> roots = new ArrayList<>();
        roots.add(context.getCacheDir());
        // getExternalCacheDir returns null when external storage is not available, so that root is
        // added only when present.
        File external = context.getExternalCacheDir();
        if (external != null) {
            roots.add(external);
        }
        return roots;
    }

    /**
     * Deletes the oldest files until the files under roots take at most limit bytes.
     */
    static void trim(List<File> roots, long limit) {
        List<File> files = new ArrayList<>();
        for (File root : roots) {
            collectFiles(root, files);
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        // While the total is within the limit, nothing is sorted or deleted.
        if (total <= limit) {
            return;
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Oldest modification time first, so the least recently written files are deleted
                // first.
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        // Example: limit 100 and files of 60, 50 and 30 bytes, oldest first, for a total of 140.
        // Deleting the 60-byte file leaves 80, the loop stops, and the other two are kept.
        for (File file : files) {
            if (total <= limit) {
                break;
            }
            long length = file.length();
            // A file that can't be deleted leaves the total unchanged, and the loop moves on to
            // the next one.
            if (file.delete()) {
                total -= length;
            }
        }
    }

    /**
     * Only plain files are collected, so trimming leaves empty folders in place.
     */
    private static void collectFiles(File dir, List<File> out) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, out);
            } else {
                out.add(child);
            }
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        // Children go first because File.delete fails on a folder that is not empty.
        file.delete();
    }
}
