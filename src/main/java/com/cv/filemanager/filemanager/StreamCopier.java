/*
 * Moves bytes from an input stream into an output stream in fixed-size buffers. It reports the
 * running total and stops early when the listener is cancelled. The output is always closed and
 * the input never is.
 */
package com.cv.filemanager.filemanager;

import com.cv.filemanager.operation.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream into a file system's output stream, with progress and cancel.
 */
public final class StreamCopier {

    private static final int BUFFER_SIZE = 8192;

    private StreamCopier() {
    }

    /**
     * Copies what is left of in into out, reporting the bytes copied so far to listener (may be
     * null) after each buffer. A cancel seen on the listener ends the copy early, without an error;
     * the caller decides what to do with the partial target.
     * <p>
     * out is always flushed and closed, because the file systems hand over a stream they never
     * close themselves. in is never closed: the archive extractors pass the one stream of the whole
     * archive and go on reading the next entry from it.
     */
    public static void copyStream(InputStream in, OutputStream out, ProgressListener listener)
            throws IOException {
        // The try-with-resources closes out even when a read or write throws; a failure in close
        // then joins that exception as a suppressed one.
        try (OutputStream target = out) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long copied = 0;
            int read;
            // The cancel check comes before each read, so a cancel stops the loop before more
            // input is taken. With 20000 bytes and full reads, progress goes 8192, 16384, then
            // 20000.
            while (!isCancelled(listener) && (read = in.read(buffer)) != -1) {
                target.write(buffer, 0, read);
                copied += read;
                if (listener != null) {
                    listener.updateProgress(copied);
                }
            }
            target.flush();
        }
    }

    private static boolean isCancelled(ProgressListener listener) {
        return listener != null && listener.isCancelled();
    }
}
