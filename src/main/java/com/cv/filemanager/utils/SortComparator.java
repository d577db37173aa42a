/*
 * Compares two SFile entries in this order: the folder grouping, then the chosen key, then the
 * lower-cased name as a tiebreak. The direction sign applies to the key and name result but not to
 * the grouping.
 */
package com.cv.filemanager.utils;

import com.cv.filemanager.database.SFile;

import java.util.Comparator;
import java.util.Locale;

/**
 * Orders a folder listing by one of the sort settings kept by SortBehaviorHelper: the sort key
 * ({@link #BY_NAME}, {@link #BY_DATE}, {@link #BY_SIZE}, {@link #BY_TYPE}) and the direction
 * (1 ascending, -1 descending). Folders can be kept ahead of files whatever the key is.
 */
public class SortComparator implements Comparator<SFile> {

    /** Folders come before files (the folder listing's grouping). */
    public static final int FOLDERS_FIRST = 0;
    /** Folders and files are mixed. */
    public static final int MIXED = 1;

    public static final int BY_NAME = 0;
    public static final int BY_DATE = 1;
    public static final int BY_SIZE = 2;
    public static final int BY_TYPE = 3;

    private final int grouping;
    private final int value;
    private final int direction;

    /**
     * @param grouping {@link #FOLDERS_FIRST} or {@link #MIXED}
     * @param value    the sort key
     * @param attr     1 for ascending, -1 for descending; any other value counts as ascending
     */
    public SortComparator(int grouping, int value, int attr) {
        this.grouping = grouping;
        this.value = value;
        // Normalising to ±1 means that multiplying the result can only flip its sign.
        this.direction = attr < 0 ? -1 : 1;
    }

    @Override
    public int compare(SFile a, SFile b) {
        // Returned before the direction is applied, so folders stay first in a descending sort
        // too.
        if (grouping == FOLDERS_FIRST && a.isDirectory() != b.isDirectory()) {
            return a.isDirectory() ? -1 : 1;
        }
        int result;
        switch (value) {
            case BY_DATE:
                // compareLongs is used instead of subtraction, since a difference of two longs
                // cast to int could overflow or lose its sign.
                result = compareLongs(a.getLastModified(), b.getLastModified());
                break;
            case BY_SIZE:
                result = compareLongs(a.getSize(), b.getSize());
                break;
            case BY_TYPE:
                result = lower(FileManagerUtils.getFileExtension(a.getName(), true))
                        .compareTo(lower(FileManagerUtils.getFileExtension(b.getName(), true)));
                break;
            // BY_NAME and any unknown key leave 0 here, so the name comparison below decides the
            // order.
            default:
                result = 0;
                break;
        }
        // Equal keys (and the name key itself) fall back to the name, so the order is stable
        // and predictable.
        if (result == 0) {
            result = lower(a.getName()).compareTo(lower(b.getName()));
        }
        // For example, BY_SIZE descending with sizes 10 and 20: compareLongs gives -1, times -1
        // gives 1, so the 20-byte file comes first.
        return direction * result;
    }

    private static int compareLongs(long x, long y) {
        return x < y ? -1 : (x == y ? 0 : 1);
    }

    private static String lower(String s) {
        // Locale.ROOT keeps case folding the same whatever the device language; a null name sorts
        // as an empty one.
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }
}
