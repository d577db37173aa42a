/*
 * Robolectric tests of the home category tiles, the category and storage lists, toolbar search and
 * quick access. They run over files of known sizes written to external storage, which
 * MediaStoreStandIn indexes as the media provider. setUp writes the files, registers the provider
 * and only then builds the activity, so the activity's first queries see them. Loaders finish off
 * the main thread, so the helpers idle the main looper and sleep in short rounds until the screen
 * shows what they wait for.
 */
package com.cv.filemanager.browser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.smb.MimeTypes;
import com.cv.filemanager.stubs.MediaStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

/**
 * The media screens in MainActivity, over the storage's media index (the host's provider, here
 * its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScreensTest {

    private File storage;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        MimeTypes.refresh(); // each test has its own storage folder
        // Sizes make the category sums distinct: photos 10 + 20 = 30 B, audio 40 B, apks 70 B.
        write("DCIM/Camera/a.jpg", 10);
        write("DCIM/Camera/b.png", 20);
        write("Music/Live/t1.mp3", 40);
        write("Download/app.apk", 70);
        write("Download/notes.txt", 5);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Taking the activity through pause, stop and destroy ends it before the next test builds
        // a new one.
        controller.pause().stop().destroy();
    }

    private void write(String path, int size) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
    }

    /** The home screen's tile of a category, once its count is shown. */
    private View tile(int nameId) throws InterruptedException {
        String name = activity.getString(nameId);
        // Up to 300 rounds with 10 ms sleeps; a tile is returned only once its count text is
        // non-empty, since counts are filled in after loading.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            ViewGroup grid = activity.mainFragment.getView().findViewById(R.id.category_grid);
            // The grid only has children once the home view is laid out, so layout runs on every
            // round.
            Screens.layOut(activity.mainFragment.getView());
            for (int c = 0; c < grid.getChildCount(); c++) {
                View tile = grid.getChildAt(c);
                TextView count = tile.findViewById(R.id.tile_count);
                if (name.equals(((TextView) tile.findViewById(R.id.tile_name)).getText().toString())
                        && count.getText().length() > 0) {
                    return tile;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no count on the tile " + name);
    }

    private static String count(View tile) {
        return ((TextView) tile.findViewById(R.id.tile_count)).getText().toString();
    }

    /** The names the file browser lists once its loader is done and shows them (or after 5 s). */
    private Set<String> listed(Set<String> expected) throws InterruptedException {
        Set<String> names = new TreeSet<>();
        // Stops as soon as the names match the expected set. Otherwise it gives up after 500
        // rounds and returns the last set seen, so the caller's assertEquals shows the difference.
        for (int i = 0; i < 500 && !names.equals(expected); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FileBrowserFragment browser = activity.getFileBrowserFragment();
            // Names are read only after the load task has finished, so a half-filled list is never
            // taken.
            if (browser != null && browser.loadTask != null && browser.files != null
                    && browser.loadTask.getStatus() == AsyncTask.Status.FINISHED) {
                // Clearing drops names from a folder listed in an earlier round.
                names.clear();
                for (SFile file : browser.files) {
                    names.add(file.getName());
                }
            }
            Thread.sleep(10);
        }
        return names;
    }

    @Test
    public void homeTilesShowCountAndSizeOfEachCategory() throws Exception {
        // Photos are a.jpg (10 B) plus b.png (20 B), giving 2 files and 30 B.
        assertEquals("2 files, 30 B", count(tile(R.string.drawer_photos)));
        assertEquals("1 file, 40 B", count(tile(R.string.drawer_audio)));
        assertEquals("1 file, 70 B", count(tile(R.string.drawer_apks)));
    }

    @Test
    public void aTileAndTheStorageCardOpenTheirListAgainAfterBack() throws Exception {
        // The same path is run twice, to show the list opens again after going back.
        for (int i = 0; i < 2; i++) {
            tile(R.string.drawer_photos).performClick();
            assertEquals(Set.of("Camera"), listed(Set.of("Camera")));
            activity.onBackPressed();
        }
        for (int i = 0; i < 2; i++) {
            tile(R.string.drawer_photos); // home is shown again
            ((ViewGroup) activity.findViewById(R.id.storage_list)).getChildAt(0).performClick();
            assertEquals(Set.of("DCIM", "Music", "Download"), listed(Set.of("DCIM", "Music", "Download")));
            activity.onBackPressed();
        }
    }

    @Test
    public void imagesScreenListsFoldersThenTheirImages() throws Exception {
        // The photos category lists the folders that hold images, here only Camera.
        activity.drawerController.openStorage(new UniqueStorageDevice(SType.PHOTO, "/", null));
        assertEquals(Set.of("Camera"), listed(Set.of("Camera")));
        FileBrowserFragment browser = activity.getFileBrowserFragment();
        // Opening a folder row of the category lists that folder's images.
        browser.openFile(browser.files.get(0), null, 0);
        assertEquals(Set.of("a.jpg", "b.png"), listed(Set.of("a.jpg", "b.png")));
    }

    /** Types a name into the toolbar's search field and submits it. */
    private MenuItem search(String query) {
        MenuItem item = activity.toolbar.getMenu().findItem(R.id.search);
        // The action view must be expanded before the query is set; the true argument submits it.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        return item;
    }

    private void browse(String path) throws InterruptedException {
        activity.drawerController.createFileSystemFragment(StorageTabs.getOrCreateTab(
                new UniqueStorageDevice(SType.INTERNAL, new File(storage, path).getPath(), null)));
        // Waiting for the root listing makes a search start from a loaded folder; only the empty
        // path gives these three folders.
        listed(Set.of("DCIM", "Music", "Download"));
    }

    @Test
    public void toolbarSearchListsMatchingFilesBelowTheFolderUntilClosed() throws Exception {
        browse("");
        MenuItem field = search("a");
        // Names containing "a" below the root: Camera, a.jpg, Download and app.apk. DCIM, Music,
        // b.png, notes.txt and t1.mp3 are left out.
        Set<String> found = Set.of("Camera", "a.jpg", "Download", "app.apk");
        assertEquals(found, listed(found));
        // Collapsing the search field brings back the folder's own listing.
        field.collapseActionView();
        assertEquals(Set.of("DCIM", "Music", "Download"), listed(Set.of("DCIM", "Music", "Download")));
    }

    @Test
    public void toolbarSearchOfSubfoldersWalksTheStorage() throws Exception {
        write("Music/Live/late.mp3", 5); // not indexed yet: only the walk sees it
        browse("");
        // deepSearch is chosen before searching, so the search walks subfolders and finds late.mp3
        // in Music/Live.
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.deepSearch));
        search("late");
        assertEquals(Set.of("late.mp3"), listed(Set.of("late.mp3")));
    }

    @Test
    public void toolbarSearchInACategoryFindsOnlyItsType() throws Exception {
        write("Download/late.apk", 5); // not indexed: found by the walk, filtered by type
        write("Music/late.mp3", 5);
        // The APK category lists only app.apk at first, since the new files are not indexed.
        activity.drawerController.openStorage(new UniqueStorageDevice(SType.APK, "/", null));
        listed(Set.of("app.apk"));
        activity.onOptionsItemSelected(activity.toolbar.getMenu().findItem(R.id.deepSearch));
        search("late");
        assertEquals(Set.of("late.apk"), listed(Set.of("late.apk")));
    }

    @Test
    public void anOpenedFileIsListedInQuickAccess() throws Exception {
        activity.drawerController.createFileSystemFragment(StorageTabs.getOrCreateTab(
                new UniqueStorageDevice(SType.INTERNAL, new File(storage, "Download").getPath(), null)));
        listed(Set.of("app.apk", "notes.txt"));
        FileBrowserFragment browser = activity.getFileBrowserFragment();
        // The listing's order is not fixed, so the index of app.apk is chosen by its name.
        browser.openFile(browser.files.get(browser.files.get(0).getName().equals("app.apk") ? 0 : 1), null, 0);
        activity.drawerController.openStorage(new UniqueStorageDevice(SType.QUICK_ACCESS, "/", null));
        assertEquals(Set.of("app.apk"), listed(Set.of("app.apk")));
    }
}
