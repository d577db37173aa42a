/*
 * Holds one file entry of a folder listing. The quick key is fixed at construction, name and size
 * can be set later, and the creation time stays as text until it is read.
 */
package com.cv.filemanager.database.mf;

/**
 * A file of a MediaFire account; its quick key is its id.
 */
public class FileBean {

    private String quickkey;
    private String filename;
    private long size;
    private String created;

    public FileBean(String quickKey) {
        this.quickkey = quickKey;
    }

    public String getQuickkey() {
        return quickkey;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Parsed again on each call; 0 when the answer had no date or MfDates cannot read it.
     */
    public long getCreated() {
        return MfDates.toMillis(created);
    }
}
