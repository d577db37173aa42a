/*
 * Exercises the media category file systems on a media index built from files written to external
 * storage. setUp writes nine files of known sizes, with modification times that grow with size,
 * and then registers MediaStoreStandIn under its authority so the index sees them. Image and video
 * categories list buckets (parent folders) first and files inside a bucket next. Audio lists fixed
 * Tracks and Albums nodes. The flat categories list files straight away. The tests also cover the
 * quick-access history, deleting from a bucket, renaming a track, searching at the images root,
 * the recent-files count and cancelling a search walk.
 */
package com.cv.filemanager.filemanager.media;

import android.os.Environment;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.smb.MimeTypes;
import com.cv.filemanager.stubs.MediaStoreStandIn;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.KeyValueStore;
import com.cv.filemanager.utils.SFMApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The media categories over the storage's media index (the host's provider, here its stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MediaCategoriesTest {

    /**
     * Robolectric's external storage folder; every test file is written below it.
     */
    private File storage;

    @Before
    public void setUp() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        MimeTypes.refresh(); // each test has its own storage folder
        // Sizes are in bytes and are chosen so the totals below can be traced, for example the
        // Camera bucket totals 10 + 20 = 30.
        write("DCIM/Camera/a.jpg", 10);
        write("DCIM/Camera/b.png", 20);
        write("Movies/Trip/m.mp4", 30);
        write("Music/Live/t1.mp3", 40);
        write("Music/Live/t2.mp3", 50);
        // A 3-byte image beside the tracks; it makes Live an image bucket and also serves as the
        // album art.
        write("Music/Live/cover.jpg", 3);
        write("Documents/d.pdf", 60);
        write("Download/app.apk", 70);
        write("Download/x.zip", 80);
        // the host indexes the storage when it is mounted
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
    }

    /**
     * Creates any missing parents, writes size zero bytes and stamps the time, so the size decides
     * both length and age.
     */
    private File write(String path, int size) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        // Each byte adds one minute; for example x.zip (80) gets the base plus 4,800,000 ms and is
        // the newest file.
        file.setLastModified(1_600_000_000_000L + size * 60_000L); // the bigger, the newer
        return file;
    }

    private static SFile root(AbstractFileSystem fs) {
        return fs.history.getCurrentFile();
    }

    /**
     * A sorted set of names, so tests compare contents without relying on the order of the list.
     */
    private static Set<String> names(List<SFile> files) {
        Set<String> names = new TreeSet<>();
        for (SFile file : files) {
            names.add(file.getName());
        }
        return names;
    }

    /**
     * Throws with the available names instead of returning null, so a failing lookup shows what
     * was listed.
     */
    private static SFile named(List<SFile> files, String name) {
        for (SFile file : files) {
            if (name.equals(file.getName())) {
                return file;
            }
        }
        throw new AssertionError(name + " not in " + names(files));
    }

    @Test
    public void imagesListBucketsThenTheirImages() throws Exception {
        ImageCategory images = new ImageCategory(new UniqueStorageDevice(SType.PHOTO, "/", null));
        ArrayList<SFile> buckets = images.listFiles(root(images));
        // Live appears because cover.jpg under Music/Live is an image, and Movies is absent
        // because it holds no image.
        assertEquals(new TreeSet<>(List.of("Camera", "Live")), names(buckets));
        SFile camera = named(buckets, "Camera");
        // A bucket's size is the sum of its images: 10 for a.jpg plus 20 for b.png.
        assertEquals(30, camera.getSize());
        assertEquals(new TreeSet<>(List.of("a.jpg", "b.png")), names(images.listFiles(camera)));
    }

    @Test
    public void videosAreListedByFolder() throws Exception {
        VideoFolder videos = new VideoFolder(new UniqueStorageDevice(SType.VIDEO, "/", null));
        SFile trip = named(videos.listFiles(root(videos)), "Trip");
        assertEquals(new TreeSet<>(List.of("m.mp4")), names(videos.listFiles(trip)));
    }

    @Test
    public void audioListsTracksAndAlbumsWithTheirArt() throws Exception {
        AudioCategory audio = new AudioCategory(new UniqueStorageDevice(SType.AUDIO, "/", null));
        ArrayList<SFile> nodes = audio.listFiles(root(audio));
        // Only the two mp3 files are tracks; cover.jpg in the same folder is not listed.
        assertEquals(new TreeSet<>(List.of("t1.mp3", "t2.mp3")), names(audio.listFiles(named(nodes, "Tracks"))));
        SFile album = named(audio.listFiles(named(nodes, "Albums")), "Live");
        ArrayList<SFile> tracks = audio.listFiles(album);
        assertEquals(new TreeSet<>(List.of("t1.mp3", "t2.mp3")), names(tracks));
        // no embedded picture: the cover image beside the tracks
        try (InputStream art = audio.openThumbnailStream(tracks.get(0), 96, 96)) {
            // The art stream has the 3 bytes of cover.jpg, which shows the image beside the tracks
            // was used.
            assertEquals(3, art.available());
        }
    }

    @Test
    public void flatCategoriesListTheirFiles() throws Exception {
        // Each category lists only its own kind: the pdf, the apk and the zip respectively.
        assertEquals(Set.of("d.pdf"), names(listRoot(new DocumentCategory(device(SType.DOCUMENTS)))));
        assertEquals(Set.of("app.apk"), names(listRoot(new VideoCategory(device(SType.APK)))));
        assertEquals(Set.of("x.zip"), names(listRoot(new ArchiveCategory(device(SType.COMPRESSED)))));
    }

    private static UniqueStorageDevice device(SType type) {
        return new UniqueStorageDevice(type, "/", null);
    }

    private static ArrayList<SFile> listRoot(AbstractFileSystem fs) throws Exception {
        return fs.listFiles(root(fs));
    }

    @Test
    public void quickAccessListsTheOpenedFilesThatStillExist() throws Exception {
        // Writes straight into the history table that HistoryFolder reads.
        KeyValueStore history = new KeyValueStore(SFMApp.getAppContext(), "KEY_VALUE_PAIR_DB");
        history.addValue(new File(storage, "Documents/d.pdf").getPath(), KeyValueStore.HISTORY_TABLE);
        // A path with no file behind it; the listing must drop it.
        history.addValue(new File(storage, "gone.txt").getPath(), KeyValueStore.HISTORY_TABLE);
        HistoryFolder quickAccess = new HistoryFolder(device(SType.QUICK_ACCESS));
        ArrayList<SFile> files = listRoot(quickAccess);
        assertEquals(Set.of("d.pdf"), names(files));

        // removing an entry keeps the file unless asked to delete it
        quickAccess.deleteItem(files.get(0), false);
        assertTrue(listRoot(quickAccess).isEmpty());
        assertTrue(new File(storage, "Documents/d.pdf").exists());
    }

    @Test
    public void deleteFromABucketRemovesFileAndIndexRow() throws Exception {
        ImageCategory images = new ImageCategory(device(SType.PHOTO));
        SFile camera = named(images.listFiles(root(images)), "Camera");
        // Deletes through the category, so the file goes from disk and its index row goes as well.
        images.deleteFile(named(images.listFiles(camera), "a.jpg"), false, false);
        assertFalse(new File(storage, "DCIM/Camera/a.jpg").exists());
        assertEquals(Set.of("b.png"), names(images.listFiles(camera)));
        // The bucket total drops from 30 to 20, since only b.png is left.
        assertEquals(20, named(images.listFiles(root(images)), "Camera").getSize());
    }

    @Test
    public void renamedTrackIsListedUnderItsNewName() throws Exception {
        AudioCategory audio = new AudioCategory(device(SType.AUDIO));
        SFile tracks = named(audio.listFiles(root(audio)), "Tracks");
        audio.rename(named(audio.listFiles(tracks), "t1.mp3"), new SFile().setName("intro.mp3"), false, false);
        assertTrue(new File(storage, "Music/Live/intro.mp3").exists());
        // the app's media scanner updates the index in the background
        for (int i = 0; i < 100 && !names(audio.listFiles(tracks)).contains("intro.mp3"); i++) {
            Thread.sleep(50);
        }
        assertEquals(Set.of("intro.mp3", "t2.mp3"), names(audio.listFiles(tracks)));
    }

    @Test
    public void fixedAudioNodesCannotBeDeleted() throws Exception {
        AudioCategory audio = new AudioCategory(device(SType.AUDIO));
        try {
            // Albums is one of the fixed root nodes; deleting it throws SFMException and removes
            // no file under it.
            audio.deleteItem(named(audio.listFiles(root(audio)), "Albums"), false);
            fail();
        } catch (SFMException expected) {
            assertTrue(new File(storage, "Music/Live/t1.mp3").exists());
        }
    }

    @Test
    public void searchByNameAtTheImagesRootFindsBucketsThenImages() throws Exception {
        ImageCategory images = new ImageCategory(device(SType.PHOTO));
        // Written after the index was set up, so only a walk of the storage can find it.
        write("Pictures/Cam2/cam.gif", 5); // not indexed: only the storage walk sees it
        SearchCriteria byName = new SearchCriteria("cam");
        byName.setLocation(root(images));
        // A non-recursive search at the images root matches bucket names: Camera contains "cam",
        // while Live does not, and Cam2 is not indexed.
        assertEquals(Set.of("Camera"), names(images.searchFiles(byName)));

        SearchCriteria walk = new SearchCriteria("cam");
        walk.setLocation(root(images));
        walk.setRecursive(true);
        // The recursive walk returns cam.gif only, not the Camera or Cam2 folders.
        assertEquals(Set.of("cam.gif"), names(images.searchFiles(walk)));
    }

    @Test
    public void recentFilesListTheNewestUpToTheSetCount() throws Exception {
        // as the settings screen stores a new count
        SFMApp.getInstance().getPrefs().put("recent_files_count", 2);
        // Clears the cached count so the recent list reads the value just stored instead of an
        // older one.
        FileManagerUtils.cachedRecentFilesCount = null;
        ArrayList<SFile> recent = listRoot(new MediaStoreFolder(device(SType.RECENT_FILES)));
        // The two newest by modification time: x.zip (80 minutes) before app.apk (70 minutes).
        assertEquals(List.of("x.zip", "app.apk"), List.of(recent.get(0).getName(), recent.get(1).getName()));
        assertEquals(2, recent.size());
    }

    @Test
    public void cancellingASearchStopsTheWalk() throws Exception {
        final LocalFileSystem internal = new LocalFileSystem(
                new UniqueStorageDevice(SType.INTERNAL, storage.getPath(), null));
        SearchCriteria all = new SearchCriteria("");
        all.setLocation(root(internal));
        all.setDirectory(storage.getPath());
        all.setRecursive(true);
        // the user cancels as soon as the first file is found
        all.setNameFilter(name -> {
            internal.reset();
            return true;
        });
        assertEquals(1, internal.searchRecursively(all).size());
    }
}
