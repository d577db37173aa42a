/*
 * Carries the metadata of one file or folder: ids, paths, type, storage kind, size, time, links, a
 * string extras map and an in-memory SAF document. Identity is location type plus path, so equals,
 * hashCode and toString ignore id, name and every attribute. isMedia, isLocal and isNetworkFile
 * classify by SType, while exists and isLink touch the disk only for local kinds. Size and date
 * are turned into display text on demand, and the Parcel constructor and writeToParcel must list
 * the fields in the same order.
 */
package com.cv.filemanager.database;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.documentfile.provider.DocumentFile;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One file or folder of any storage. The object only describes the item; every I/O operation goes
 * through the AbstractFileSystem it was listed from. Setters return this SFile so they can be
 * chained. Gson stores it in bookmarks and it is parcelled inside a BrowserHistory.
 */
public class SFile implements Parcelable {

    public enum Type {
        DIRECTORY,
        FILE
    }

    /**
     * Set by the browser before a folder is loaded: true when the folder is to be pushed on the
     * history (forward navigation), false for back, breadcrumb and refresh loads.
     */
    public boolean addToBackStack;

    /**
     * id is not part of equality: two SFiles with different ids but the same location type and
     * path are equal.
     */
    private String id;
    private String path;
    private String name;
    private String parentId;
    private String parentPath;
    private Type type;
    private SType locationType;
    private long size;
    private long lastModified;
    private String mimeType;
    private boolean hidden;
    private String linkedPath;
    private String thumbNail;
    private String downloadLink;
    private String webcontentLink;
    private String md5;
    private int childCount;
    /**
     * Every method that reads extras treats a null map as empty, and putExtra recreates it on
     * first use.
     */
    private HashMap<String, String> extras = new HashMap<>();

    /**
     * The SAF document of the item, kept only in memory (never stored or parcelled).
     */
    private transient DocumentFile documentFile;

    public SFile() {
    }

    /**
     * True for the media-store categories, whose items are local files found through MediaStore.
     */
    public static boolean isMedia(SType type) {
        if (type == null) {
            return false;
        }
        // Lists the eight media-store categories of SType; isLocal and exists both depend on this
        // list, so a new category must be added here.
        switch (type) {
            case PHOTO:
            case VIDEO:
            case AUDIO:
            case DOCUMENTS:
            case APK:
            case COMPRESSED:
            case QUICK_ACCESS:
            case RECENT_FILES:
                return true;
            default:
                return false;
        }
    }

    /**
     * The id used for the item by its storage: the absolute path for local files, the server's
     * id for cloud items.
     */
    public String getIdentity() {
        return id;
    }

    public SFile setId(String id) {
        this.id = id;
        return this;
    }

    public String getPath() {
        return path;
    }

    public SFile setPath(String path) {
        this.path = path;
        return this;
    }

    public String getName() {
        return name;
    }

    public SFile setName(String name) {
        this.name = name;
        return this;
    }

    public String getParentId() {
        return parentId;
    }

    public SFile setParentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public String getParentPath() {
        return parentPath;
    }

    public SFile setParentPath(String parentPath) {
        this.parentPath = parentPath;
        return this;
    }

    public Type getType() {
        return type;
    }

    public SFile setType(Type type) {
        this.type = type;
        return this;
    }

    public SType getLocationType() {
        return locationType;
    }

    public SFile setLocationType(SType locationType) {
        this.locationType = locationType;
        return this;
    }

    public long getSize() {
        return size;
    }

    public SFile setSize(long size) {
        this.size = size;
        return this;
    }

    /**
     * Last modification time in milliseconds since the epoch; 0 when unknown.
     */
    public long getLastModified() {
        return lastModified;
    }

    public SFile setLastModified(long lastModified) {
        this.lastModified = lastModified;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public SFile setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public SFile setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    /**
     * The canonical path of a local item (where a symbolic link points); null when not known.
     */
    public String getLinkedPath() {
        return linkedPath;
    }

    public SFile setLinkedPath(String linkedPath) {
        this.linkedPath = linkedPath;
        return this;
    }

    public String getThumbNail() {
        return thumbNail;
    }

    public SFile setThumbNail(String thumbNail) {
        this.thumbNail = thumbNail;
        return this;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public SFile setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
        return this;
    }

    public SFile setWebcontentLink(String webcontentLink) {
        this.webcontentLink = webcontentLink;
        return this;
    }

    public String getMd5() {
        return md5;
    }

    public SFile setMd5(String md5) {
        this.md5 = md5;
        return this;
    }

    /**
     * Number of files counted inside a folder (folder-size computation, media buckets).
     */
    public int getChildCount() {
        return childCount;
    }

    public SFile setChildCount(int childCount) {
        this.childCount = childCount;
        return this;
    }

    /**
     * Null after a Gson round trip or after unparcelling, since the field is transient and is not
     * written to the Parcel; exists() then falls back to the path checks.
     */
    public DocumentFile getDocumentFile() {
        return documentFile;
    }

    public SFile setDocumentFile(DocumentFile documentFile) {
        this.documentFile = documentFile;
        return this;
    }

    public SFile putExtra(String key, String value) {
        // Creates the map lazily when it is null, so a put never throws on a missing map.
        if (extras == null) {
            extras = new HashMap<>();
        }
        extras.put(key, value);
        return this;
    }

    /**
     * Returns the extra stored under key, or def when there is none.
     */
    public String getExtra(String key, String def) {
        // containsKey separates a missing key from a key stored with a null value; the latter
        // returns null, not def.
        if (extras == null || !extras.containsKey(key)) {
            return def;
        }
        return extras.get(key);
    }

    public boolean isDirectory() {
        return type == Type.DIRECTORY;
    }

    public boolean isFile() {
        return type == Type.FILE;
    }

    /**
     * True for items that can be reached as plain local paths: internal and external storage, the
     * root tree and the media-store categories.
     */
    public boolean isLocal() {
        // USB, ZIP and network kinds are not local; a null location type gives false, because it
        // matches none of the checks and isMedia(null) is false.
        return locationType == SType.INTERNAL || locationType == SType.EXTERNAL
                || locationType == SType.ROOT || isMedia(locationType);
    }

    /**
     * True for items of an SMB share or a cloud account.
     */
    public boolean isNetworkFile() {
        // The guard is needed because a switch on a null enum throws NullPointerException.
        if (locationType == null) {
            return false;
        }
        switch (locationType) {
            case SMB:
            case GOOGLE_DRIVE:
            case DROP_BOX:
            case ONE_DRIVE:
            case BOX_DRIVE:
            case YANDEX:
            case WEB_DAV:
            case OWN_CLOUD:
            case SUGAR_SYNC:
            case MEDIA_FIRE:
            case MEGA_CLOUD:
                return true;
            default:
                return false;
        }
    }

    /**
     * True when a local item is a symbolic link: its canonical path differs from the canonical
     * path of its folder joined with its name.
     */
    public boolean isLink() {
        // Without both paths, or when the canonical path equals the given path, the item cannot be
        // a link.
        if (linkedPath == null || path == null || linkedPath.equals(path)) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent == null) {
            return false;
        }
        try {
            // Only the parent is canonicalised and the name re-appended, so a link in a parent
            // folder alone does not count; path /a/b/l with canonical parent /a/b and linkedPath
            // /a/target gives /a/b/l, which differs, so true.
            return !new File(parent.getCanonicalFile(), file.getName()).getPath()
                    .equals(linkedPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An item of internal or external storage or of a media category is checked on disk; an item
     * with a SAF document (USB, SD card) through the document. Items of the root tree (often
     * unreadable without root), archives and remote storages exist as far as the last listing
     * knew.
     */
    public boolean exists() {
        // When a document is attached, only it is consulted, even for local kinds.
        if (documentFile != null) {
            return documentFile.exists();
        }
        if (locationType == SType.INTERNAL || locationType == SType.EXTERNAL
                || isMedia(locationType)) {
            // A null path for a local kind counts as missing rather than throwing.
            return path != null && new File(path).exists();
        }
        return true;
    }

    /**
     * Copies the descriptive attributes of src (type, size, date, MIME type, hidden flag, child
     * count, checksum and extras), leaving this item's own id, name, path, parent and location.
     */
    public SFile copyAttributesFrom(SFile src) {
        // linkedPath, thumbnail, download links and the document are not copied either.
        type = src.type;
        size = src.size;
        lastModified = src.lastModified;
        mimeType = src.mimeType;
        hidden = src.hidden;
        childCount = src.childCount;
        md5 = src.md5;
        // Copies the map so later puts on either item do not reach the other; a null source map
        // becomes an empty one.
        extras = src.extras == null ? new HashMap<String, String>()
                : new HashMap<>(src.extras);
        return this;
    }

    /**
     * Short date and time of the last modification; empty when unknown.
     */
    public String getFormatedModDate() {
        // Negative times are treated as unknown, the same as 0.
        if (lastModified <= 0) {
            return "";
        }
        // Formats in the device's default locale and time zone on each call.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                .format(new Date(lastModified));
    }

    /**
     * Long date and time of the last modification; empty when unknown.
     */
    public String getFormatedModLongDate() {
        if (lastModified <= 0) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.MEDIUM)
                .format(new Date(lastModified));
    }

    /**
     * The size in readable units, e.g. "512 B", "1.5 KB", "2.00 GB" (1 KB = 1024 bytes).
     */
    public String getFormatedSize() {
        // Below 1024 bytes the raw count is printed with no decimals, e.g. 512 gives "512 B".
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB", "PB"};
        double value = size;
        // unit starts at -1 because the loop runs at least once for sizes of 1024 and up, so it
        // lands on KB at index 0.
        int unit = -1;
        // Stops at PB, so larger sizes show values of 1024 PB and more rather than running past
        // the array.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Decimals shrink as the value grows: 1536 bytes gives value 1.5 and "%.2f", so "1.50 KB";
        // 52,428,800 bytes gives 50.0 and "50.0 MB"; a value of 300 prints "300 GB".
        String pattern = value < 10 ? "%.2f %s" : value < 100 ? "%.1f %s" : "%.0f %s";
        // The default locale picks the decimal separator, so some locales show "1,50 KB".
        return String.format(Locale.getDefault(), pattern, value, units[unit]);
    }

    /**
     * A description of the item for error logs (no contents, no credentials).
     */
    public JSONObject getLogInfo() {
        JSONObject json = new JSONObject();
        // org.json's put with a null value removes the key, so null fields are simply absent from
        // the log object.
        try {
            json.put("id", id);
            json.put("name", name);
            json.put("path", path);
            json.put("parent_path", parentPath);
            json.put("type", type == null ? null : type.name());
            json.put("location_type", locationType == null ? null : locationType.name());
            json.put("size", size);
            json.put("mime_type", mimeType);
        } catch (Exception e) {
            // a partial object is still useful
        }
        return json;
    }

    /**
     * Two SFiles are the same item when they have the same path in the same kind of storage.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SFile)) {
            return false;
        }
        SFile other = (SFile) o;
        // Location type is compared by identity and path by value; id, name and attributes are
        // ignored, so a refreshed listing entry equals the stale one.
        return locationType == other.locationType
                && (path == null ? other.path == null : path.equals(other.path));
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, with nulls hashing to 0.
        return 31 * (locationType == null ? 0 : locationType.hashCode())
                + (path == null ? 0 : path.hashCode());
    }

    @Override
    public String toString() {
        return "SFile{" + locationType + ":" + path + "}";
    }

    protected SFile(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; a change to one side must
        // be mirrored in the other.
        addToBackStack = in.readByte() != 0;
        id = in.readString();
        path = in.readString();
        name = in.readString();
        parentId = in.readString();
        parentPath = in.readString();
        int t = in.readInt();
        // -1 restores null; any other value indexes the enum's values(), so the enum order must be
        // the same when the parcel is read.
        type = t < 0 ? null : Type.values()[t];
        int l = in.readInt();
        locationType = l < 0 ? null : SType.values()[l];
        size = in.readLong();
        lastModified = in.readLong();
        mimeType = in.readString();
        hidden = in.readByte() != 0;
        linkedPath = in.readString();
        thumbNail = in.readString();
        downloadLink = in.readString();
        webcontentLink = in.readString();
        md5 = in.readString();
        childCount = in.readInt();
        // The count tells how many key and value string pairs follow; a null map was written as 0
        // and comes back as an empty map.
        int n = in.readInt();
        extras = new HashMap<>();
        for (int i = 0; i < n; i++) {
            extras.put(in.readString(), in.readString());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (addToBackStack ? 1 : 0));
        dest.writeString(id);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeString(parentId);
        dest.writeString(parentPath);
        // Enums are written as ordinals, with -1 for null, matching the constructor's decoding.
        dest.writeInt(type == null ? -1 : type.ordinal());
        dest.writeInt(locationType == null ? -1 : locationType.ordinal());
        dest.writeLong(size);
        dest.writeLong(lastModified);
        dest.writeString(mimeType);
        dest.writeByte((byte) (hidden ? 1 : 0));
        dest.writeString(linkedPath);
        dest.writeString(thumbNail);
        dest.writeString(downloadLink);
        dest.writeString(webcontentLink);
        dest.writeString(md5);
        dest.writeInt(childCount);
        // A null map is written as zero entries so the reader still finds a count before the
        // pairs.
        if (extras == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(extras.size());
            for (Map.Entry<String, String> e : extras.entrySet()) {
                dest.writeString(e.getKey());
                dest.writeString(e.getValue());
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The platform looks this field up by the name CREATOR, so it must stay public, static and
     * final.
     */
    public static final Creator<SFile> CREATOR = new Creator<SFile>() {
        @Override
        public SFile createFromParcel(Parcel in) {
            return new SFile(in);
        }

        @Override
        public SFile[] newArray(int size) {
            return new SFile[size];
        }
    };
}
