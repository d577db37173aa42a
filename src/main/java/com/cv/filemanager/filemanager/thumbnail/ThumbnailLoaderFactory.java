/*
 * Glide StreamModelLoader for SFile that picks a fetcher for each request. A virtual source with
 * thumbnail type 4 gets a ThumbnailFetcher, and every other combination gets a
 * ThumbnailStreamFetcher, which asks the source file system for the stream.
 */
package com.cv.filemanager.filemanager.thumbnail;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;

import java.io.InputStream;

public class ThumbnailLoaderFactory implements StreamModelLoader<SFile> {

    private Context context;
    private AbstractFileSystem source;
    /**
     * The -1 default is always replaced by the constructor's type argument.
     */
    int thumbnailType = -1;

    public ThumbnailLoaderFactory(Context context,
                                  AbstractFileSystem sourceFs, int type){
        this.context = context;
        this.source = sourceFs;
        thumbnailType = type;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(SFile file, int width, int height) {
        // Both conditions must hold; a virtual source with any other type still uses
        // ThumbnailStreamFetcher.
        if(source.isVirtualSource() && thumbnailType == 4){
            return new ThumbnailFetcher(context, source, file, width, height);
        }
        return new ThumbnailStreamFetcher(context, source, file, width, height);
    }



}
