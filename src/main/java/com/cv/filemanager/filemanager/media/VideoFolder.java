/*
 * Shows videos grouped into buckets. The root lists the buckets found under the external video
 * content uri, and each bucket lists its own files. The rootFolder field separates the two levels
 * through equals checks in listing, search, copy and delete. Search depends on whether it is
 * recursive and on whether it starts at the root. Copying straight into the root and deleting the
 * root are both refused.
 */
package com.cv.filemanager.filemanager.media;

import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.MSFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.SFMApp;

import java.io.InputStream;
import java.util.ArrayList;

public class VideoFolder extends MediaStoreDevice {

    /**
     * Kept so that later equals checks can tell the root from a bucket.
     */
    SFile rootFolder;
    Uri videoUri;
    public VideoFolder( UniqueStorageDevice device) {
        super(device);

         rootFolder =  new MSFile().setPath(device.getPath())
                .setId(device.getPath()).setName(SFMApp.getInstance().getString(R.string.vide))
                .setType(SFile.Type.DIRECTORY).setLocationType(device.getType());
        super.resetToDirectory(rootFolder);
        videoUri = MediaStore.Video.Media.getContentUri("external");
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) throws SFMException {

        SFile directory = criteria.getLocation();

        ArrayList<SFile> files;

        // A recursive search from the root clears the directory, so it spans the whole store. From
        // a bucket it keeps the bucket as its directory. In both cases only the name filter is
        // set, not the media type.
        if (criteria.isRecursive()) {

            // The location must not be null, because equals is called on it here and in the next
            // branch.
            if (directory.equals(rootFolder)) {
                criteria.setDirectory(null);
            }
            criteria.setNameFilter(FileSearcher.filterForType(1));
            files = super.searchFiles(criteria);

        } else if (directory.equals(rootFolder)) {
            // A non-recursive search at the root returns matching buckets first. Matching videos
            // (type 1) across the whole store are appended after them.
            files = super.listBuckets(videoUri, criteria.getLocation(), criteria.getQuery());

            // The media type and the directory are changed only after listBuckets has used the
            // original location. The list returned by listBuckets has to accept addAll.
            criteria.setMediaType(1);
            criteria.setDirectory(null);
            files.addAll(super.searchFiles(criteria));

        } else {
            // Inside a bucket, a non-recursive search asks the media store for the videos (type 1)
            // of that directory.
            criteria.setMediaType(1);
            files = super.searchFiles(criteria);
        }

        return files;
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.vide);
    }

    @Override
    public ArrayList<SFile> listChildren(SFile folder) throws SFMException {
        // A null query lists every bucket.
        return folder.equals(rootFolder) ? super.listBuckets(videoUri, folder, null) :
                super.listBucketFiles(videoUri, folder);
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest mRequest, InputStream inStream, SFile source, SFile target, ProgressListener listener) throws SFMException {
        // A target whose parent is the root would land beside the buckets instead of inside one,
        // so it is refused.
        if (TextUtils.equals(target.getParentPath(), rootFolder.getPath())) {
            throw SFMException.notSupported();
        }

        // The result of the inherited copy is ignored, and the given target is returned as is.
        super.copyFileWithProgress(mRequest, inStream, source, target, listener);
        return target;
    }

    @Override
    public void deleteItem(SFile item, boolean removeFromMediaStore) throws SFMException {
        if (item.equals(rootFolder)) {
            throw SFMException.notSupported();
        }

        // Deleting a bucket deletes only its file children, one by one. Directory children are
        // left in place. All deletes here pass true for removeFromMediaStore, whatever the caller
        // passed.
        if (item.isDirectory()){
            for (SFile file : listChildren(item)) {
                if(file.isFile()){
                    super.deleteItem(file, true);
                }
            }
        }else {
            super.deleteItem(item, true);
        }
    }

}
