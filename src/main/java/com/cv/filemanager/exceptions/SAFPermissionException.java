/*
 * Exception for a missing Storage Access Framework grant; it carries only a message and passes
 * false to SFMException.
 */
package com.cv.filemanager.exceptions;

import com.cv.filemanager.filemanager.SFMException;

/**
 * Writing to a removable volume needs a Storage Access Framework grant that the app does not
 * hold yet. The app asks for the grant itself, so ErrorReporter shows nothing for it.
 */
public class SAFPermissionException extends SFMException {

    public SAFPermissionException(String message) {
        super(message, false);
    }
}
