/*
 * Lists the kinds of storage. fromOrdinal returns the constant at an index, or null if the index
 * is out of range.
 */
package com.cv.filemanager.utils;

public enum StorageType {
    UNKNOWN,
    FILE,
    SMB,
    CUSTOM,
    ROOT,
    OTG,
    BUCKET_IMAGE,
    BUCKET_VIDEO;

    public static StorageType fromOrdinal(int n) {
        for (StorageType c : StorageType.values()) {
            if (c.ordinal() == n) {
                return c;
            }
        }
        return null;
    }
}
