/*
 * Describes one storage volume by its root path, label, and removable and primary flags. Its sizes
 * are read from the file system on each call rather than stored. The icon depends on the removable
 * flag and the label, and cachedCategories lets callers keep the category counts they loaded for
 * the volume.
 */
package com.cv.filemanager.adapter;

import android.os.StatFs;

import com.cv.filemanager.R;
import com.cv.filemanager.database.CategoryFileDetails;

import java.io.File;
import java.util.List;

/**
 * One storage volume of the device (the primary storage, an SD card, a USB drive), as listed by
 * {@link com.cv.filemanager.smb.MimeTypes#getStorageVolumes}.
 */
public class FolderScope {

    private final String path;
    private final String description;
    private final boolean removable;
    private final boolean primary;

    /**
     * The category counts of this volume once loaded (FileCategoryLoader returns them instead of
     * querying again); null until then.
     */
    public List<CategoryFileDetails> cachedCategories;

    public FolderScope(String path, String description, boolean removable, boolean primary) {
        this.path = path;
        this.description = description;
        this.removable = removable;
        this.primary = primary;
    }

    /** The volume's root folder. */
    public String getPath() {
        return path;
    }

    /** The volume's label as the system shows it, e.g. "Internal shared storage" or "SanDisk SD card". */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the same label as getDescription.
     */
    public String getName() {
        return description;
    }

    public boolean isRemovable() {
        return removable;
    }

    public boolean isPrimary() {
        return primary;
    }

    /** True for a volume other than the primary storage (SD card, USB drive). */
    public boolean isExternalStorage() {
        return !primary;
    }

    /** The volume's size in bytes (0 when it cannot be read). */
    public long getTotalSize() {
        try {
            // StatFs is queried anew on every call, so the value follows the volume as it fills. A
            // runtime failure, such as a path that no longer exists, gives 0.
            return new StatFs(path).getTotalBytes();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** The bytes in use on the volume (0 when it cannot be read). */
    public long getUsedSize() {
        try {
            StatFs stat = new StatFs(path);
            // Used bytes are total minus available: a 64 GB volume with 20 GB available gives 44
            // GB.
            return stat.getTotalBytes() - stat.getAvailableBytes();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** The size of the volume's file system as java.io reports it (0 when it cannot be read). */
    public long getCapacity() {
        // Unlike the two sizes above, this call is not wrapped in a try; File.getTotalSpace itself
        // returns 0 for a path it cannot read.
        return new File(path).getTotalSpace();
    }

    /**
     * The volume's icon: internal storage for a fixed volume; for a removable one the USB icon when
     * its label names USB, else the SD card icon.
     */
    public int getIconResId() {
        if (!removable) {
            return R.drawable.ic_drawer_internal_storage;
        }
        // The root locale keeps the lowercasing independent of the device language, so a label
        // like "USB drive" matches everywhere.
        if (description != null && description.toLowerCase(java.util.Locale.ROOT).contains("usb")) {
            return R.drawable.ic_drawer_usb;
        }
        return R.drawable.ic_drawer_sd_card;
    }

    @Override
    public String toString() {
        return description + " (" + path + ")";
    }
}
