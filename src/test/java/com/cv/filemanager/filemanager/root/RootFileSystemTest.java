/*
 * Checks root mode end to end: the "rootmode" preference shows or hides the Root drawer item, and
 * RootFileSystem runs listing, create, rename and delete on the root shell. start() stores the
 * preference before building MainActivity, because the activity reads it during setup. One test
 * opens Root from the drawer and drives the file system on a temporary folder, comparing the
 * shell's results with the real files. The other turns root mode off and expects the shell to be
 * refused. tearDown clears the static rootModeEnabled flag so the next test does not start in root
 * mode.
 */
package com.cv.filemanager.filemanager.root;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.cv.filemanager.activities.BaseActivity;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.drawer.StorageDrawerItem;
import com.cv.filemanager.exceptions.RootNotPermittedException;
import com.cv.filemanager.filemanager.FileTasks;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.StorageTabs;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** Root mode: the Root drawer item and the file operations run on the root shell. */
@RunWith(RobolectricTestRunner.class)
public class RootFileSystemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        BaseActivity.rootModeEnabled = false;
    }

    private MainActivity start(boolean rootMode) {
        // commit() writes synchronously, so the value is in place before the activity below reads
        // it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("rootmode", rootMode).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Builds a ROOT-located SFile with the path as its id; the tests also use it to name files and
     * rename targets, not only folders.
     */
    private static SFile folder(String path) {
        return new SFile().setPath(path).setId(path).setType(SFile.Type.DIRECTORY).setLocationType(SType.ROOT);
    }

    /**
     * Matches on the full path, since the shell's entries are identified by path.
     */
    private static SFile named(ArrayList<SFile> files, String path) {
        for (SFile file : files) {
            if (file.getPath().equals(path)) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void rootModeOpensRootAndWorksThroughTheShell() throws Exception {
        MainActivity activity = start(true);
        StorageDrawerItem item = Screens.drawerItem(activity, SType.ROOT);
        assertNotNull(item);
        activity.drawerController.onDrawerItemClick(null, 0, item);
        RootFileSystem fs = (RootFileSystem) ((FileBrowserFragment) activity.getCurrentFragment()).getCurrentState();

        // Listing "/" through the shell must include /proc.
        assertNotNull(named(RootFileSystem.listEntries(folder("/")), "/proc"));
        File dir = tmp.newFolder("shell");
        File a = new File(dir, "a.txt");
        try (FileOutputStream out = new FileOutputStream(a)) {
            out.write("hello".getBytes("UTF-8"));
        }
        // The listing must report this exact time in milliseconds together with the 5-byte size.
        a.setLastModified(1600000000000L);
        SFile listed = named(RootFileSystem.listEntries(folder(dir.getPath())), a.getPath());
        assertEquals("a.txt", listed.getName());
        assertEquals(5, listed.getSize());
        assertEquals(1600000000000L, listed.getLastModified());

        SFile made = fs.createDirectory(folder(dir.getPath()), "made", false);
        // A file is put inside the new folder so that the delete at the end has to remove a folder
        // that is not empty.
        new File(dir, "made/inside.txt").createNewFile();
        // The target is a ROOT SFile for dir/b.txt; afterwards b.txt exists and a.txt does not.
        assertTrue(fs.renameFile(listed, folder(dir.getPath() + "/b.txt")));
        assertTrue(new File(dir, "b.txt").exists() && !a.exists());
        try {
            fs.createFile(folder(dir.getPath()), "b.txt", false);
            fail();
        } catch (Exception expected) {
            // the shell does not make a name that is taken either
            assertTrue(expected instanceof SFMException.FileAlreadyExist);
        }
        // the rename dialog's call onto a taken name is refused; both files keep their content
        SFile c = fs.createFile(folder(dir.getPath()), "c.txt", false);
        // Runs the same rename as the dialog in a bolts task; its error, not a thrown exception,
        // carries FileAlreadyExist.
        bolts.Task<Boolean> rename = FileTasks.renameAsync(fs, c, new SFile().setName("b.txt"));
        rename.waitForCompletion();
        assertTrue(rename.getError() instanceof SFMException.FileAlreadyExist);
        // b.txt keeps the 5 bytes of "hello", so the refused rename did not overwrite it.
        assertEquals(5, new File(dir, "b.txt").length());
        assertTrue(new File(dir, "c.txt").exists());
        // a folder with content: java's delete refuses it, the shell removes it
        fs.deleteFile(made, false, true);
        assertFalse(new File(dir, "made").exists());
    }

    @Test
    public void rootModeOffHidesRootAndRefusesTheShell() throws Exception {
        MainActivity activity = start(false);
        // With the preference off, the drawer offers no Root item.
        assertNull(Screens.drawerItem(activity, SType.ROOT));
        // The ROOT tab is still made directly, so the shell is refused at the call itself and not
        // only hidden from the UI.
        RootFileSystem fs = (RootFileSystem) StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.ROOT, "/", null));
        File a = tmp.newFile("a.txt");
        try {
            // Throws RootNotPermittedException and leaves the file in place.
            fs.renameFile(folder(a.getPath()), folder(a.getPath() + ".new"));
            fail();
        } catch (RootNotPermittedException expected) {
            assertTrue(a.exists());
        }
    }
}
