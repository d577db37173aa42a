/*
 * Caches whole folder listings by folder path and patches them as items are created, deleted and
 * renamed, so a folder that is visited again shows without reading the storage. putFiles and
 * getFiles copy the lists on the way in and out. The lists in the map are therefore owned by the
 * cache alone and change only through the synchronized methods here. removeFile and updateFile
 * also drop every listing at or below the path they touch, through dropListingsUnder.
 */
package com.cv.filemanager.filemanager;

import com.cv.filemanager.database.SFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The folder listings last read by one file system, keyed by folder path, so that going back to a
 * folder shows it without reading the storage again. The file system keeps the listings in step
 * with its own changes (created, renamed and deleted items); a pull-to-refresh drops a listing.
 * Only whole listings are kept: an item created in a folder that was never listed is not cached,
 * so a cached listing is never a partial one.
 */
public class FileStateCache {

    /**
     * The file system whose listings these are.
     */
    private final AbstractFileSystem fileSystem;

    /**
     * Maps a folder path to that folder's listing. The keys are exact strings, so "/a" and "/a/"
     * are different entries.
     */
    private final HashMap<String, ArrayList<SFile>> listings = new HashMap<>();

    public FileStateCache(AbstractFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Stores the listing of dir, replacing any earlier one.
     */
    public synchronized void putFiles(SFile dir, ArrayList<SFile> files) {
        if (dir == null || dir.getPath() == null || files == null) {
            return;
        }
        // The copy keeps later changes to the caller's list from reaching the cache.
        listings.put(dir.getPath(), new ArrayList<>(files));
    }

    /**
     * A copy of the cached listing of the folder at path, or null when it is not cached.
     */
    public synchronized ArrayList<SFile> getFiles(String path) {
        ArrayList<SFile> files = path == null ? null : listings.get(path);
        // A copy again, so a caller that sorts or filters the result leaves the cached listing as
        // it was.
        return files == null ? null : new ArrayList<>(files);
    }

    /**
     * Adds a new item to the cached listing of its folder; an item equal to it is replaced. Nothing
     * is cached when the folder's listing is not.
     */
    public synchronized void addFile(String parentPath, SFile file) {
        ArrayList<SFile> files = parentPath == null ? null : listings.get(parentPath);
        if (files == null || file == null) {
            return;
        }
        // Removing first (by equals) and then adding keeps one entry per item, with the newest
        // version at the end of the list.
        files.remove(file);
        files.add(file);
    }

    /**
     * Takes a deleted item out of every cached listing, and drops the listings of the item itself
     * and of the folders below it.
     */
    public synchronized void removeFile(SFile file) {
        if (file == null) {
            return;
        }
        // The parent is not known here, so the item is taken out of every listing.
        for (ArrayList<SFile> files : listings.values()) {
            files.remove(file);
        }
        dropListingsUnder(file.getPath());
    }

    /**
     * Puts a renamed item in the place of its old self in the listing that held it. The listings
     * of the old path and the folders below it are dropped, as their paths no longer exist.
     */
    public synchronized void updateFile(SFile oldFile, SFile newFile) {
        if (oldFile == null || newFile == null) {
            return;
        }
        for (ArrayList<SFile> files : listings.values()) {
            int index = files.indexOf(oldFile);
            if (index >= 0) {
                files.set(index, newFile);
            }
        }
        dropListingsUnder(oldFile.getPath());
    }

    /**
     * Drops the cached listing of dir, so that the next load reads the folder again.
     */
    public synchronized void remove(SFile dir) {
        if (dir != null && dir.getPath() != null) {
            listings.remove(dir.getPath());
        }
    }

    /**
     * Drops the listing keyed by path and every listing whose key starts with path plus "/". For
     * "/sdcard/Music" it drops "/sdcard/Music" and "/sdcard/Music/Rock" but keeps
     * "/sdcard/Musicals".
     */
    private void dropListingsUnder(String path) {
        if (path == null) {
            return;
        }
        String prefix = path.endsWith("/") ? path : path + "/";
        Iterator<Map.Entry<String, ArrayList<SFile>>> it = listings.entrySet().iterator();
        while (it.hasNext()) {
            String key = it.next().getKey();
            if (key.equals(path) || key.startsWith(prefix)) {
                // Removing through the iterator lets entries go while the map is walked; removing
                // from the map directly would make the next call to next throw
                // ConcurrentModificationException.
                it.remove();
            }
        }
    }
}
