/*
 * Maps a local java.io.File to an SFile type; the class only holds a static helper and cannot be
 * instantiated.
 */
package com.cv.filemanager.database;

import java.io.File;

/**
 * Helpers for SFiles backed by a java.io.File.
 */
public final class LocalFile {

    private LocalFile() {
    }

    /**
     * DIRECTORY for a folder (or a link to one), FILE for anything else.
     */
    public static SFile.Type resolveFileType(File file) {
        return file.isDirectory() ? SFile.Type.DIRECTORY : SFile.Type.FILE;
    }
}
