/*
 * Picks one of a fixed set of file icons for a MIME type by ordered prefix and substring tests,
 * and tells audio paths from others through FileTypeResolver's lookup of the path's MIME type.
 * Both methods are static, and getIcon only loads the drawable that getIconRes picks.
 */
package com.cv.filemanager.view.icons;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.res.ResourcesCompat;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.FileTypeResolver;

/**
 * File-type helper: the icon shown for a file of a given MIME type in the lists, and whether a
 * path is an audio file.
 */
public class AudioFiles {

    private AudioFiles() {
    }

    /**
     * Whether the path's extension is of an audio type.
     */
    public static boolean isAudioFile(String path) {
        String mime = FileTypeResolver.getInstance().getMimeType(path);
        // A path whose type cannot be resolved (null MIME) counts as not audio.
        return mime != null && mime.startsWith("audio/");
    }

    /**
     * The icon for a MIME type (null or unknown types get the plain file icon). The icons are
     * vectors, so the same one fills a list row or a grid tile.
     */
    public static Drawable getIcon(Resources resources, String mime, boolean grid) {
        return ResourcesCompat.getDrawable(resources, getIconRes(mime), null);
    }

    static int getIconRes(String mime) {
        if (TextUtils.isEmpty(mime)) {
            return R.drawable.file;
        }
        // Media prefixes are tested before the substring checks below, so "audio/", "video/" and
        // "image/" types never reach the archive test.
        if (mime.startsWith("audio/")) {
            return R.drawable.ic_file_audio;
        }
        if (mime.startsWith("video/")) {
            return R.drawable.ic_file_video;
        }
        if (mime.startsWith("image/")) {
            return R.drawable.ic_file_image;
        }
        if (mime.equals("application/vnd.android.package-archive")) {
            return R.drawable.ic_file_apk;
        }
        // Substring tests catch many archive names: "application/x-7z-compressed" matches on 7z
        // and "application/java-archive" on java-archive.
        if (mime.contains("zip") || mime.contains("rar") || mime.contains("tar")
                || mime.contains("7z") || mime.contains("gzip") || mime.contains("java-archive")) {
            return R.drawable.ic_file_archive;
        }
        // Text is tested before documents, so "text/rtf" gets the text icon and only
        // "application/rtf" gets the document icon.
        if (mime.startsWith("text/")) {
            return R.drawable.ic_file_text;
        }
        if (mime.equals("application/pdf") || mime.contains("msword") || mime.contains("ms-excel")
                || mime.contains("ms-powerpoint") || mime.contains("officedocument")
                || mime.equals("application/rtf")) {
            return R.drawable.ic_file_document;
        }
        // Anything unmatched, such as "application/octet-stream", falls back to the plain file
        // icon.
        return R.drawable.file;
    }
}
