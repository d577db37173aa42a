/*
 * Exception for a failed or expired sign-in; it passes the message and cause to SFMException along
 * with false.
 */
package com.cv.filemanager.exceptions;

import com.cv.filemanager.filemanager.SFMException;

/**
 * Signing in to a storage failed or has expired; ErrorReporter then lets the user edit the
 * storage's account.
 */
public class AuthException extends SFMException {

    public AuthException(String message, Throwable cause) {
        super(message, cause, false);
    }
}
