/*
 * Extends SFile only with a setter that stores a MediaStore bucket's long item count as the int
 * child count.
 */
package com.cv.filemanager.database;

/**
 * An SFile found through the MediaStore (a media category item or a bucket folder).
 */
public class MSFile extends SFile {

    public MSFile() {
    }

    /**
     * For a bucket folder: the number of media files in it, kept as its child count.
     */
    public MSFile setBucketItemCount(long count) {
        // Clamps before the cast: 3,000,000,000 becomes 2,147,483,647 instead of wrapping to a
        // negative number.
        setChildCount((int) Math.min(count, Integer.MAX_VALUE));
        return this;
    }
}
