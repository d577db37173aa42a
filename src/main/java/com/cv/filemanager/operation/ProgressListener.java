/*
 * Defines what a long write reports to. The writer calls updateProgress with its running byte
 * count, and the subclass's getSize turns that count into a fraction for onProgress. Between steps
 * the writer polls isCancelled so it can stop early.
 */
package com.cv.filemanager.operation;

/**
 * Follows one transfer (a copy, an upload, a download, an extraction) and tells it whether to go
 * on. The copy service's CopyProgress is the usual listener; file systems report to it while they
 * write, and stop once it reports a cancel.
 */
public abstract class ProgressListener {

    /**
     * The part of the transfer done so far, from 0 at the start to 1 at the end.
     */
    public abstract void onProgress(double progress);

    /**
     * The number of bytes the transfer is expected to move; 0 or less when unknown.
     */
    public abstract long getSize();

    /**
     * True once the transfer has been cancelled; the writer then stops.
     */
    public abstract boolean isCancelled();

    /**
     * Reports the bytes moved so far. By default this is the fraction of {@link #getSize()} given
     * to {@link #onProgress(double)} (1 MB of 4 MB gives 0.25); with no known size nothing is
     * reported. Listeners that show raw byte counts override it.
     */
    public void updateProgress(long transferredBytes) {
        long size = getSize();
        // A size of 0 or less means unknown. Skipping it also avoids dividing by zero, which for a
        // double would give Infinity or NaN instead of a fraction.
        if (size > 0) {
            onProgress((double) transferredBytes / size);
        }
    }
}
