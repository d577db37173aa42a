/*
 * Holds a storage kind and a path, and derives from the path a display name and an SMB handle.
 */
package com.cv.filemanager.files;

import com.cv.filemanager.utils.StorageType;

import java.net.MalformedURLException;

import jcifs.smb.SmbFile;

/**
 * An entry of some storage, known by its kind and its path (a file path, or an smb:// url).
 */
public class FileEntry {

    protected StorageType storageType;
    protected String path;

    public FileEntry(StorageType storageType, String path) {
        this.storageType = storageType;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    /** The last part of the path ("/a/b/" and "/a/b" both give "b"). */
    public String getDisplayName() {
        if (path == null) {
            return "";
        }
        // A trailing slash is dropped unless the path is just "/", which then gives an empty name;
        // a path with no slash is returned whole.
        String trimmed = path.endsWith("/") && path.length() > 1
                ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public boolean isDirectory() {
        // The base entry always reports a file.
        return false;
    }

    /** The entry as an SMB file that gives up connecting after timeoutMs. */
    public SmbFile open(int timeoutMs) throws MalformedURLException {
        // The path must be a URL the SMB library accepts, or the constructor throws
        // MalformedURLException.
        SmbFile file = new SmbFile(path);
        file.setConnectTimeout(timeoutMs);
        return file;
    }
}
