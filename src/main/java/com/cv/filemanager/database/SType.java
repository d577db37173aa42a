/*
 * Enumerates every storage kind. SFile and UniqueStorageDevice parcel these values by ordinal, so
 * inserting or reordering constants changes what a parcel written earlier reads back.
 * SFile.isMedia, isLocal and isNetworkFile group the values by switch.
 */
package com.cv.filemanager.database;

/**
 * Kind of storage a {@link UniqueStorageDevice} (and every {@link SFile} listed from it) belongs
 * to. StorageTabs maps each value to its file-system class.
 */
public enum SType {
    /** Primary storage (java.io.File access). */
    INTERNAL,
    /** A removable volume (SD card), with the SAF fallback. */
    EXTERNAL,
    /** The whole device tree through a root shell. */
    ROOT,
    /** A USB OTG mass-storage device. */
    USB,
    /** Media-store categories. */
    PHOTO,
    VIDEO,
    AUDIO,
    DOCUMENTS,
    APK,
    COMPRESSED,
    QUICK_ACCESS,
    RECENT_FILES,
    /** A Windows share. */
    SMB,
    /** The inside of an archive. */
    ZIP,
    /** Cloud accounts. */
    GOOGLE_DRIVE,
    DROP_BOX,
    ONE_DRIVE,
    BOX_DRIVE,
    YANDEX,
    WEB_DAV,
    OWN_CLOUD,
    SUGAR_SYNC,
    MEDIA_FIRE,
    MEGA_CLOUD
}
