package com.cv.filemanager.files;

import android.os.Parcel;
import android.os.Parcelable;

import com.cv.filemanager.utils.StorageType;

/**
 * A FILE-type entry that also carries size, MIME type, last-modified time, whether it is a
 * directory and the target of a link, and can be passed in a Parcel.
 */
public class FileItem extends FileEntry implements Parcelable {

    String linkTarget = "";
    long size;
    String mimeType;
    boolean directory;
    long lastModified;
    String displayName;

    public void setDirectory(boolean directory) {
        this.directory = directory;
    }

    public FileItem(String filePath) {
        super(StorageType.FILE, filePath);
        path = filePath;
    }


    public void setLinkTarget(String linkTarget) {
        this.linkTarget = linkTarget;
    }


    @Override
    public String getDisplayName() {
        // A null or empty display name falls back to the one from FileEntry.
        if (displayName != null && displayName.length() > 0) {
            return displayName;
        } else {
            return super.getDisplayName();
        }
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public boolean isDirectory() {
        return directory;
    }

    public long getSize() {
        return size;
    }

    public String getLinkTarget() {
        return linkTarget;
    }

    public String getMimeType() {
        return mimeType;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // The write order here must match the read order in FileItem(Parcel) exactly. The storage
        // type goes as its ordinal, so both sides depend on the declaration order of StorageType.
        // linkTarget is not written, so a copy rebuilt from a parcel has linkTarget "".
        dest.writeInt(storageType.ordinal());
        dest.writeString(path);
        dest.writeString(mimeType);
        dest.writeString(displayName);
        dest.writeLong(size);
        dest.writeLong(lastModified);
        dest.writeByte((byte) (directory ? 1 : 0));


    }

    public long getLastModified() {
        return lastModified;
    }


    public FileItem(String pathName, String mimeType, long size, long lastModified, boolean directory) {
        super(StorageType.FILE, pathName);
        this.size = size;
        this.lastModified = lastModified;
        this.directory = directory;
        path = pathName;
        this.mimeType = mimeType;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public static final Creator<FileItem> CREATOR = new Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel source) {
            return new FileItem(source);
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };


    protected FileItem(Parcel in) {

        // The first int and string are read inside the super call, so they come before every field
        // below, just as they were written.
        super(StorageType.fromOrdinal(in.readInt()), in.readString());
        mimeType = in.readString();
        displayName = in.readString();
        size = in.readLong();
        lastModified = in.readLong();
        // Any nonzero byte reads back as a directory.
        directory = in.readByte() != 0;
    }


}
