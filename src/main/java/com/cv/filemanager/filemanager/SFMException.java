/*
 * Builds the errors of file operations. The factories take the user text from string resources
 * through text, which puts an optional path or name on a second line, and they set shouldReport by
 * how unexpected the case is. fromKnownError sorts low-level failures by message and type,
 * fromStatusCode sorts them by HTTP status, and wrap turns anything else into the generic reported
 * error. Subclasses mark, by their type, the cases callers handle in their own way: an existing
 * target, a needed password, the contacts permission, and, through authRequired, an AuthException.
 */
package com.cv.filemanager.filemanager;

import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.exceptions.AuthException;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The app's file-operation error. Its message is the text shown to the user (ErrorReporter shows
 * it as it is); {@link #shouldReport} tells whether the error is unexpected and worth a crash
 * report, as opposed to an ordinary condition such as a missing file or a full disk.
 */
public class SFMException extends Exception {

    /**
     * True when ErrorReporter sends this error to the crash log.
     */
    public boolean shouldReport;

    public SFMException(String message, boolean shouldReport) {
        super(message);
        this.shouldReport = shouldReport;
    }

    public SFMException(String message, Throwable cause, boolean shouldReport) {
        super(message, cause);
        this.shouldReport = shouldReport;
    }

    /**
     * An error with the given user text.
     */
    public static SFMException create(String message, Throwable cause, boolean shouldReport) {
        return new SFMException(message, cause, shouldReport);
    }

    /**
     * Any failure as an SFMException: an SFMException passes through unchanged; anything else
     * (or nothing) becomes the generic, reported error with the failure as its cause.
     */
    public static SFMException wrap(Throwable t) {
        // An SFMException is returned as it is, so wrapping twice keeps the first text and flag.
        if (t instanceof SFMException) {
            return (SFMException) t;
        }
        return new SFMException(text(R.string.something_went_wrong), t, true);
    }

    /**
     * The error for a failure whose kind is known from its type or message (missing permission,
     * full disk, no connection, timeout), or null when the failure is not one of those.
     */
    public static SFMException fromKnownError(Throwable t) {
        if (t == null) {
            return null;
        }
        if (t instanceof SFMException) {
            return (SFMException) t;
        }
        String message = t.getMessage();
        // The permission check comes first, so a FileNotFoundException whose message says "open
        // failed: EACCES (Permission denied)" counts as access denied rather than as not found.
        if (containsIgnoreCase(message, "EACCES") || containsIgnoreCase(message, "Permission denied")
                || t instanceof SecurityException) {
            return accessDenied(t);
        }
        if (containsIgnoreCase(message, "ENOSPC") || containsIgnoreCase(message, "No space left on device")) {
            return noSpace();
        }
        // ConnectException and NoRouteToHostException are SocketExceptions, so they must be tested
        // before the SocketException check below; otherwise they would give the network error
        // instead of the no-connection one.
        if (t instanceof UnknownHostException || t instanceof ConnectException
                || t instanceof NoRouteToHostException) {
            return noNetwork();
        }
        if (t instanceof SocketTimeoutException || t instanceof SocketException
                || t instanceof InterruptedIOException) {
            return networkError(t);
        }
        if (t instanceof FileNotFoundException) {
            // An empty path gives the bare "file not found" text, because text drops a blank
            // detail.
            return fileNotFound("", t);
        }
        // Null lets the caller choose its own error, for example through wrap.
        return null;
    }

    public static SFMException fileNotFound(String path) {
        return fileNotFound(path, null);
    }

    /**
     * "File not found", followed on the next line by the path when there is one.
     */
    public static SFMException fileNotFound(String path, Throwable cause) {
        return new SFMException(text(R.string.file_not_found, path), cause, false);
    }

    public static SFMException accessDenied(Throwable cause) {
        return new SFMException(text(R.string.access_denied), cause, false);
    }

    public static SFMException accessDenied(String path) {
        return new SFMException(text(R.string.access_denied, path), null, false);
    }

    /**
     * A file or folder of that name is already there.
     */
    public static SFMException alreadyExists(Throwable cause, String name) {
        // Returns the FileAlreadyExist subclass, so callers can tell this case by its type; it is
        // never reported.
        return new FileAlreadyExist(text(R.string.already_exists_exclamation, name), cause);
    }

    public static SFMException invalidPath(String path) {
        return new SFMException(text(R.string.invalid_path, path), null, false);
    }

    public static SFMException noSpace() {
        return new SFMException(text(R.string.no_space_left), null, false);
    }

    public static SFMException notSupported() {
        return new SFMException(text(R.string.operation_not_supported), null, false);
    }

    public static SFMException notAllowed() {
        return new SFMException(text(R.string.operation_not_allowed), null, false);
    }

    public static SFMException noNetwork() {
        return new SFMException(text(R.string.no_internet_connection), null, false);
    }

    public static SFMException networkError(Throwable cause) {
        return networkError(cause, false);
    }

    public static SFMException networkError(Throwable cause, boolean shouldReport) {
        return new SFMException(text(R.string.network_error), cause, shouldReport);
    }

    /**
     * The storage needs the user to sign in again. It is an {@link AuthException}, for which
     * ErrorReporter offers to edit the storage's account.
     */
    public static SFMException authRequired(Throwable cause) {
        return new AuthException(text(R.string.sign_in_required), cause);
    }

    public static SFMException createFileFailed(String path, Throwable cause) {
        // A failure with an underlying exception is reported; a plain failure (cause null) is not.
        return createFileFailed(path, cause, cause != null);
    }

    public static SFMException createFileFailed(String path, Throwable cause, boolean shouldReport) {
        return new SFMException(text(R.string.unable_to_create_file, path), cause, shouldReport);
    }

    public static SFMException createDirectoryFailed(String path, Throwable cause) {
        return createDirectoryFailed(path, cause, cause != null);
    }

    public static SFMException createDirectoryFailed(String path, Throwable cause, boolean shouldReport) {
        return new SFMException(text(R.string.unable_to_create_folder, path), cause, shouldReport);
    }

    public static SFMException renameFailed(String name, Throwable cause) {
        return new SFMException(text(R.string.unable_to_rename, name), cause, cause != null);
    }

    public static SFMException renameFailed(String from, String to, Throwable cause) {
        // With a target name, the detail reads "old → new", e.g. "a.txt → b.txt"; without one, it
        // is the old name alone.
        return renameFailed(TextUtils.isEmpty(to) ? from : from + " \u2192 " + to, cause);
    }

    public static SFMException deleteFailed(String path, Throwable cause) {
        return new SFMException(text(R.string.unable_to_delete, path), cause, cause != null);
    }

    /**
     * Reading or writing the file failed.
     */
    public static SFMException ioError(String path, Throwable cause) {
        // Always reported, unlike the not-found and access errors.
        return new SFMException(text(R.string.unable_to_access, path), cause, true);
    }

    public static SFMException targetIsDirectory(String path) {
        return new SFMException(text(R.string.target_is_directory, path), null, false);
    }

    public static SFMException fileTooLarge(String name, long size) {
        // The size follows the name in bytes, e.g. "video.mp4 (1048576 B)".
        return new SFMException(text(R.string.file_too_large, name + " (" + size + " B)"), null, false);
    }

    public static SFMException serverError(Throwable cause) {
        return new SFMException(text(R.string.server_error), cause, true);
    }

    public static SFMException retryLater(Throwable cause) {
        return new SFMException(text(R.string.try_again_later), cause, false);
    }

    public static SFMException parseError(Throwable cause) {
        return new SFMException(text(R.string.unable_to_read_response), cause, true);
    }

    public static SFMException resyncRequired(Throwable cause) {
        return new SFMException(text(R.string.listing_changed_refresh), cause, false);
    }

    public static SFMException uploadFailed(Throwable cause, boolean shouldReport) {
        return new SFMException(text(R.string.upload_failed), cause, shouldReport);
    }

    /**
     * The error for an HTTP status code of a failed request.
     */
    public static SFMException fromStatusCode(int code, Throwable cause) {
        // 409 and 412 give an "already exists" error without a name, and 413 gives the too-large
        // text without a detail.
        switch (code) {
            case 401:
                return authRequired(cause);
            case 403:
                return accessDenied(cause);
            case 404:
            case 410:
                return fileNotFound("", cause);
            case 409:
            case 412:
                return alreadyExists(cause, "");
            case 413:
                return new SFMException(text(R.string.file_too_large, null), cause, false);
            case 429:
                return retryLater(cause);
            case 507:
                return noSpace();
            default:
                // Any other 5xx, e.g. 503, is a reported server error. Other codes, e.g. 400, go
                // through wrap: an SFMException cause is kept, and anything else becomes the
                // generic error.
                if (code >= 500 && code < 600) {
                    return serverError(cause);
                }
                return wrap(cause);
        }
    }

    private static String text(int resId) {
        return ResourceUtils.getString(resId);
    }

    /**
     * The text, then the detail (a path or name) on its own line when there is one.
     */
    private static String text(int resId, String detail) {
        String text = ResourceUtils.getString(resId);
        // Blank details are dropped and others are trimmed: "  /a  " gives the text, a line break
        // and "/a".
        if (detail == null || detail.trim().isEmpty()) {
            return text;
        }
        return text + "\n" + detail.trim();
    }

    /**
     * A failed copy for the error report: the failure's message with the copy request's details
     * (its toString), the failure as cause. The request is taken as Object so this class does not
     * depend on the copy service.
     */
    public static SFMException fromCopyRequest(Object request, Throwable cause) {
        String message = cause == null ? null : cause.getMessage();
        // A null request still concatenates as "null". Without a cause message, the text starts
        // with "copy failed".
        return new SFMException((message == null ? "copy failed" : message) + " | " + request, cause, true);
    }

    private static boolean containsIgnoreCase(String text, String part) {
        // Both sides are lowered, so "eacces" and "EACCES" match alike; a null text never matches.
        return text != null && text.toLowerCase().contains(part.toLowerCase());
    }

    /**
     * The target of a create, copy or move is already there.
     */
    public static class FileAlreadyExist extends SFMException {
        public FileAlreadyExist(String message, Throwable cause) {
            super(message, cause, false);
        }
    }

    /**
     * The archive or file needs a password, or the one given was wrong; the message says which.
     */
    public static class RequestPwdException extends SFMException {
        /**
         * Never reported; the message is the text shown to the user.
         */
        public RequestPwdException(String message) {
            super(message, false);
        }
    }

    /**
     * Reading the accounts needs the contacts permission; ErrorReporter offers to grant it.
     */
    public static class ContactReadPermissionException extends SFMException {
        public ContactReadPermissionException(String message) {
            super(message, false);
        }
    }
}
