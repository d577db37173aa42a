/*
 * Lists one media category from the whole media store as a flat folder, newest first as ordered by
 * the uri provider. The listing and search use the same category code. Cursor rows become entries
 * through the inherited readCursor.
 */
package com.cv.filemanager.filemanager.media;

import android.content.ContentResolver;
import android.database.Cursor;

import com.cv.filemanager.R;
import com.cv.filemanager.smb.FileCategoryLoader;
import com.cv.filemanager.database.MSFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.utils.SFMApp;

import java.util.ArrayList;

public class MediaStoreFolder extends MediaStoreDevice {
    /**
     * The root gets the device path as both path and id.
     */
    public MediaStoreFolder( UniqueStorageDevice device) {
        super(device);
        super.resetToDirectory(new MSFile().setPath(device.getPath())
                .setId(device.getPath()).setName(SFMApp.getInstance().getString(R.string.MPNA_Zip))
                .setType(SFile.Type.DIRECTORY).setLocationType(device.getType()));
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) throws SFMException {
        // Code 9 is used for the filter, the media type, the selection and the content uri alike.
        // Clearing the directory makes search span the whole store.
        criteria.setNameFilter(FileSearcher.filterForType(9));
        criteria.setMediaType(9);
        criteria.setDirectory(null);
        return super.searchFiles(criteria);
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.MPNA_Zip);
    }

    @Override
    public ArrayList<SFile> listChildren(SFile folder) throws SFMException {
        // The folder argument does not narrow the query. It is only passed on to readCursor to
        // build the entries.
        ContentResolver contentResolver = SFMApp.getInstance().getContentResolver();
        String selection = FileCategoryLoader.buildSelection(9, null);
        // A null second argument to buildSelection and null selection args mean the selection
        // alone limits the rows. The sort order comes from the uri provider.
        Cursor cursor = contentResolver.query(uriProvider.contentUriFor(9),
                QUERY_COLUMNS, selection, null, uriProvider.recentFilesSortOrder());
        return super.readCursor(cursor, folder);
    }

}
