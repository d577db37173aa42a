/*
 * Finds files and folders whose names contain a search string by walking java.io.File trees or
 * DocumentFile trees depth-first and adding each hit to a list the caller supplies. A NameFilter
 * narrows file hits by name suffix, and filterForType maps an integer category code to one filter.
 * A volatile cancelled flag, set from another thread through setCancelled, is checked before and
 * during each directory so a running search stops early. Only setCancelled changes the flag, so it
 * must be set back to false before the searcher is reused. The search methods are synchronized on
 * the instance, so two searches on one searcher run one after the other.
 */
package com.cv.filemanager.filemanager;

import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.smb.FileCategoryLoader;
import com.cv.filemanager.smb.MimeTypes;
import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.util.ArrayList;

public class FileSearcher {
    /**
     * The flag is volatile so a write from another thread is seen by the searching thread without
     * locking. setCancelled is not synchronized, so it can run while a search holds the lock.
     */
    volatile boolean cancelled = false;

    public boolean getCancelled() {
        return this.cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void searchAllStorage(ArrayList<File> accumulator, String name, NameFilter filter) throws SFMException {
        // Volumes are searched in the order returned and all hits go into the same list. A volume
        // path that is not a directory throws, which ends the whole search.
        for (FolderScope folder : MimeTypes.getStorageVolumes(SFMApp.getInstance())) {
            searchDirectory(accumulator, new File(folder.getPath()), name, filter);
        }
    }

    /**
     * The recursive calls re-enter the lock this thread already holds, so nesting does not block.
     */
    public synchronized void searchDirectory(ArrayList<File> accumulator, File dir, String name, NameFilter filter) throws SFMException {
        if (!dir.isDirectory()) {
            // Recursion only descends into directories, so only the directory passed in by the
            // caller can reach this throw.
            throw SFMException.wrap(null);
        }
        File[] children = dir.listFiles();

        // listFiles returns null when the folder cannot be read, and such a folder is skipped
        // without error.
        if (children == null) return;
        if (getCancelled()) return;

        for (File child : children) {
            if (getCancelled()) return;

            if (child.isDirectory()) {
                // Folders only match when every kind of file is wanted
                if (filter instanceof AcceptAllFilter) {
                    // The test is a case-insensitive substring match, so the name "dc" matches
                    // "DCIM". An empty name matches every entry.
                    if (child.getName().toLowerCase().contains(name.toLowerCase())) {
                        accumulator.add(child);
                    }
                }
                // This only skips the descent; the check at the top of the next iteration then
                // ends the loop.
                if (getCancelled()) continue;
                searchDirectory(accumulator, child, name, filter);
            } else if (child.getName().toLowerCase().contains(name.toLowerCase()) && filter.accepts(child.getName())) {
                accumulator.add(child);
            }
        }
    }

    /**
     * Same walk, cancellation checks and matching rules as searchDirectory, applied to DocumentFile
     * entries.
     */
    public synchronized void searchDocumentDirectory(ArrayList<DocumentFile> accumulator, DocumentFile dir, String name, NameFilter filter) throws SFMException {
        if (!dir.isDirectory()) {
            throw SFMException.wrap(null);
        }
        DocumentFile[] children = dir.listFiles();

        if (children == null) return;
        if (getCancelled()) return;

        for (DocumentFile child : children) {
            if (getCancelled()) return;

            if (child.isDirectory()) {
                if (filter instanceof AcceptAllFilter) {
                    if (child.getName().toLowerCase().contains(name.toLowerCase())) {
                        accumulator.add(child);
                    }
                }
                if (getCancelled()) continue;
                searchDocumentDirectory(accumulator, child, name, filter);
            } else if (child.getName().toLowerCase().contains(name.toLowerCase()) && filter.accepts(child.getName())) {
                accumulator.add(child);
            }
        }
    }

    public static NameFilter filterForType(int type) {
        // Any code not listed here, negative values included, gets AcceptAllFilter, which also
        // lets folder names match in the search methods.
        switch (type) {
            case 0:
                return new AudioFilter();
            case 5:
                return new ImageFilter();
            case 1:
                return new VideoFilter();
            case 2:
                return new ApkFilter();
            case 10:
                return new ArchiveFilter();
            case 4:
                return new DocumentFilter();
            default:
                return new AcceptAllFilter();
        }
    }

    /**
     * Receives just the entry's name, without its path, and decides whether a file that already
     * matches the search string is kept.
     */
    public interface NameFilter {
        boolean accepts(String name);
    }

    public static class AcceptAllFilter implements NameFilter {
        @Override
        public boolean accepts(String name) {
            return true;
        }
    }

    public static class AudioFilter implements NameFilter {
        /**
         * Entries have no leading dot and are matched as case-insensitive name suffixes, so any
         * name ending in those letters passes. For example, "sierra" passes through "ra".
         */
        String[] filter = new String[]{"AIF", "IFF", "M3U", "M4A", "MID", "MP3", "MPA", "WAV", "WMA", "OGG",
                "gsm", "dct", "vox", "raw", "aac", "ra", "ram", "MIDI", "PCM", "AIFF", "FLAC", "ALAC"};

        @Override
        public boolean accepts(String name) {
            // An empty or null name is rejected before any suffix is compared.
            if (TextUtils.isEmpty(name))
                return false;
            for (String extension : filter) {
                if (name.toUpperCase().endsWith(extension.toUpperCase()))
                    return true;
            }
            return false;
        }
    }

    public static class ApkFilter implements NameFilter {
        /**
         * This entry includes the dot, so only names ending in ".apk" in any letter case pass.
         */
        String[] filter = new String[]{".apk"};

        @Override
        public boolean accepts(String name) {
            if (TextUtils.isEmpty(name))
                return false;
            for (String extension : this.filter) {
                if (name.toUpperCase().endsWith(extension.toUpperCase()))
                    return true;
            }
            return false;
        }
    }

    public static class ArchiveFilter implements NameFilter {
        /**
         * The list is taken from FileCategoryLoader once, when each filter instance is
         * constructed.
         */
        String[] filter = FileCategoryLoader.archiveExtensions();

        @Override
        public boolean accepts(String name) {
            if (TextUtils.isEmpty(name))
                return false;
            for (String extension : this.filter) {
                if (name.toUpperCase().endsWith(extension.toUpperCase()))
                    return true;
            }
            return false;
        }
    }

    public static class DocumentFilter implements NameFilter {
        /**
         * As with ArchiveFilter, the extensions come from FileCategoryLoader when the filter is
         * constructed and are compared as case-insensitive suffixes.
         */
        String[] filter = FileCategoryLoader.documentExtensions();

        @Override
        public boolean accepts(String name) {
            if (TextUtils.isEmpty(name))
                return false;
            for (String extension : this.filter) {
                if (name.toUpperCase().endsWith(extension.toUpperCase()))
                    return true;
            }
            return false;
        }
    }

    public static class ImageFilter implements NameFilter {
        /**
         * The match works the same way as in AudioFilter: "photo.jpeg" passes through "JPEG" and
         * "photo.JPG" passes through "JPG".
         */
        private final String[] filter = new String[]{"ANI", "BMP", "CAL", "FAX", "GIF", "IMG", "JBG", "JPE",
                "JPEG", "JPG", "MAC", "PBM", "PCD", "PCX", "PCT", "PGM", "PNG", "PPM",
                "PSD", "RAS", "TGA", "TIFF", "WMF"};

        @Override
        public boolean accepts(String name) {
            if (TextUtils.isEmpty(name))
                return false;
            for (String extension : filter) {
                if (name.toUpperCase().endsWith(extension.toUpperCase()))
                    return true;
            }
            return false;
        }
    }

    public static class VideoFilter implements NameFilter {
        /**
         * Lower-case entries are still upper-cased before comparing, so "CLIP.MP4" passes through
         * "mp4".
         */
        private final String[] filter = new String[]{"3g2", "3gp", "asf", "asx", "avi", "flv", "mov",
                "mp4", "mpg", "rm", "swf", "vob", "wmv"};

        @Override
        public boolean accepts(String name) {
            if (TextUtils.isEmpty(name))
                return false;
            for (String extension : this.filter) {
                if (name.toUpperCase().endsWith(extension.toUpperCase()))
                    return true;
            }
            return false;
        }
    }
}
