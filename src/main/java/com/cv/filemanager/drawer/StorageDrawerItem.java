/*
 * A drawer row built on the library's PrimaryDrawerItem through its fluent with-setters. The
 * constructors chain to the name, description and icon form, then attach a device or a bookmark.
 * The public fields are read when the row is clicked, and withDeviceOptions marks rows that react
 * to a long press.
 */
package com.cv.filemanager.drawer;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.cv.filemanager.database.Bookmarks;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;

/**
 * A row of the navigation drawer (DrawerController): a name, an optional subtitle and an icon.
 * A row for a storage carries its {@link #device}, a bookmark row its {@link #bookmark}; a click
 * opens the bookmark, or else the device. Rows without either (home, settings, ...) are routed by
 * their identifier.
 */
public class StorageDrawerItem extends PrimaryDrawerItem {

    /**
     * The bookmark this row opens, or null.
     */
    public Bookmarks bookmark;
    /**
     * The storage this row opens, or null.
     */
    public UniqueStorageDevice device;
    /**
     * A long press on the row shows the device options (set on cloud connections).
     */
    private boolean deviceOptions;

    /**
     * An empty description shows no subtitle.
     */
    public StorageDrawerItem(String name, String description, int iconRes) {
        // Only the basic constructor applies the subtitle check; the Drawable form sets a tag and
        // no subtitle.
        withName(name);
        if (!TextUtils.isEmpty(description)) {
            withDescription(description);
        }
        withIcon(iconRes);
    }

    /**
     * The third text is shown as a badge when it is not empty.
     */
    public StorageDrawerItem(String name, String description, String badge, int iconRes) {
        this(name, description, iconRes);
        if (!TextUtils.isEmpty(badge)) {
            withBadge(badge);
        }
    }

    /**
     * The second text is kept as the row's tag; it is not shown.
     */
    public StorageDrawerItem(String name, String tag, Drawable icon) {
        // Does not chain to the other constructors, so this row never has a subtitle, device or
        // bookmark.
        withName(name);
        withTag(tag);
        withIcon(icon);
    }

    public StorageDrawerItem(String name, String description, int iconRes, UniqueStorageDevice device) {
        this(name, description, iconRes);
        this.device = device;
    }

    public StorageDrawerItem(String name, int iconRes, UniqueStorageDevice device) {
        // Passing null as the description leaves the row without a subtitle.
        this(name, null, iconRes);
        this.device = device;
    }

    public StorageDrawerItem(String name, String description, int iconRes, Bookmarks bookmark) {
        this(name, description, iconRes);
        this.bookmark = bookmark;
    }

    public StorageDrawerItem withDeviceOptions(boolean deviceOptions) {
        // Returns the row, so it can be chained right after a constructor.
        this.deviceOptions = deviceOptions;
        return this;
    }

    public boolean hasDeviceOptions() {
        return deviceOptions;
    }
}
