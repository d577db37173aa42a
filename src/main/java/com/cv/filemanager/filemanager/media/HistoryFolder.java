/*
 * Shows a history list of file paths read from a key-value store, not the result of a media query,
 * as a folder on a media-store device. The store's "HISTORY_TABLE" values feed listChildren, and
 * deleteItem removes entries from that same table. Searches are left to the inherited media-store
 * search. Renames are always refused.
 */
package com.cv.filemanager.filemanager.media;

import com.cv.filemanager.R;
import com.cv.filemanager.database.MSFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.utils.KeyValueStore;
import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.util.ArrayList;

public class HistoryFolder extends MediaStoreDevice {

    /**
     * Shared by listChildren and deleteItem, which both read or change the "HISTORY_TABLE" values
     * of this store.
     */
    KeyValueStore historyStore;
    public HistoryFolder( UniqueStorageDevice device) {
        super(device);
        // The root uses the device path as both its path and its id.
        super.resetToDirectory(new MSFile().setPath(device.getPath())
                .setId(device.getPath()).setName(SFMApp.getInstance().getString(R.string.MPNA_Download))
                .setType(SFile.Type.DIRECTORY).setLocationType(device.getType()));
        historyStore = new KeyValueStore(SFMApp.getInstance(), "KEY_VALUE_PAIR_DB");
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) throws SFMException {
        // The given location is ignored. The directory is cleared so the inherited search spans
        // the whole store, and the same code 8 sets both the filter and the media type.
        criteria.setNameFilter(FileSearcher.filterForType(8));
        criteria.setMediaType(8);
        criteria.setDirectory(null);
        return super.searchFiles(criteria);
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.MPNA_Download);
    }

    @Override
    public ArrayList<SFile> listChildren(SFile folder) {
        // The folder argument only supplies the location type for each entry. The rows come back
        // in the order the store returns them.
        ArrayList<String> files = historyStore.getValues("HISTORY_TABLE");
        ArrayList<SFile> retFiles = new ArrayList<>();

        for (String filePath : files) {
            File nFile = new File(filePath);
            // An entry equal to "/" or whose file no longer exists on disk is skipped here but
            // stays in the store.
            if (!filePath.equals("/") && nFile.exists()) {
                SFile rFile = new SFile();
                LocalFileSystem.populateSFile(nFile, folder.getLocationType(), rFile);
                retFiles.add(rFile);
            }
        }
        return retFiles;
    }

    @Override
    public void deleteItem(SFile item, boolean removeFromMediaStore) throws SFMException {
        // Any non-null value of this extra deletes the real item. Otherwise only the history entry
        // goes away.
        if (item.getExtra("DELETE_FILE", null) != null) {
            super.deleteItem(item, removeFromMediaStore);
        }
        // This runs after the inherited delete, so if that delete throws, the history entry is
        // kept.
        historyStore.deleteValue(item.getPath(), "HISTORY_TABLE");
    }

    @Override
    public boolean renameImpl(SFile source, SFile target, boolean move) throws SFMException {
        throw SFMException.notSupported();
    }

}
