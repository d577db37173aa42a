package com.cv.filemanager.filemanager.zip;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipFile;

/**
 * Read-only view of a zip archive. Write operations do nothing and return false or null. zipFile
 * and entries are not filled here and must be set before listing or opening streams.
 */
public class ZipStorage extends CloudStorage {
    UniqueStorageDevice device;
    ZipFile zipFile;
    public ArrayList<ZipEntryFile> entries = new ArrayList<>();

    public ZipStorage(UniqueStorageDevice source) {
        super(source);
        this.device = source;
    }

    /**
     * Lists the direct children of a folder in the archive, accepting entry paths with or without
     * a leading "/". Each child appears once. For a subfolder, the first entry found under it
     * stands in for the folder.
     */
    private ArrayList<SFile> listEntries(SFile file) {
        String parentEntryPath = normalizePath(file.getPath());
        ArrayList<SFile> filteredFiles = new ArrayList<>();
        try {
            ArrayList<String> entryNames = new ArrayList<>();

            for (ZipEntryFile entry : entries) {
                File entryFile = new File(entry.getPath());

                // Archive root.
                if (parentEntryPath == null || parentEntryPath.trim().length() == 0) {
                    String entryPath = entry.getPath();
                    if (entry.getPath().startsWith("/")) {
                        entryPath = entryPath.substring(1, entryPath.length());
                    }
                    // A nested entry is keyed by its first segment plus "/": "a/b/c.txt" gives
                    // "a/". A folder entry "a/" has no parent and is keyed "a/" as well, so a
                    // folder and its contents collapse into one item.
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
                    // Direct child, whose parent matches the requested path with or without a
                    // leading "/".
                    if (entryFile.getParent() != null && (entryFile.getParent().equals(parentEntryPath) || entryFile.getParent().equals("/" + parentEntryPath))) {
                        if (!entryNames.contains(entryPath)) {
                            filteredFiles.add(entry);
                            entryNames.add(entryPath);
                        }
                    } else if (entryPath.startsWith(parentEntryPath + "/")) {
                        // Skips the folder's own entry, such as "a/".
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

    /**
     * Strips leading and trailing slashes only: "/a/b//" becomes "a/b". Repeated inner slashes
     * stay.
     */
    public String normalizePath(String path) {
        path = path.replaceAll("^/+", "");
        path = path.replaceAll("/+$", "");
        return path;
    }


    @Override
    public File getLocalFile(SFile file) {
        // Uses the unique ID as the cache key with no fallback, unlike SmbStorage.
        return super.resolveLocalFile(file, this.device.getUniqueID());
    }

    @Override
    public void close() {

    }

    @Override
    public void deleteFile(SFile sFile) {

    }

    @Override
    public void makeDirectory(SFile file, boolean createParents) {

    }

    @Override
    public boolean moveFile(SFile sFile, SFile sFile1) {
        return false;
    }

    @Override
    public boolean isSameDevice(SFile file, SFile file2) {
        return false;
    }

    @Override
    public boolean copyFile(SFile source, SFile destFile, boolean directPipe) {
        return false;
    }

    @Override
    public long getSize(SFile file) {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean createFolder(SFile file) {
        return false;
    }

    @Override
    public boolean createFile(SFile file) {
        return false;
    }

    @Override
    public SFile newFile() {
        return new SFile();
    }

    @Override
    public String getRootName() {
        return SFMApp.getInstance().getString(R.string.zip_archive);
    }

    @Override
    protected ArrayList<SFile> listFiles(SFile file) {
        return listEntries(file);
    }

    @Override
    protected ArrayList<SFile> search(SearchCriteria criteria) {
        return null;
    }

    @Override
    public OutputStream openOutputStream(SFile file) {
        return null;
    }

    @Override
    public InputStream openStream(SFile sFile, long s) throws IOException {
        // Only ZipEntryFile carries an archive entry. Any other SFile yields null.
        if (sFile instanceof ZipEntryFile) {
            return zipFile.getInputStream(((ZipEntryFile) sFile).entry);
        } else {
            return null;
        }
    }

    @Override
    public SFile writeStream(CopyIntentService.CopyRequest request, InputStream inputStream, SFile sourceDocument, SFile destDocument, ProgressListener listener) {
        return null;
    }

    @Override
    public InputStream openThumbnail(SFile sFile, int w, int h) {
        return null;
    }
}
