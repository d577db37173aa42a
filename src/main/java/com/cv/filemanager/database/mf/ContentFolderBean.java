/*
 * Holds one folder's listing as Gson fills it from the answer; both getters never return null,
 * giving a new empty list when the answer lacked that member, so callers can loop without checks.
 */
package com.cv.filemanager.database.mf;

import java.util.ArrayList;
import java.util.List;

/**
 * folder/get_content.php: the sub-folders (content_type=folders) or the files (content_type=files)
 * of one folder. The list that was not asked for is empty.
 */
public class ContentFolderBean {

    private List<FolderBean> folders;
    private List<FileBean> files;

    public List<FolderBean> getFolders() {
        return folders != null ? folders : new ArrayList<FolderBean>();
    }

    public List<FileBean> getFiles() {
        return files != null ? files : new ArrayList<FileBean>();
    }
}
