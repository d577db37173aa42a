/*
 * Apache HttpClient exception that also keeps the failing status code in its own field, where
 * callers read it back through getStatusCode.
 */
package com.cv.filemanager.exceptions;

/**
 * An HTTP request of a cloud API answered with a failure; it carries the status code, which
 * SFMException.fromStatusCode turns into the error shown. It is an IOException (through HttpClient's
 * HttpResponseException), as the MediaFire client's calls declare.
 */
public class SFMHttpResponseException extends org.apache.http.client.HttpResponseException {

    /**
     * Copied when the exception is built and never changes afterwards.
     */
    private final int statusCode;

    public SFMHttpResponseException(int statusCode, String message) {
        super(statusCode, message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
