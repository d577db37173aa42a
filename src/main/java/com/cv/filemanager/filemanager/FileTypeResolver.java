/*
 * Maps a file name's extension to a MIME type. A fixed table built once in the private constructor
 * is checked first, then the platform's MimeTypeMap; for an SFile, the type the file carries is
 * the last resort. getMimeType(SFile) feeds getMimeType(String), which feeds
 * getMimeTypeFromExtension, where the extension is lowercased for both lookups. resolveType turns
 * a null result into GENERIC_TYPE for callers that must pass some type. The table is filled only
 * in the constructor and only read afterwards, so the lookups take no lock.
 */
package com.cv.filemanager.filemanager;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.utils.FileManagerUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Tells the MIME type of a file from its name's extension: first from the app's own table of the
 * common types, then from the platform's {@link MimeTypeMap}. Unknown extensions give null.
 */
public class FileTypeResolver {

    /** Given to DocumentFile.createFile when the type is unknown. */
    public static final String GENERIC_TYPE = "application/octet-stream";

    /**
     * Built on first use by getInstance; that method is synchronized, so two threads can't each
     * build one.
     */
    private static FileTypeResolver instance;

    /**
     * Maps a lowercase extension, without its dot, to a MIME type.
     */
    private final HashMap<String, String> types = new HashMap<>();

    public static synchronized FileTypeResolver getInstance() {
        if (instance == null) {
            instance = new FileTypeResolver();
        }
        return instance;
    }

    private FileTypeResolver() {
        add("image/jpeg", "jpg", "jpeg", "jpe");
        add("image/png", "png");
        add("image/gif", "gif");
        add("image/bmp", "bmp");
        add("image/webp", "webp");
        add("image/heif", "heic", "heif");
        add("image/svg+xml", "svg");
        add("video/mp4", "mp4", "m4v");
        add("video/3gpp", "3gp");
        add("video/x-matroska", "mkv");
        add("video/webm", "webm");
        add("video/avi", "avi");
        add("video/quicktime", "mov");
        add("video/x-ms-wmv", "wmv");
        add("video/x-flv", "flv");
        add("video/mpeg", "mpeg", "mpg");
        add("audio/mpeg", "mp3");
        add("audio/mp4", "m4a");
        add("audio/aac", "aac");
        add("audio/ogg", "ogg", "oga");
        add("audio/flac", "flac");
        add("audio/x-wav", "wav");
        add("audio/amr", "amr");
        add("audio/midi", "mid", "midi");
        add("audio/x-ms-wma", "wma");
        add("application/vnd.android.package-archive", "apk");
        add("application/zip", "zip");
        add("application/java-archive", "jar");
        add("application/x-rar-compressed", "rar", "cbr");
        add("application/x-tar", "tar");
        add("application/gzip", "gz", "tgz");
        add("application/x-7z-compressed", "7z");
        add("application/pdf", "pdf");
        add("application/msword", "doc");
        add("application/vnd.openxmlformats-officedocument.wordprocessingml.document", "docx");
        add("application/vnd.ms-excel", "xls");
        add("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "xlsx");
        add("application/vnd.ms-powerpoint", "ppt");
        add("application/vnd.openxmlformats-officedocument.presentationml.presentation", "pptx");
        add("application/rtf", "rtf");
        add("text/plain", "txt", "log", "ini", "conf");
        add("text/html", "html", "htm");
        add("text/xml", "xml");
        add("text/csv", "csv");
        add("application/json", "json");
        add("text/x-java", "java");
    }

    /**
     * Each extension is a key of its own; an extension given twice would keep the type from the
     * later call.
     */
    private void add(String mime, String... extensions) {
        for (String ext : extensions) {
            types.put(ext, mime);
        }
    }

    /**
     * The type of an extension (with or without case), or null when it is unknown.
     */
    public String getMimeTypeFromExtension(String ext) {
        if (TextUtils.isEmpty(ext)) {
            return null;
        }
        // Locale.ROOT keeps the lowering independent of the device language, so "JPG" finds the
        // "jpg" entry; in a Turkish locale, "GIF" would otherwise not lower to "gif".
        String key = ext.toLowerCase(Locale.ROOT);
        String mime = types.get(key);
        if (mime == null) {
            // Reached only when the table has no entry, so the table's type wins over the
            // platform's for the listed extensions: "mkv" always gives video/x-matroska.
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(key);
        }
        return mime;
    }

    /**
     * The type of a file path or name, or null when its extension is unknown.
     */
    public String getMimeType(String path) {
        if (path == null) {
            return null;
        }
        return getMimeTypeFromExtension(FileManagerUtils.getFileExtension(path, true));
    }

    /**
     * The type of a file by its name, else the type the file carries (cloud listings); null for
     * folders and unknown types.
     */
    public String getMimeType(SFile file) {
        if (file == null || file.isDirectory()) {
            return null;
        }
        // The name is preferred; the path is used for an SFile that has none.
        String mime = getMimeType(file.getName() != null ? file.getName() : file.getPath());
        // The carried type is used only when the name gives nothing, so a cloud file named
        // "photo.jpg" is image/jpeg whatever type it carries.
        if (mime == null && !TextUtils.isEmpty(file.getMimeType())) {
            mime = file.getMimeType();
        }
        return mime;
    }

    /**
     * The type to create a file with: as {@link #getMimeType(SFile)}, never null.
     */
    public String resolveType(SFile file) {
        String mime = getMimeType(file);
        // For example, a file whose name gives no known type and that carries no type is created
        // as application/octet-stream.
        return mime == null ? GENERIC_TYPE : mime;
    }
}
