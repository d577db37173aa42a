/*
 * An SFile carrying its ZipEntry; implied folders hold null.
 */
package com.cv.filemanager.filemanager.zip;

import com.cv.filemanager.database.SFile;

import java.util.zip.ZipEntry;

public class ZipEntryFile extends SFile {
    ZipEntry entry;
}
