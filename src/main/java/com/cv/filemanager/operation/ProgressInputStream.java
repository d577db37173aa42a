/*
 * Counts the bytes that pass through a wrapped stream and, after each bulk read or skip, reports
 * them to the listener as a fraction of its size.
 */
package com.cv.filemanager.operation;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} that reports the bytes read so far to a {@link ProgressListener}.
 */
public class ProgressInputStream extends FilterInputStream {
  private ProgressListener listener;

  public ProgressInputStream(InputStream in,ProgressListener listener){
    super(in);
    this.listener=listener;
  }

  private void notifyProgress(){
    if(listener==null)return;
    // Fraction of the listener's size: for example, 512 of 2048 bytes gives 0.25. With no
    // listener, nothing is computed.
    double progress= bytesRead;
    progress = progress/listener.getSize();
    listener.onProgress(progress);
  }

  private long markPosition = 0;
  /**
   * Counts the bytes returned by read and skip; mark saves the count and reset restores it, so
   * bytes that are read again are not counted twice.
   */
  private long bytesRead = 0;

  public synchronized void mark(int readlimit) {
    super.mark(readlimit);
    markPosition = bytesRead;
  }

  public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
    int read = super.read(buffer, byteOffset, byteCount);
    if(read>0)bytesRead+=read;
    // Also called at the end of the stream, when read returns -1 and the count does not change, so
    // the last fraction is reported again.
    notifyProgress();
    return read;
  }

  public synchronized void reset() throws IOException {
    super.reset();
    bytesRead = markPosition;
  }

  public long skip(long byteCount) throws IOException {
    long skip = super.skip(byteCount);
    bytesRead+=skip;
    notifyProgress();
    return skip;
  }
}
