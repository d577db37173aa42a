/*
 * Stores and looks up sort settings for a folder or a location type, kept as SORTING FSBehavior
 * records in the database. Lookups use a static cache of all sorting records that is loaded on
 * first use and cleared after each save, so the next lookup rereads the database. Matching is
 * delegated to ViewModeBehaviorHelper: an exact folder-path match is tried first, then a path-less
 * entry for the file's location type. Defaults for several location types are seeded once, guarded
 * by a preference flag.
 */
package com.cv.filemanager.filemanager;

import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.R;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.smb.PreferenceStore;
import com.cv.filemanager.database.BehaviorType;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.FSBehavior;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.util.List;

public class SortBehaviorHelper {

    /**
     * Defaults are value 0 and attr 1, returned as they are when no record matches. The stored
     * strings are parsed one after the other, so value "2" with attr "x" gives value 2 and attr 1.
     */
    public static SortSetting getSortSetting(SFile sFile) {
        SortSetting setting = new SortSetting();
        setting.value = 0;
        setting.attr = 1;
        try {
            FSBehavior oldBehavior = findSortBehavior(sFile);
            if (oldBehavior == null) {
                return setting;
            }

            try {
                setting.value = Integer.valueOf(oldBehavior.getBehaviorValue());
                setting.attr = Integer.valueOf(oldBehavior.getBehaviorAttr());
            } catch (Exception ex) {
                // do nothing
            }

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
        return setting;
    }

    /**
     * Shared by all callers. Null means not loaded, and findSortBehavior then reads every sorting
     * record through a new DatabaseHandler.
     */
    private static List<FSBehavior> sortBehaviorCache;

    /**
     * A record saved for the exact folder wins over the path-less record for its location type;
     * the result is null when neither exists.
     */
    public static FSBehavior findSortBehavior(SFile file) {
        if (sortBehaviorCache == null) {
            sortBehaviorCache = new DatabaseHandler(SFMApp.getAppContext()).getAllFSBehavior(BehaviorType.SORTING);
        }

        FSBehavior oldBehavior = ViewModeBehaviorHelper.findBehaviorWithPath(BehaviorType.SORTING, sortBehaviorCache, file);

        if (oldBehavior == null) {
            oldBehavior = ViewModeBehaviorHelper.findBehaviorWithoutPath(BehaviorType.SORTING, sortBehaviorCache, file);
        }

        return oldBehavior;
    }

    /**
     * With applyToCurrentFolder the record carries the folder path, so it matches only that
     * folder. Otherwise deleteBehaviorByFSType runs first and a path-less record for the location
     * type is written. The cache is then dropped so the next lookup sees the saved value. Failures
     * are logged and shown as a toast.
     */
    public static void saveSortSetting(FileBrowserFragment fragment, SortSetting sortSetting, boolean applyToCurrentFolder) {
        try {
            DatabaseHandler dBHandler = fragment.getMainActivity().databaseHandler;
            AbstractFileSystem currentFSState = fragment.getCurrentState();
            SFile currentFile = currentFSState.history.getCurrentFile();
            FSBehavior newBehavior = new FSBehavior(BehaviorType.SORTING, currentFile.getLocationType())
                    .setBehaviorValue(String.valueOf(sortSetting.value))
                    .setBehaviorAttr(String.valueOf(sortSetting.attr));

            if (applyToCurrentFolder) {
                // remember this folder sort mode
                newBehavior.setPath(currentFile.getPath());
            } else {
                // delete settings relate to this folder if exist.
                dBHandler.deleteBehaviorByFSType(newBehavior);
            }
            dBHandler.addUpdateFSBehavior(newBehavior);
            sortBehaviorCache = null;

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Toast.makeText(fragment.getMainActivity(), ResourceUtils.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * A pair of ints stored as strings in an FSBehavior's value and attr.
     */
    public static class SortSetting {
        public SortSetting() {

        }

        public SortSetting(int value, int attr) {
            this.value = value;
            this.attr = attr;
        }

        public int value;
        public int attr;
    }

    /**
     * Does nothing once the preference flag is set. The flag is written before the inserts, so a
     * failure partway through is not retried on a later call. The downloads folder gets a
     * path-specific record, and the other location types get path-less ones, all with value 1 and
     * attr -1.
     */
    public static void initDefaultSortBehaviors(DatabaseHandler dbHandler) {
        try {
            PreferenceStore store= new PreferenceStore(SFMApp.getAppContext());
            if(store.getBoolean("FILE_SYSTEM_SORT_MODE_DB",false)){
                return;
            }

            store.putBoolean("FILE_SYSTEM_SORT_MODE_DB",true);

            FSBehavior internalSDSetting = new FSBehavior(BehaviorType.SORTING, SType.INTERNAL)
                    .setPath(FileManagerUtils.getDownloadsPath())
                    .setBehaviorValue(String.valueOf(1))
                    .setBehaviorAttr(String.valueOf(-1));
            dbHandler.addUpdateFSBehavior(internalSDSetting);

            FSBehavior recentSetting = new FSBehavior(BehaviorType.SORTING, SType.RECENT_FILES)
                    .setBehaviorValue(String.valueOf(1))
                    .setBehaviorAttr(String.valueOf(-1));
            dbHandler.addUpdateFSBehavior(recentSetting);

            FSBehavior imagesSetting = new FSBehavior(BehaviorType.SORTING, SType.PHOTO)
                    .setBehaviorValue(String.valueOf(1))
                    .setBehaviorAttr(String.valueOf(-1));
            dbHandler.addUpdateFSBehavior(imagesSetting);

            FSBehavior videoSetting = new FSBehavior(BehaviorType.SORTING, SType.VIDEO)
                    .setBehaviorValue(String.valueOf(1))
                    .setBehaviorAttr(String.valueOf(-1));
            dbHandler.addUpdateFSBehavior(videoSetting);

            FSBehavior audioSetting = new FSBehavior(BehaviorType.SORTING, SType.AUDIO)
                    .setBehaviorValue(String.valueOf(1))
                    .setBehaviorAttr(String.valueOf(-1));
            dbHandler.addUpdateFSBehavior(audioSetting);

            FSBehavior documentSetting = new FSBehavior(BehaviorType.SORTING, SType.DOCUMENTS)
                    .setBehaviorValue(String.valueOf(1))
                    .setBehaviorAttr(String.valueOf(-1));
            dbHandler.addUpdateFSBehavior(documentSetting);

            FSBehavior apkSetting = new FSBehavior(BehaviorType.SORTING, SType.APK)
                    .setBehaviorValue(String.valueOf(1))
                    .setBehaviorAttr(String.valueOf(-1));
            dbHandler.addUpdateFSBehavior(apkSetting);

            FSBehavior comSetting = new FSBehavior(BehaviorType.SORTING, SType.COMPRESSED)
                    .setBehaviorValue(String.valueOf(1))
                    .setBehaviorAttr(String.valueOf(-1));
            dbHandler.addUpdateFSBehavior(comSetting);

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

}
