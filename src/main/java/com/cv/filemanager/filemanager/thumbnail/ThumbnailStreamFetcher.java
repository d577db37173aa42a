/*
 * Glide DataFetcher that opens a thumbnail InputStream through the source file system's
 * openThumbnailStream for one SFile at a requested size. getId builds the cache key from path,
 * size, modification time and width. Unlike ThumbnailFetcher, a failed open is logged with its
 * stack trace and rethrown, so Glide receives the failure instead of a null stream. cleanup closes
 * whatever stream loadData stored.
 */
package com.cv.filemanager.filemanager.thumbnail;

import android.content.Context;
import android.util.Log;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;

import java.io.IOException;
import java.io.InputStream;

/**
 * Fetcher that opens thumbnails through the source's openThumbnailStream.
 */
public class ThumbnailStreamFetcher implements DataFetcher<InputStream>{
    private AbstractFileSystem source;
    private SFile file;
    private int width;
    private int height;
    private InputStream stream;

    public ThumbnailStreamFetcher(Context context,
                                  AbstractFileSystem sourceFs,
                                  SFile sourceFile,
                                  int widthInPixels,
                                  int heightInPixels){
        this.source = sourceFs;
        this.file = sourceFile;
        this.width = widthInPixels;
        this.height = heightInPixels;
    }

    @Override
    public String getId() {
        // The key concatenates path, size, modification time and width, then hashes the result;
        // height is left out.
        int hashCode = (file.getPath() + file.getSize()
                + file.getLastModified()
                + String.valueOf(width)).hashCode();
        return "" + hashCode;
    }

    @Override
    public void cancel() {

    }

    @Override
    public void cleanup() {
        // The stream is null if loadData failed or never ran, and closing errors are only printed.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final InputStream loadData(Priority priority) throws Exception {
        try {
            // Widths below 64 are raised to 64 before the request, e.g. 48 becomes 64; height is
            // unchanged.
            if (width < 64) width = 64;
            stream = source.openThumbnailStream(file, width, height);
        }catch (Exception e){
            // the load fails with the cause
            Log.d("ThumbnailStreamFetcher", "thumbnail stream failed", e);
            // Rethrowing hands the original exception to Glide, which treats this load as failed.
            throw e;
        }
        return stream;
    }
}
