/*
 * Mutable holder whose counters the loader writes into the same objects the home tiles read; its
 * fields are public and start at zero.
 */
package com.cv.filemanager.database;

/**
 * File count and total size of one file category (FileCategoryLoader type code) on a volume.
 */
public class CategoryFileDetails {

    /** Number of files in the category. */
    public long fileCount;
    /** Total size in bytes. */
    public long fileSize;
    /** FileCategoryLoader type code. */
    public int fileType;
    /** Categories are loaded in ascending order of this value. */
    public int loadingOrder;

    public CategoryFileDetails() {
    }
}
