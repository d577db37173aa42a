/*
 * Plain data object that Gson writes and reads field by field, so it keeps a no-argument
 * constructor and public fields. Identity rests on id, device and the current folder's path, with
 * null checks at each step so partly filled bookmarks still compare.
 */
package com.cv.filemanager.database;

import android.text.TextUtils;

/**
 * A saved place: a storage device and the browsing history that leads to the bookmarked folder
 * (its current file). BookmarkManager keeps the list as Gson JSON in the preferences.
 */
public class Bookmarks {

    /** Creation time in milliseconds. */
    public long id;
    /** The name shown in the drawer; the user may change it. */
    public String name;
    public UniqueStorageDevice uniqueStorageDevice;
    public BrowserHistory browserHistory;

    public Bookmarks() {
    }

    /**
     * The same bookmark: same id, device and bookmarked path; the name may differ, so a renamed
     * copy still matches the stored one. The path also tells apart bookmarks made in the same
     * millisecond.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Bookmarks)) {
            return false;
        }
        Bookmarks other = (Bookmarks) o;
        return id == other.id
                && (uniqueStorageDevice == null ? other.uniqueStorageDevice == null
                : uniqueStorageDevice.equals(other.uniqueStorageDevice))
                && TextUtils.equals(currentPath(), other.currentPath());
    }

    @Override
    public int hashCode() {
        String path = currentPath();
        // The device is left out of the hash, which is allowed because equal bookmarks also share
        // id and path. Example: id 5 and path /a hash to 31*5 plus the hash of "/a".
        return 31 * (int) (id ^ (id >>> 32)) + (path == null ? 0 : path.hashCode());
    }

    /**
     * Null when there is no history or it is empty; that matches only another bookmark with no
     * path.
     */
    private String currentPath() {
        if (browserHistory == null || browserHistory.getCurrentFile() == null) {
            return null;
        }
        return browserHistory.getCurrentFile().getPath();
    }
}
