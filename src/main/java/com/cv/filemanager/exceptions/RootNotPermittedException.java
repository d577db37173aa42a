/*
 * Exception for a root command that was refused; only a message is passed to SFMException, along
 * with false.
 */
package com.cv.filemanager.exceptions;

import com.cv.filemanager.filemanager.SFMException;

/**
 * A root shell command was refused (no root access, or the user denied it).
 */
public class RootNotPermittedException extends SFMException {

    public RootNotPermittedException(String message) {
        super(message, false);
    }
}
