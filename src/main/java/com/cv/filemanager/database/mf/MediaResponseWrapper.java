/*
 * Gson parses the whole answer into this; getResponse is null when the JSON has no response
 * member.
 */
package com.cv.filemanager.database.mf;

/**
 * The outer object of every MediaFire API answer (response_format=json): {"response": {...}}.
 */
public class MediaResponseWrapper {

    private MediaResponse response;

    public MediaResponse getResponse() {
        return response;
    }
}
