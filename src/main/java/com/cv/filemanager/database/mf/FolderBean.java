/*
 * Holds one folder entry; key and name come from the constructor or from Gson, and the creation
 * text is turned into milliseconds through MfDates on each read.
 */
package com.cv.filemanager.database.mf;

/**
 * A folder of a MediaFire account; its folder key is its id.
 */
public class FolderBean {

    private String folderkey;
    private String name;
    private String created;

    public FolderBean(String folderKey, String name) {
        this.folderkey = folderKey;
        this.name = name;
    }

    public String getFolderkey() {
        return folderkey;
    }

    public String getName() {
        return name;
    }

    public long getCreated() {
        return MfDates.toMillis(created);
    }
}
