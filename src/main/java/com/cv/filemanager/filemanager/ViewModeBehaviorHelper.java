/*
 * Chooses list, grid or gallery display for the folder shown in a FileBrowserFragment and saves
 * that choice as VIEW_MODES FSBehavior records. It also provides the two matching helpers that
 * SortBehaviorHelper uses. A record is found by probing a cached list with a template, first
 * carrying the folder path and then with a null path. The view-mode cache is filled from the
 * database on first lookup and cleared after each save; gallery defaults for photo, video and
 * audio are seeded once.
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
import com.cv.filemanager.utils.SFMApp;

import java.util.List;

public class ViewModeBehaviorHelper {

    public enum ViewMode {LIST, GRID, GALLERY}

    /**
     * Modes are stored by enum name. A missing record, an unknown stored name or any error all
     * yield LIST, so renaming an enum constant would also make existing records fall back to LIST.
     */
    public static ViewMode getViewMode(FileBrowserFragment fragment) {
        try {
            DatabaseHandler dBHandler = fragment.getMainActivity().databaseHandler;
            AbstractFileSystem currentFSState = fragment.getCurrentState();
            FSBehavior currentBehavior = findViewModeBehavior(dBHandler, currentFSState);
            ViewMode viewMode = null;
            if (currentBehavior != null) {
                try {
                    viewMode = ViewMode.valueOf(currentBehavior.getBehaviorValue());
                } catch (Exception ex) {
                    // do nothing
                }
            }
            if (viewMode == null) {
                viewMode = ViewModeBehaviorHelper.ViewMode.LIST;
            }
            return viewMode;

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            return ViewModeBehaviorHelper.ViewMode.LIST;
        }
    }

    /**
     * Probes with a path-less template of the given behavior type and the file's location type.
     * indexOf relies on FSBehavior's equals, so what counts as a match is defined there.
     */
    public static FSBehavior findBehaviorWithoutPath(BehaviorType behaviorType, List<FSBehavior> allBehavior, SFile file) {
        FSBehavior behavior = new FSBehavior(behaviorType, file.getLocationType());
        behavior.setPath(null);
        int index = allBehavior.indexOf(behavior);
        if (index >= 0) {
            return allBehavior.get(index);
        }
        return null;
    }

    public static boolean isListMode(ViewMode mode) {
        if (mode == ViewMode.LIST) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGalleryMode(ViewMode mode) {
        if (mode == ViewMode.GALLERY) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isGridMode(ViewMode mode) {
        if (mode == ViewMode.GRID) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Null means not loaded; findViewModeBehavior fills it from whichever handler it is given.
     */
    private static List<FSBehavior> viewModeCache;

    /**
     * Loads the cache only when it is null, then tries the current folder's own record before the
     * record for its location type. Returns null when neither exists.
     */
    public static FSBehavior findViewModeBehavior(DatabaseHandler dBHandler, AbstractFileSystem currentFSState) {
        SFile currentFile = currentFSState.history.getCurrentFile();
        if (viewModeCache == null) {
            viewModeCache = dBHandler.getAllFSBehavior(BehaviorType.VIEW_MODES);
        }

        FSBehavior currentBehavior = findBehaviorWithPath(BehaviorType.VIEW_MODES, viewModeCache, currentFile);

        if (currentBehavior == null) {
            currentBehavior = findBehaviorWithoutPath(BehaviorType.VIEW_MODES, viewModeCache, currentFile);
        }

        return currentBehavior;
    }

    /**
     * Same probe as findBehaviorWithoutPath but with the file's own path, so it matches only a
     * record saved for that exact folder.
     */
    public static FSBehavior findBehaviorWithPath(BehaviorType behaviorType, List<FSBehavior> allBehavior, SFile file) {
        FSBehavior behavior = new FSBehavior(behaviorType, file.getLocationType());
        behavior.setPath(file.getPath());
        int index = allBehavior.indexOf(behavior);
        if (index >= 0) {
            return allBehavior.get(index);
        }
        return null;
    }

    /**
     * The flag is set before writing, so the three gallery defaults are not attempted again on
     * later calls, even if a write fails.
     */
    public static void initDefaultViewModes(DatabaseHandler dbHandler) {
        try {
            PreferenceStore store = new PreferenceStore(SFMApp.getAppContext());
            if(store.getBoolean("FILE_SYSTEM_VIEW_MODE_DB",false)){
                return;
            }
            store.putBoolean("FILE_SYSTEM_VIEW_MODE_DB",true);

            FSBehavior photoSetting = new FSBehavior(BehaviorType.VIEW_MODES, SType.PHOTO)
                    .setBehaviorValue(ViewMode.GALLERY.name());

            FSBehavior videoSetting = new FSBehavior(BehaviorType.VIEW_MODES, SType.VIDEO)
                    .setBehaviorValue(ViewMode.GALLERY.name());

            FSBehavior audioSetting = new FSBehavior(BehaviorType.VIEW_MODES, SType.AUDIO)
                    .setBehaviorValue(ViewMode.GALLERY.name());

            dbHandler.addUpdateFSBehavior(photoSetting);
            dbHandler.addUpdateFSBehavior(videoSetting);
            dbHandler.addUpdateFSBehavior(audioSetting);

        } catch (Exception ex) {
            Crashlytics.logException(ex);
        }
    }

    /**
     * Works like SortBehaviorHelper.saveSortSetting: a folder path is stored when
     * applyToCurrentFolder, otherwise deleteBehaviorByFSType is followed by a path-less record.
     * The mode is stored by name(), and the cache is cleared so getViewMode sees the change.
     * Errors are logged and shown as a toast.
     */
    public static void saveViewMode(FileBrowserFragment fragment, ViewMode mode, boolean applyToCurrentFolder) {
        try {
            DatabaseHandler dBHandler = fragment.getMainActivity().databaseHandler;
            AbstractFileSystem currentFSState = fragment.getCurrentState();
            SFile currentFile = currentFSState.history.getCurrentFile();
            FSBehavior newBehavior = new FSBehavior(BehaviorType.VIEW_MODES, currentFile.getLocationType())
                    .setBehaviorValue(mode.name());

            if (applyToCurrentFolder) {
                // remember this folder view mode
                newBehavior.setPath(currentFile.getPath());
            } else {
                // delete settings relate to this type if exist.
                dBHandler.deleteBehaviorByFSType(newBehavior);
            }
            dBHandler.addUpdateFSBehavior(newBehavior);
            viewModeCache = null;

        } catch (Exception ex) {
            Crashlytics.logException(ex);
            Toast.makeText(fragment.getMainActivity(), ResourceUtils.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
        }

    }
}
