/*
 * Glide DataFetcher that supplies an InputStream from AudioCategory.openThumbnail for one SFile at
 * a requested size. getId keys the cache on path, size, modification time and width, so a change
 * in any of them gives a new key. loadData stores the opened stream, which cleanup closes.
 */
package com.cv.filemanager.filemanager.thumbnail;

import android.content.Context;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.media.AudioCategory;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.IOException;
import java.io.InputStream;

public class ThumbnailFetcher implements DataFetcher<InputStream>{
    private SFile file;
    private int width;
    private int height;
    private InputStream stream;

    public ThumbnailFetcher(Context context,
                            AbstractFileSystem sourceFs,
                            SFile sourceFile,
                            int widthInPixels,
                            int heightInPixels){
        this.file = sourceFile;
        this.width = widthInPixels;
        this.height = heightInPixels;
    }

    @Override
    public String getId() {
        // Height is not part of the key, e.g. requests of 128x64 and 128x256 for one file get the
        // same id.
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
        // The stream is null when loadData failed before opening anything or was never called.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final InputStream loadData(Priority priority) {
            try {
                // Widths below 64 are raised to 64, e.g. 32 becomes 64, while height is passed as
                // given.
                if (width < 64) width = 64;
                stream = AudioCategory.openThumbnail(file, width, height);
            }catch (Exception e){
                // On failure only the message is logged, and the stream field is returned, which
                // is null unless an earlier call set it.
                FileManagerUtils.logDebug(e.getMessage());
            }
        return stream;
    }
}
