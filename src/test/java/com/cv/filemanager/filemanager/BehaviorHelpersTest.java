/*
 * Tests how SortBehaviorHelper and ViewModeBehaviorHelper pick a behavior for a directory from
 * rows in DatabaseHandler. A row for a folder path wins over a row for the whole location type,
 * and seeded defaults cover the rest. dropCaches clears both static caches by reflection before
 * every test, so a value read under one test's database cannot leak into the next.
 */
package com.cv.filemanager.filemanager;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import com.cv.filemanager.database.BehaviorType;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.FSBehavior;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.utils.FileManagerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BehaviorHelpersTest {

    /** The helpers keep the rows they read in static caches, which outlive one test's database. */
    @org.junit.Before
    public void dropCaches() throws Exception {
        // Each pair names a helper class in this package and its static cache field; setting the
        // field to null forces the next lookup to read the current database. If either field is
        // renamed, Class.forName or getDeclaredField throws and every test here fails.
        for (String[] cache : new String[][]{{"SortBehaviorHelper", "sortBehaviorCache"},
                {"ViewModeBehaviorHelper", "viewModeCache"}}) {
            java.lang.reflect.Field field = Class.forName("com.cv.filemanager.filemanager." + cache[0])
                    .getDeclaredField(cache[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Builds a directory SFile whose id and path are both the given path, on the given location
     * type.
     */
    private static SFile dir(String path, SType type) {
        return new SFile().setId(path).setPath(path).setType(SFile.Type.DIRECTORY)
                .setLocationType(type);
    }

    @Test
    public void sortOrderOfAFolderBeatsTheOneOfItsType() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Defaults are seeded first. The type-wide INTERNAL row written next sets value 2 and
        // attribute 1 for internal folders that have no row of their own.
        SortBehaviorHelper.initDefaultSortBehaviors(db);
        db.addUpdateFSBehavior(new FSBehavior(BehaviorType.SORTING, SType.INTERNAL)
                .setBehaviorValue("2").setBehaviorAttr("1"));
        String root = Environment.getExternalStorageDirectory().getPath();

        // Expected results: Downloads gets 1 and -1, which must come from the seeded defaults
        // because this test writes no folder row for it. Documents falls back to the type-wide 2
        // and 1, and the SMB share gets 0 and 1.
        SortBehaviorHelper.SortSetting downloads = SortBehaviorHelper.getSortSetting(
                dir(FileManagerUtils.getDownloadsPath(), SType.INTERNAL));
        SortBehaviorHelper.SortSetting docs =
                SortBehaviorHelper.getSortSetting(dir(root + "/Documents", SType.INTERNAL));
        SortBehaviorHelper.SortSetting share =
                SortBehaviorHelper.getSortSetting(dir("smb://nas/share/", SType.SMB));
        // The settings are read before the handler closes; the assertions only inspect the
        // returned objects.
        db.close();

        assertEquals(1, downloads.value);
        assertEquals(-1, downloads.attr);
        assertEquals(2, docs.value);
        assertEquals(1, docs.attr);
        assertEquals(0, share.value);
        assertEquals(1, share.attr);
    }

    @Test
    public void photosOpenAsGalleryAndAFolderKeepsItsOwnMode() {
        DatabaseHandler db = new DatabaseHandler(RuntimeEnvironment.getApplication());
        ViewModeBehaviorHelper.initDefaultViewModes(db);
        String dcim = Environment.getExternalStorageDirectory().getPath() + "/DCIM";
        db.addUpdateFSBehavior(new FSBehavior(BehaviorType.VIEW_MODES, SType.INTERNAL)
                .setPath(dcim).setBehaviorValue("GRID"));

        // The PHOTO tab comes from StorageTabs and the internal tab is the default one.
        // resetToDirectory moves that same internal tab object, so it is looked up at DCIM and
        // then at Camera.
        AbstractFileSystem photos =
                StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.PHOTO, "/", null));
        AbstractFileSystem internal = StorageTabs.defaultTab();
        internal.resetToDirectory(dir(dcim, SType.INTERNAL));
        FSBehavior photoMode = ViewModeBehaviorHelper.findViewModeBehavior(db, photos);
        FSBehavior dcimMode = ViewModeBehaviorHelper.findViewModeBehavior(db, internal);
        internal.resetToDirectory(dir(dcim + "/Camera", SType.INTERNAL));
        FSBehavior cameraMode = ViewModeBehaviorHelper.findViewModeBehavior(db, internal);
        db.close();

        assertEquals("GALLERY", photoMode.getBehaviorValue());
        assertEquals("GRID", dcimMode.getBehaviorValue());
        // The DCIM row does not carry over to its Camera subfolder: with no row for that exact
        // path, findViewModeBehavior returns null.
        assertEquals(null, cameraMode);
    }
}
