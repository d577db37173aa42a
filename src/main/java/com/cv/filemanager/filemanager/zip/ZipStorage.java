/*
 * Presents a local zip archive as browsable storage. listChildren and openStreamAt both call
 * open() first, which reads the archive once into the path-sorted entries list and keeps the
 * ZipFile. listEntries then picks the direct children of a folder path from that list.
 * openStreamAt reads an entry's bytes from the kept ZipFile. Paths are compared after
 * normalizePath strips their leading and trailing slashes.
 */
package com.cv.filemanager.filemanager.zip;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Read-only view of a zip archive. Write operations do nothing and return false or null. The
 * device's unique id is the archive's path ({@link #deviceFor(String)}); zipFile and entries are
 * filled from it on the first listing or read.
 */
public class ZipStorage extends CloudStorage {
    UniqueStorageDevice device;
    /**
     * Null until open() completes; being non-null marks entries as filled. It is assigned last, so
     * a failure partway through leaves it null and the next call retries.
     */
    ZipFile zipFile;
    /**
     * Filled only by open(), in path order; listEntries depends on that order for its
     * de-duplication.
     */
    public ArrayList<ZipEntryFile> entries = new ArrayList<>();

    public ZipStorage(UniqueStorageDevice source) {
        super(source);
        this.device = source;
    }

    /**
     * The device to browse the zip archive at archivePath: its root folder is "/", its unique id
     * the archive's path and its name the archive's name.
     */
    public static UniqueStorageDevice deviceFor(String archivePath) {
        UniqueStorageDevice device = new UniqueStorageDevice(SType.ZIP, "/", archivePath);
        device.setName(new File(archivePath).getName());
        return device;
    }

    /**
     * The archive file this storage shows (for the toolbar's extract).
     */
    public SFile getArchiveFile() {
        SFile archive = new SFile();
        // The unique id is a local file path, so the archive is described as an internal-storage
        // file.
        LocalFileSystem.populateSFile(new File(device.getUniqueID()), SType.INTERNAL, archive);
        return archive;
    }

    /**
     * Opens the archive and fills entries, once: an item per entry, plus a folder item for each
     * folder that shows only in the paths of its entries. Folder paths end with "/". The items are
     * sorted by path, so each folder comes before what it holds, as listEntries needs.
     */
    synchronized void open() throws IOException {
        if (zipFile != null) {
            return;
        }
        ZipFile zip = new ZipFile(device.getUniqueID());
        TreeMap<String, ZipEntryFile> byPath = new TreeMap<>();
        Enumeration<? extends ZipEntry> zipEntries = zip.entries();
        while (zipEntries.hasMoreElements()) {
            ZipEntry entry = zipEntries.nextElement();
            // Backslash separators are turned into slashes so that such archives still nest into
            // folders.
            String path = entry.getName().replace('\\', '/');
            byPath.put(path, toEntryFile(path, entry));
            // "a/b/c.txt" implies the folders "a/b/" and "a/"
            int slash = path.lastIndexOf('/', path.length() - 2);
            while (slash > 0) {
                String folder = path.substring(0, slash + 1);
                // An implied folder never replaces an item that has its own entry, while put above
                // lets a real entry replace an implied one, so the real entry wins in either
                // order.
                if (!byPath.containsKey(folder)) {
                    byPath.put(folder, toEntryFile(folder, null));
                }
                slash = path.lastIndexOf('/', slash - 1);
            }
        }
        entries.clear();
        // TreeMap iteration is in string order, and a prefix sorts first, so "a/" precedes "a/b/"
        // and "a/b/c.txt". A repeated entry name keeps only the last one read.
        entries.addAll(byPath.values());
        zipFile = zip;
    }

    /**
     * The item of an entry (null for a folder that has no entry of its own).
     */
    private ZipEntryFile toEntryFile(String path, ZipEntry entry) {
        // For "a/b/", folder is true, the name is "b" and the parent is "a". For "c.txt", slash is
        // -1, so the parent is "/". Parents carry no trailing slash, unlike folder ids.
        boolean folder = path.endsWith("/");
        String trimmed = normalizePath(path);
        int slash = trimmed.lastIndexOf('/');
        String name = trimmed.substring(slash + 1);
        String parent = slash < 0 ? "/" : trimmed.substring(0, slash);
        ZipEntryFile file = new ZipEntryFile();
        file.entry = entry;
        file.setId(path).setPath(path).setName(name).setParentId(parent).setParentPath(parent)
                .setType(folder ? SFile.Type.DIRECTORY : SFile.Type.FILE)
                .setLocationType(SType.ZIP)
                .setSize(folder || entry == null ? 0 : Math.max(0, entry.getSize()))
                .setLastModified(entry == null ? 0 : entry.getTime());
        if (!folder) {
            file.setMimeType(FileManagerUtils.getMimeTypeOrDefault(name));
        }
        return file;
    }

    private ArrayList<SFile> listEntries(SFile file) {
        // The root, whether "/" or empty, normalizes to "", which selects the top-level branch
        // below.
        String parentEntryPath = normalizePath(file.getPath());
        ArrayList<SFile> filteredFiles = new ArrayList<>();
        try {
            ArrayList<String> entryNames = new ArrayList<>();

            for (ZipEntryFile entry : entries) {
                // java.io.File is used only for getParent(), which ignores a trailing slash; for
                // example, "a/b/" has the parent "a", and "a/" has none.
                File entryFile = new File(entry.getPath());

                if (parentEntryPath == null || parentEntryPath.trim().length() == 0) {
                    String entryPath = entry.getPath();
                    if (entry.getPath().startsWith("/")) {
                        entryPath = entryPath.substring(1, entryPath.length());
                    }
                    // A nested entry stands for its first segment, for example "a/b/c.txt" for
                    // "a/". Because of the sort order, the first item with that segment is the
                    // folder item "a/" itself, which was already added as a top-level entry, so
                    // deeper items are skipped.
                    if (entryFile.getParent() != null && entryFile.getParent().length() != 0 && !entryFile.getParent().equals("/")) {
                        int startIndex = 0;
                        int endIndex = entryPath.indexOf("/")+1; // Include the next level path
                        String entryChild = entryPath.substring(startIndex, endIndex);
                        if (!entryNames.contains(entryChild)) {
                            entryNames.add(entryChild);
                            filteredFiles.add(entry);
                        }
                    } else {
                        if (!entryNames.contains(entryPath)) {
                            filteredFiles.add(entry);
                            entryNames.add(entryPath);
                        }
                    }

                } else {
                    String entryPath = entry.getPath();
                    if (entry.getPath().startsWith("/")) {
                        entryPath = entryPath.substring(1, entryPath.length());
                    }
                    // Direct children: with parentEntryPath "a", both "a/c.txt" and "a/b/" have
                    // the File parent "a" and are added under their own paths.
                    if (entryFile.getParent() != null && (entryFile.getParent().equals(parentEntryPath) || entryFile.getParent().equals("/" + parentEntryPath))) {
                        if (!entryNames.contains(entryPath)) {
                            filteredFiles.add(entry);
                            entryNames.add(entryPath);
                        }
                    } else if (entryPath.startsWith(parentEntryPath + "/")) {
                        // Skips the folder's own item, for example "a/" when listing "a".
                        if (entryPath.length() > parentEntryPath.length() + 1) {
                            String nextPath = entryPath.substring(parentEntryPath.length() + 1, entryPath.length());
                            int startIndex = 0;
                            int endIndex = nextPath.indexOf("/") + 1; // Include the next level path
                            String entryChild = entryPath.substring(startIndex, parentEntryPath.length() + 1 + endIndex);
                            if (!entryNames.contains(entryChild)) {
                                entryNames.add(entryChild);
                                filteredFiles.add(entry);
                            }
                        }
                    }
                }
            }
            return filteredFiles;
        } catch (Exception exception) {
            throw exception;
        }
    }

    public String normalizePath(String path) {
        // Strips only runs of slashes at the ends: "/a/b/" becomes "a/b", "/" becomes "", and
        // inner slashes stay.
        path = path.replaceAll("^/+", "");
        path = path.replaceAll("/+$", "");
        return path;
    }


    @Override
    public File resolveLocalFile(SFile file) {
        // Cached copies are keyed by the archive's path.
        return super.getCacheFile(file, this.device.getUniqueID());
    }

    @Override
    public void reset() {

    }

    @Override
    public void invalidate(SFile sFile) {

    }

    @Override
    public void deleteItem(SFile file, boolean removeFromMediaStore) {

    }

    @Override
    public boolean moveFile(SFile src, SFile dest) {
        return false;
    }

    @Override
    public boolean renameFile(SFile src, SFile dest) {
        return false;
    }

    @Override
    public boolean renameImpl(SFile source, SFile destFile, boolean move) {
        return false;
    }

    @Override
    public long getFileSize(SFile file) {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean createDirectory(SFile file) {
        return false;
    }

    @Override
    public boolean createFileImpl(SFile file) {
        return false;
    }

    @Override
    public SFile getRoot() {
        return new SFile();
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.zip_archive);
    }

    @Override
    protected ArrayList<SFile> listChildren(SFile file) throws IOException {
        // Opening may throw the IOException from ZipFile if the archive is missing or unreadable.
        open();
        return listEntries(file);
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) {
        // Search yields null here, unlike SmbStorage's empty list.
        return null;
    }

    @Override
    public OutputStream openOutputStream(SFile file) {
        return null;
    }

    @Override
    public InputStream openStreamAt(SFile sFile, long offset) throws IOException {
        open();
        // Only items produced by open() carry a ZipEntry; any other SFile yields null.
        if (sFile instanceof ZipEntryFile) {
            InputStream in = zipFile.getInputStream(((ZipEntryFile) sFile).entry);
            // An offset of zero or less reads from the start of the entry.
            if (offset > 0) {
                in.skip(offset);
            }
            return in;
        } else {
            return null;
        }
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest request, InputStream inputStream, SFile sourceDocument, SFile destDocument, ProgressListener listener) {
        return null;
    }

    @Override
    public InputStream openThumbnailStream(SFile sFile, int width, int height) {
        return null;
    }
}
