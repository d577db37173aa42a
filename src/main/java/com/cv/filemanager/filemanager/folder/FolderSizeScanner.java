/*
 * Sums, for each direct child folder of a directory, the size and row count of every MediaStore
 * entry that lies at least one folder below it. computeFolderSizes runs one query over the
 * external files table, cuts each row's path down to the child folder's name, and adds the row
 * into a FolderStat kept under that name. Callers then turn each FolderStat into a display string
 * with format.
 */
package com.cv.filemanager.filemanager.folder;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.format.Formatter;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.text.NumberFormat;
import java.util.HashMap;

public class FolderSizeScanner {

    public static HashMap<String, FolderStat> computeFolderSizes(String path) {
        path = FileManagerUtils.removeTrailingSlash(path);
        int endIndex = path.lastIndexOf('/');
        HashMap<String, FolderStat> result = new HashMap<>();
        Cursor cursor = null;
        try {
            ContentResolver resolver = SFMApp.getInstance().getContentResolver();
            // The pattern path + "/%/%" only matches rows inside some subfolder of path, so files
            // sitting directly in path add nothing to any total.
            cursor = resolver.query(
                    MediaStore.Files.getContentUri("external"),
                    new String[]{MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE},
                    MediaStore.MediaColumns.DATA +" LIKE ?",
                    new String[]{path + "/%/%"},
                    null
            );
            if (cursor != null) {
                int truncateStart = path.length() + 1;
                while (cursor.moveToNext()) {
                    String key = cursor.getString(0);
                    // The key is the name of the direct child folder containing this entry
                    int firstSlash = key.indexOf('/', endIndex + 1);
                    int secondSlash = key.indexOf('/', firstSlash + 1);
                    if(secondSlash<0){
                        secondSlash = key.length();
                    }
                    // For path "/storage/emulated/0/DCIM" (endIndex 19, truncateStart 25) and row
                    // "/storage/emulated/0/DCIM/Camera/a.jpg", firstSlash is 24, secondSlash is 31
                    // and the key becomes "Camera".
                    String innerFolder = key.substring(truncateStart, secondSlash);
                    long length = cursor.getLong(1);
                    // The first row for a folder creates a FolderStat with count 1, and each later
                    // row adds its size and raises the count.
                    if (result.containsKey(innerFolder)) {
                        FolderStat s = result.get(innerFolder);
                        s.add(length);
                        result.put(innerFolder, s);
                    } else {
                        result.put(innerFolder, new FolderStat(length));
                    }
                }
                cursor.close();
            }
        } catch (Throwable t) {
            if(cursor != null) cursor.close();
        }
        return result;
    }

    /**
     * Running totals for one child folder; count starts at 1 because an instance is only created
     * for an actual row.
     */
    public static class FolderStat {

        public long size;
        public int count = 1;

        public FolderStat(long size) {
            this.size = size;
        }

        public FolderStat add(long nextSize) {
            size += nextSize;
            count++;
            return this;
        }

        /**
         * Yields the formatted size, three spaces, then the count and label, with the singular
         * label only when count is 1.
         */
        public String format(NumberFormat numberFormat) {
            String label = count > 1 ?
                    ResourceUtils.getString(R.string.items) : ResourceUtils.getString(R.string.item);
            String itemCount = numberFormat.format(count) + " " + label;
            return String.format("%s   %s", Formatter.formatFileSize(SFMApp.getInstance(), size), itemCount);
        }

    }
}
