/*
 * Plain holder filled field by field by the code that reads the XML. The quotas have no getters,
 * so they are read through the public fields, and they stay 0 until set.
 */
package com.cv.filemanager.database.sugarsync;

/**
 * A SugarSync user, read from the &lt;user&gt; answer of the API: names, the collection of the user's
 * synced folders (the storage's root) and the quota in bytes.
 */
public class XMLUserBean {

    public String username;
    public String nickname;
    public String syncFolders;
    public long quotaLimit;
    public long quotaUsage;

    public String getUsername() {
        return username;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSyncFolders() {
        return syncFolders;
    }
}
