/*
 * Exercises LocalFileSystem, through the AbstractFileSystem API, on a folder under Robolectric's
 * external storage directory. setUp creates three entries (folder docs, file a.txt, hidden file
 * .hidden), builds the file system on an INTERNAL device rooted there, and registers this test on
 * the default EventBus. Each test lists the root first, so the file system keeps a cached listing,
 * and then performs one operation. It checks the result on disk, in getCachedFiles, and in the
 * FileEvent objects collected by onFileEvent. Failing operations must leave the disk, the cache
 * and the event list unchanged.
 */
package com.cv.filemanager.filemanager.folder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.FileEvent;
import com.cv.filemanager.filemanager.SFMException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Internal storage on a temporary folder, driven through AbstractFileSystem's operations.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {

    /**
     * FileEvents posted during a test, in the order they were delivered.
     */
    private final List<FileEvent> events = new ArrayList<>();
    private File dir;
    private AbstractFileSystem fs;
    private SFile root;

    @Subscribe
    public void onFileEvent(FileEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws IOException {
        dir = new File(Environment.getExternalStorageDirectory(), "storage-test");
        new File(dir, "docs").mkdirs();
        new FileOutputStream(new File(dir, "a.txt")).close();
        new FileOutputStream(new File(dir, ".hidden")).close();
        // The device path is the test folder, so the history's current file, the root, is that
        // folder.
        fs = new LocalFileSystem(new UniqueStorageDevice(SType.INTERNAL, dir.getPath(), null));
        root = fs.history.getCurrentFile();
        // Registered last, so only events from the test's own operations reach the list.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregisters so this instance gets no events from later tests that use the default bus.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds an entry by name, or returns null, which lets tests assert that an entry is absent.
     */
    private SFile child(List<SFile> files, String name) {
        for (SFile file : files) {
            if (name.equals(file.getName())) {
                return file;
            }
        }
        return null;
    }

    @Test
    public void listsAFolderAndKeepsTheListing() throws Exception {
        ArrayList<SFile> files = fs.listFiles(root);

        // docs, a.txt and .hidden: the hidden file is listed too, only flagged as hidden.
        assertEquals(3, files.size());
        assertTrue(child(files, "docs").isDirectory());
        assertTrue(child(files, ".hidden").isHidden());
        assertFalse(child(files, "a.txt").isHidden());
        assertEquals(new File(dir, "a.txt").getPath(), child(files, "a.txt").getPath());
        // listFiles stores its result, so the cache for the root equals the list it returned.
        assertEquals(files, fs.getCachedFiles(root));
    }

    @Test
    public void createsAFolderAndAFileAndTellsSubscribers() throws Exception {
        // Lists first so the root has a cache that creation can add to.
        fs.listFiles(root);

        SFile folder = fs.createDirectory(root, "new", true);
        SFile file = fs.createFile(root, "n.txt", true);

        assertTrue(new File(dir, "new").isDirectory());
        assertTrue(new File(dir, "n.txt").isFile());
        assertTrue(folder.isDirectory());
        // The three listed entries plus the new folder and the new file make 5 cached entries.
        assertEquals(5, fs.getCachedFiles(root).size());
        // One CREATED event per call, in call order: the folder first, then the file.
        assertEquals(2, events.size());
        assertEquals(FileEvent.FileEventType.CREATED, events.get(0).getType());
        assertEquals(folder, events.get(0).getFile());
        assertEquals(file, events.get(1).getFile());
    }

    @Test
    public void creatingAnExistingFolderFailsAndChangesNothing() throws Exception {
        fs.listFiles(root);
        try {
            fs.createDirectory(root, "docs", true);
            fail();
        } catch (SFMException.FileAlreadyExist expected) {
            // the folder is there already
        }
        // The cache still holds the original 3 entries, and no event was posted.
        assertEquals(3, fs.getCachedFiles(root).size());
        assertTrue(events.isEmpty());
    }

    @Test
    public void renamesInPlace() throws Exception {
        ArrayList<SFile> files = fs.listFiles(root);
        SFile a = child(files, "a.txt");
        // Only the new name is given; rename fills in the path next to the old file, as the
        // assertion on b.getPath() shows.
        SFile b = new SFile().setName("b.txt");

        assertTrue(fs.rename(a, b, false, true));

        assertFalse(new File(dir, "a.txt").exists());
        assertEquals(new File(dir, "b.txt").getPath(), b.getPath());
        assertTrue(new File(b.getPath()).isFile());
        ArrayList<SFile> cached = fs.getCachedFiles(root);
        assertNull(child(cached, "a.txt"));
        assertNotNull(child(cached, "b.txt"));
        // A rename is reported as MODIFIED, with the renamed SFile as its destination.
        assertEquals(FileEvent.FileEventType.MODIFIED, events.get(0).getType());
        assertEquals(b, events.get(0).getDestination());
    }

    @Test
    public void aRenamedFolderKeepsThePictureItHolds() throws Exception {
        // Three bytes written into docs before the listing, so the rename must carry the folder's
        // contents with it.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "docs/a.jpg"))) {
            out.write(new byte[]{1, 2, 3});
        }
        SFile docs = child(fs.listFiles(root), "docs");

        assertTrue(fs.rename(docs, new SFile().setName("papers"), false, true));

        // The 3-byte file is found under the new folder name with its size unchanged.
        assertEquals(3, new File(dir, "papers/a.jpg").length());
    }

    @Test
    public void renamingOntoAnExistingNameFails() throws Exception {
        SFile a = child(fs.listFiles(root), "a.txt");
        try {
            fs.rename(a, new SFile().setName("docs"), false, true);
            fail();
        } catch (SFMException.FileAlreadyExist expected) {
            // docs is taken
        }
        // The rename that failed left the source in place and posted no event.
        assertTrue(new File(dir, "a.txt").exists());
        assertTrue(events.isEmpty());
    }

    @Test
    public void deletesAFileFromDiskAndCache() throws Exception {
        SFile a = child(fs.listFiles(root), "a.txt");

        // Removes the file both from disk and from the cached root listing, and posts a DELETED
        // event.
        fs.deleteFile(a, true, false);

        assertFalse(new File(dir, "a.txt").exists());
        assertNull(child(fs.getCachedFiles(root), "a.txt"));
        assertEquals(FileEvent.FileEventType.DELETED, events.get(0).getType());
    }

    @Test
    public void writesAndReadsAFile() throws Exception {
        // Only builds the SFile for w.txt inside the root; the copy below writes the data.
        SFile target = fs.buildFile(root, "w.txt");

        // Copies the 5 bytes of "hello" into target; the size checks show the copy also updates
        // target's size.
        fs.copyFileWithProgress(null, new ByteArrayInputStream("hello".getBytes()), null, target, null);

        assertEquals(5, target.getSize());
        assertEquals(5, fs.getFileSize(target));
        try (InputStream in = fs.openStream(target)) {
            byte[] read = new byte[10];
            // A 10-byte buffer is used, so a single read returning 5 means the whole file came
            // back.
            assertEquals(5, in.read(read));
            assertEquals("hello", new String(read, 0, 5));
        }
    }
}
