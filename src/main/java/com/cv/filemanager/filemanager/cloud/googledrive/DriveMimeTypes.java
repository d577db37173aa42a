/*
 * Maps Google Drive's native Google Apps MIME types to the file format each one is exported as,
 * and recognises folders by their MIME type. Two parallel arrays hold the pairs, and a lookup
 * returns the export type at the same position as the matched native type.
 */
package com.cv.filemanager.filemanager.cloud.googledrive;

import android.text.TextUtils;

import com.google.api.services.drive.model.File;

public class DriveMimeTypes {

    /**
     * Parallel to exportMimeTypes: entry i here exports as entry i there, so both arrays must keep
     * the same order and length.
     */
    private static String[] googleAppsMimeTypes = new String[]{
            "application/vnd.google-apps.folder",
            "application/vnd.google-apps.presentation",
            "application/vnd.google-apps.document",
            "application/vnd.google-apps.spreadsheet",
            "application/vnd.google-apps.form",
            "application/vnd.google-apps.drawing"
    };

    private static String[] exportMimeTypes = new String[]{
            "application/vnd.google-apps.folder",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "image/png"
    };

    public static String getFolderMimeType() {
        return googleAppsMimeTypes[0];
    }

    public static boolean isFolder(File file) {
        boolean isFolder = false;
        if (file != null) {
            isFolder = (googleAppsMimeTypes[0].equals(file.getMimeType()));
        }

        return isFolder;
    }

    public static String getExportMimeType(File file) {
        // Folders have no export format, so they return null, like any file whose type is not a
        // Google Apps type.
        if (file == null || isFolder(file)) {
            return null;
        }

        String mimeType = file.getMimeType();
        if (!TextUtils.isEmpty(mimeType) && mimeType
                .startsWith("application/vnd.google-apps.")) {

            // Start from 1 to skip folder mime type at index 0
            for (int i = 1, len = googleAppsMimeTypes.length; i < len; ++i) {
                if (mimeType.equals(googleAppsMimeTypes[i])) {
                    // For example, a document at index 2 returns the OOXML word-processing type,
                    // and a form at index 4 returns the spreadsheet type.
                    return exportMimeTypes[i];
                }
            }
        }

        return null;
    }
}
