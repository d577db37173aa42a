/*
 * Shared base for storages whose items must be downloaded before they can be used locally. It
 * fixes where each item's cached copy lives, decides whether that copy is current, and gives
 * defaults for operations these accounts lack. Subclasses supply resolveLocalFile, usually through
 * getCacheFile with a device key. toJavaFile, isAccessible, getUri and invalidate all build on it,
 * so a copy's path depends only on the device key, the item's identity or path, and its name.
 */
package com.cv.filemanager.filemanager.cloud;

import android.net.Uri;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Base of the storages whose items are not local files (SMB shares, zip archives, WebDAV and the
 * cloud accounts). Such an item can be opened or shared only once a copy of it has been
 * downloaded into the app's cache: each item has its own cache folder ({@link
 * #resolveLocalFile(SFile)}), and the copy is the file of the item's name in it ({@link
 * #toJavaFile(SFile)}).
 */
public abstract class CloudStorage extends AbstractFileSystem {

    public CloudStorage(UniqueStorageDevice device) {
        super(device);
    }

    /**
     * Defaults for an account that gives no root item, sizes, renames, moves or search of its own:
     * a blank root, an unknown size, rename and move refused, an empty search.
     */
    @Override
    public SFile getRoot() {
        return new SFile();
    }

    @Override
    public long getFileSize(SFile file) {
        return Long.MAX_VALUE;
    }

    @Override
    public boolean renameFile(SFile src, SFile dest) {
        return false;
    }

    @Override
    public boolean moveFile(SFile src, SFile dest) {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) {
        return new ArrayList<>();
    }

    /**
     * Drops the downloaded copy of the item, if there is one.
     */
    @Override
    public void invalidate(SFile file) {
        try {
            if (isAccessible(file)) {
                // The copy is removed first so that the folder delete after it can succeed,
                // because File.delete only removes an empty directory.
                toJavaFile(file).delete();
                resolveLocalFile(file).delete();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writing into an item is not offered; a copy uploads the whole file instead.
     */
    @Override
    public OutputStream openOutputStream(SFile file) throws SFMException, IOException {
        throw SFMException.notSupported();
    }

    /**
     * The cache folder of the item; subclasses build it with {@link #getCacheFile(SFile, String)}
     * and their own device key.
     */
    @Override
    public abstract File resolveLocalFile(SFile file);

    /**
     * The cache folder for an item of the device identified by deviceKey:
     * cache/cloud/&lt;device&gt;/&lt;item&gt;, both hashed (a key may hold an access token, an id
     * may hold characters a file name cannot). The item is named by its id, or by its path when it
     * has none. The folder is not created here.
     */
    public File getCacheFile(SFile file, String deviceKey) {
        String item = file.getIdentity() != null ? file.getIdentity() : file.getPath();
        File devices = new File(SFMApp.getAppContext().getCacheDir(), "cloud");
        // String.valueOf turns a null key or item into the text "null" before hashing, so all such
        // items share one folder name per device.
        return new File(new File(devices, hash(String.valueOf(deviceKey))), hash(String.valueOf(item)));
    }

    /**
     * The downloaded copy of the item, which need not exist yet.
     */
    @Override
    public File toJavaFile(SFile file) {
        // The copy keeps the item's own name inside the hashed folder, so its file name and
        // extension are the item's.
        return new File(resolveLocalFile(file), file.getName());
    }

    /**
     * True when a downloaded copy of the item is in the cache and is still the listed item's: of
     * its size and date (a download gives the copy the item's date).
     */
    @Override
    public boolean isAccessible(SFile file) {
        File copy = toJavaFile(file);
        // Size and date must both match exactly. A remote item whose size or date has changed, or
        // a partial copy, is therefore not accessible.
        return copy.isFile() && copy.length() == file.getSize() && copy.lastModified() == file.getLastModified();
    }

    /**
     * The file uri of the downloaded copy, or null when there is none.
     */
    @Override
    public Uri getUri(SFile file) {
        if (isAccessible(file)) {
            return Uri.fromFile(toJavaFile(file));
        }
        return null;
    }

    /**
     * Gives the MD5 digest as 32 lowercase hex characters, two per byte; %02x prints a negative
     * byte as its unsigned value, so -1 becomes "ff".
     */
    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            // MD5 is always present; the hash code keeps names distinct enough if it is not
            return Integer.toHexString(text.hashCode());
        }
    }
}
