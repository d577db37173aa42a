package com.cv.filemanager.filemanager.search;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.utils.FileManagerUtils;

import org.json.JSONObject;

/**
 * Parameters for a file search. The media type code defaults to 3, recursion is off, and the name
 * filter accepts every name until replaced.
 */
public class SearchCriteria {
    private SFile location;
    private String directory;
    private int mediaType = 3;
    boolean recursive = false;
    FileSearcher.NameFilter nameFilter = new FileSearcher.AcceptAllFilter();
    private String query;

    public SearchCriteria(String query) {
        this.query = query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public SFile getLocation() {
        return location;
    }

    public FileSearcher.NameFilter getNameFilter() {
        return nameFilter;
    }

    public JSONObject toJson() {
        // Returns an empty object unless FileManagerUtils.isLoggingAllowed() holds. Any failure
        // while building, such as a null location, also yields an empty object instead of
        // throwing. The result has the shape {"search_criteria": {"query": ...,
        // "current_location": ...}}.
        if (!FileManagerUtils.isLoggingAllowed()) return new JSONObject();
        try {
            JSONObject json = new JSONObject();
            json.put("query", query);
            json.put("current_location", location.getLogInfo());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("search_criteria", json);
            return jsonObject;
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    public String getQuery() {
        return query;
    }

    public String getDirectory() {
        return directory;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setLocation(SFile location) {
        this.location = location;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public int getMediaType() {
        return mediaType;
    }

    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void setNameFilter(FileSearcher.NameFilter nameFilter) {
        this.nameFilter = nameFilter;
    }
}
