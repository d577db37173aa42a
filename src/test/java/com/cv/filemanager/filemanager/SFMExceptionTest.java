/*
 * Pins down how SFMException builds its errors. wrap passes known errors through and marks others
 * for reporting, fromKnownError reads a low-level message, fromStatusCode maps HTTP codes, and
 * fileNotFound lays out its text.
 */
package com.cv.filemanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cv.filemanager.exceptions.AuthException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class SFMExceptionTest {

    @Test
    public void wrapKeepsAnSFMExceptionAndReportsAnythingElse() {
        SFMException known = SFMException.noSpace();
        assertSame(known, SFMException.wrap(known));
        assertFalse(known.shouldReport);

        // Any other throwable becomes a reportable SFMException that keeps it as the cause and
        // shows a generic message.
        IOException io = new IOException("boom");
        SFMException wrapped = SFMException.wrap(io);
        assertTrue(wrapped.shouldReport);
        assertSame(io, wrapped.getCause());
        assertEquals("Something went wrong", wrapped.getMessage());
    }

    @Test
    public void knownErrorsAreToldFromTheirMessageElseNull() {
        // The ENOSPC text in the message makes this a no-space error; a message with no known
        // marker, like "other", gives null.
        SFMException full = SFMException.fromKnownError(new IOException("write failed: ENOSPC (No space left on device)"));
        assertEquals(SFMException.noSpace().getMessage(), full.getMessage());
        assertNull(SFMException.fromKnownError(new IOException("other")));
    }

    @Test
    public void statusCodesMapToTheirErrors() {
        assertTrue(SFMException.fromStatusCode(401, null) instanceof AuthException);
        assertTrue(SFMException.fromStatusCode(409, null) instanceof SFMException.FileAlreadyExist);
        assertTrue(SFMException.fromStatusCode(503, null).shouldReport);
    }

    @Test
    public void pathGoesOnItsOwnLine() {
        // The path's leading newline and space are dropped, and the path goes on a line under the
        // title; an empty path leaves the title alone.
        assertEquals("File not found\n/sdcard/a.zip", SFMException.fileNotFound("\n /sdcard/a.zip", null).getMessage());
        assertEquals("File not found", SFMException.fileNotFound("").getMessage());
    }
}
