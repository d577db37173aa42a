/*
 * Gson maps the answer's direct_download member onto directDownload; quickkey is filled from the
 * answer but has no getter.
 */
package com.cv.filemanager.database.mf;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of file/get_links.php.
 */
public class LinkBean {

    private String quickkey;
    @SerializedName("direct_download")
    private String directDownload;

    public String getDirectDownload() {
        return directDownload;
    }
}
