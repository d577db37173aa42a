/*
 * Runs DeleteIntentService.execute on a DeleteRequest built from a local storage and from files
 * picked by name at its top level. Each test then checks the disk, the request's count and
 * progress, and the FileEvents posted on the EventBus. The test object registers itself as a
 * subscriber in setUp and collects every FileEvent in events; it unregisters after each test so no
 * later event reaches a finished instance. The folder holds docs/sub/c.txt, a.txt and keep.txt: a
 * nested folder, a file and a file that must survive.
 */
package com.cv.filemanager.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.FileEvent;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Delete of chosen files (row menu, selection bar) on internal storage.
 */
@RunWith(RobolectricTestRunner.class)
public class DeleteIntentServiceTest {

    /**
     * Filled by onFileEvent in arrival order.
     */
    private final List<FileEvent> events = new ArrayList<>();
    private File dir;
    private AbstractFileSystem fs;

    @Subscribe
    public void onFileEvent(FileEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "delete-test");
        new File(dir, "docs/sub").mkdirs();
        // Opening and closing an output stream creates an empty file.
        new FileOutputStream(new File(dir, "docs/sub/c.txt")).close();
        new FileOutputStream(new File(dir, "a.txt")).close();
        new FileOutputStream(new File(dir, "keep.txt")).close();
        fs = new LocalFileSystem(new UniqueStorageDevice(SType.INTERNAL, dir.getPath(), null));
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Keeps the listing order and adds an entry once for each matching name; names that are not
     * present are skipped without error.
     */
    private ArrayList<SFile> pick(String... names) throws Exception {
        ArrayList<SFile> picked = new ArrayList<>();
        for (SFile f : fs.listFiles(fs.history.getCurrentFile())) {
            for (String name : names) {
                if (name.equals(f.getName())) {
                    picked.add(f);
                }
            }
        }
        return picked;
    }

    @Test
    public void deletesFilesAndFoldersWithTheirContents() throws Exception {
        DeleteIntentService.DeleteRequest request =
                new DeleteIntentService.DeleteRequest(fs, pick("docs", "a.txt"));

        assertTrue(DeleteIntentService.execute(request));

        assertFalse(new File(dir, "docs").exists());
        assertFalse(new File(dir, "a.txt").exists());
        assertTrue(new File(dir, "keep.txt").exists());
        // deletedCount counts the two chosen entries, not the folder and file nested inside docs.
        assertEquals(2, request.deletedCount);
        assertEquals(100, request.getProgress());
        // only the chosen files are announced, so the list drops exactly their rows
        assertEquals(2, events.size());
        assertEquals(FileEvent.FileEventType.DELETED, events.get(0).getType());
    }

    @Test
    public void aCancelStopsBeforeTheNextFile() throws Exception {
        DeleteIntentService.DeleteRequest request =
                new DeleteIntentService.DeleteRequest(fs, pick("docs", "a.txt"));
        // Cancelled before execute, so the nested file must still exist, while the request still
        // reports itself finished.
        request.cancel();

        assertFalse(DeleteIntentService.execute(request));

        assertTrue(new File(dir, "docs/sub/c.txt").exists());
        assertTrue(request.isFinished());
    }

    @Test
    public void aFileAlreadyGoneFailsWithAMessage() throws Exception {
        DeleteIntentService.DeleteRequest request =
                new DeleteIntentService.DeleteRequest(fs, pick("a.txt"));
        // The file is removed after it was picked, so the request refers to a file that is already
        // gone.
        new File(dir, "a.txt").delete();

        assertFalse(DeleteIntentService.execute(request));

        assertNotNull(request.getErrorMessage());
    }
}
