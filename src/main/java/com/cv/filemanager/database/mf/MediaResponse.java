/*
 * One class serves every API call. Gson fills only the members present in the answer, so the
 * getters belonging to other calls return null. Callers check isSuccessful before they read the
 * member of their own call, and read getMessage for the error text when it fails.
 */
package com.cv.filemanager.database.mf;

import com.google.gson.annotations.SerializedName;

/**
 * The "response" object of a MediaFire API answer. Only the members of the call made are present;
 * "result" is "Success" or "Error", with the reason in "message".
 */
public class MediaResponse {

    private String result;
    private String message;
    @SerializedName("session_token")
    private String sessionToken;
    @SerializedName("folder_content")
    private ContentFolderBean folderContent;
    @SerializedName("user_info")
    private UserInfoBean userInfo;
    @SerializedName("new_quickkeys")
    private String[] newQuickKeys;
    @SerializedName("folder_key")
    private String folderKey;
    private FileUploadBean doupload;
    private LinkBean[] links;

    public boolean isSuccessful() {
        // Compared without regard to case; a missing result (null) and any text other than Success
        // both count as failure.
        return "Success".equalsIgnoreCase(result);
    }

    public String getMessage() {
        return message;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public ContentFolderBean getFolderContent() {
        return folderContent;
    }

    public UserInfoBean getUserInfo() {
        return userInfo;
    }

    /**
     * The quick key of the copy made by file/copy.php (the first one; a single file is copied).
     */
    public String getNewQuickKey() {
        // Null both when the array is missing and when it is empty; any keys after the first are
        // ignored.
        return newQuickKeys == null || newQuickKeys.length == 0 ? null : newQuickKeys[0];
    }

    public String getFolderKey() {
        return folderKey;
    }

    public FileUploadBean getDoupload() {
        return doupload;
    }

    public LinkBean[] getLinks() {
        return links;
    }
}
