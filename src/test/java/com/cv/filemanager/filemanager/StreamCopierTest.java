/*
 * Checks StreamCopier.copyStream, which copies input to output in buffers, closes the output but
 * leaves the input open, and accepts a null listener. Between buffers it reports progress as bytes
 * copied over the listener's size, and it stops once the listener says it is cancelled.
 */
package com.cv.filemanager.filemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cv.filemanager.operation.ProgressListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StreamCopierTest {

    /**
     * Records the close without discarding the bytes, so the test can still read what was written
     * after copyStream has closed it.
     */
    static class ClosingOutput extends ByteArrayOutputStream {
        boolean closed;

        @Override
        public void close() {
            closed = true;
        }
    }

    @Test
    public void copiesEachEntryOfASharedArchiveStreamAndClosesOnlyTheOutput() throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write("first".getBytes());
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write("second".getBytes());
        }
        ZipInputStream archive = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));

        // Each getNextEntry positions the shared stream at one entry, and copyStream then reads
        // only up to that entry's end.
        archive.getNextEntry();
        ClosingOutput first = new ClosingOutput();
        StreamCopier.copyStream(archive, first, null);
        // the archive stream is still open: the next entry can be read from it
        archive.getNextEntry();
        ClosingOutput second = new ClosingOutput();
        StreamCopier.copyStream(archive, second, null);

        assertEquals("first", first.toString());
        assertEquals("second", second.toString());
        assertTrue(first.closed && second.closed);
    }

    @Test
    public void stopsAtACancelAndReportsTheFractionCopied() throws IOException {
        final byte[] data = new byte[20000];
        final double[] last = {0};
        // Cancels as soon as any progress has been reported, that is, right after the first
        // buffer.
        ProgressListener cancelAfterFirstBuffer = new ProgressListener() {
            @Override
            public void onProgress(double progress) {
                last[0] = progress;
            }

            @Override
            public long getSize() {
                return data.length;
            }

            @Override
            public boolean isCancelled() {
                return last[0] > 0;
            }
        };
        ClosingOutput out = new ClosingOutput();

        StreamCopier.copyStream(new ByteArrayInputStream(data), out, cancelAfterFirstBuffer);

        // With 20000 bytes and 8192-byte buffers, one buffer is written before the cancel;
        // progress is 8192 / 20000 = 0.4096, and the output is closed even on the cancelled path.
        assertArrayEquals(new byte[8192], out.toByteArray());
        assertEquals(8192.0 / 20000, last[0], 1e-9);
        assertTrue(out.closed);
    }
}
