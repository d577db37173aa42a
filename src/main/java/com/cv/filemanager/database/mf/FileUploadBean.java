/*
 * Read-only view of an upload answer as Gson fills it; a caller polls until isComplete is true
 * before it reads the quick key and size.
 */
package com.cv.filemanager.database.mf;

/**
 * "doupload" of upload/simple.php (the upload key) and of upload/poll_upload.php (the state of
 * that upload; status 99 means it is finished, and then the quick key and size are known).
 */
public class FileUploadBean {

    private static final int STATUS_DONE = 99;

    private String key;
    private int status;
    private String quickkey;
    private long size;

    public String getKey() {
        return key;
    }

    /**
     * Any other status, including the default 0 when the member is absent, counts as not finished.
     */
    public boolean isComplete() {
        return status == STATUS_DONE;
    }

    public String getQuickkey() {
        return quickkey;
    }

    public long getSize() {
        return size;
    }
}
