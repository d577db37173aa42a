/*
 * Runs CopyIntentService.execute directly on a CopyRequest over a local storage. The storage holds
 * src with a.txt and docs/b.txt, and dst with an older a.txt, so every test starts with one name
 * clash. The request fields pick the source and target file systems, the files, the target folder,
 * whether to move, and an optional replaceList. execute returns whether the paste succeeded and
 * leaves progress, finished state, an error message and a sticky CopyFinishedEvent behind. The
 * last test calls BaseCopyService.uniqueName on its own to show how clash names are built.
 */
package com.cv.filemanager.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Paste of a copy or a cut on internal storage, run the way the service runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class CopyIntentServiceTest {

    private File dir;
    private AbstractFileSystem fs;
    private SFile src;
    private SFile dst;

    @Before
    public void setUp() throws Exception {
        dir = new File(Environment.getExternalStorageDirectory(), "copy-test");
        write(new File(dir, "src/a.txt"), "new");
        write(new File(dir, "src/docs/b.txt"), "bbb");
        write(new File(dir, "dst/a.txt"), "old");
        fs = new LocalFileSystem(new UniqueStorageDevice(SType.INTERNAL, dir.getPath(), null));
        // src and dst are looked up by name, so nothing depends on the order in which the folder
        // is listed.
        src = child(fs.listFiles(fs.history.getCurrentFile()), "src");
        dst = child(fs.listFiles(fs.history.getCurrentFile()), "dst");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Linear search by exact name; returns null when no entry matches.
     */
    private static SFile child(ArrayList<SFile> files, String name) {
        for (SFile f : files) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    private CopyIntentService.CopyRequest request(boolean move) throws Exception {
        CopyIntentService.CopyRequest request = new CopyIntentService.CopyRequest();
        request.source = fs;
        // The children of src are a.txt and the folder docs, so every paste covers both a plain
        // file and a folder with contents.
        request.files = fs.listFiles(src);
        request.move = move;
        // Source and target are the same file system here, so copy and cut both stay on internal
        // storage.
        request.targetState = fs;
        request.targetFolder = dst;
        return request;
    }

    @Test
    public void copyGivesAClashANumberedName() throws Exception {
        CopyIntentService.CopyRequest request = request(false);

        assertTrue(new CopyIntentService().execute(request));

        assertEquals("old", read(new File(dir, "dst/a.txt")));
        // With no replaceList, the clashing a.txt keeps its old content and the new copy gets the
        // number before the extension. docs has no clash, so it is copied with its contents under
        // its own name.
        assertEquals("new", read(new File(dir, "dst/a 2.txt")));
        assertEquals("bbb", read(new File(dir, "dst/docs/b.txt")));
        assertTrue(new File(dir, "src/a.txt").exists());
        assertTrue(request.finished);
        assertEquals(100, request.getProgress());
        CopyIntentService.CopyFinishedEvent event =
                EventBus.getDefault().getStickyEvent(CopyIntentService.CopyFinishedEvent.class);
        assertNotNull(event);
        assertTrue(event.request.isSuccess());
    }

    @Test
    public void cutMovesTheFilesOut() throws Exception {
        assertTrue(new CopyIntentService().execute(request(true)));

        // A cut empties src of both the file and the folder, while the clash is still resolved by
        // renaming.
        assertEquals(Arrays.asList(), Arrays.asList(new File(dir, "src").list()));
        assertEquals("new", read(new File(dir, "dst/a 2.txt")));
        assertEquals("bbb", read(new File(dir, "dst/docs/b.txt")));
    }

    @Test
    public void replaceLeavesOneFileAndTheRootAlone() throws Exception {
        String rootPath = fs.getRoot().getPath();
        CopyIntentService.CopyRequest request = request(false);
        // Listing dst yields the existing a.txt. Putting it in replaceList makes the paste
        // overwrite it instead of adding a numbered copy.
        request.replaceList = new ArrayList<>(Arrays.asList(child(fs.listFiles(dst), "a.txt")));

        assertTrue(new CopyIntentService().execute(request));

        assertEquals("new", read(new File(dir, "dst/a.txt")));
        assertFalse(new File(dir, "dst/a 2.txt").exists());
        // The file system's root path must be the same after a replace as before it.
        assertEquals(rootPath, fs.getRoot().getPath());
    }

    @Test
    public void aCancelledRequestCopiesNothing() throws Exception {
        CopyIntentService.CopyRequest request = request(false);
        request.cancel();

        assertFalse(new CopyIntentService().execute(request));

        assertFalse(new File(dir, "dst/a 2.txt").exists());
        assertTrue(request.isCancelled());
        // A cancel is not treated as an error, so no message is set.
        assertNull(request.getErrorMessage());
    }

    @Test
    public void aMissingSourceFailsWithAMessage() throws Exception {
        CopyIntentService.CopyRequest request = request(false);
        // a.txt is deleted after the request listed it, so the request holds an entry whose file
        // no longer exists on disk.
        new File(dir, "src/a.txt").delete();

        assertFalse(new CopyIntentService().execute(request));

        assertTrue(request.isFinished());
        assertNotNull(request.getErrorMessage());
    }

    @Test
    public void namesWithoutExtensionGetTheNumberAtTheEnd() {
        ArrayList<SFile> existing = new ArrayList<>(Arrays.asList(
                new SFile().setName("readme").setType(SFile.Type.FILE),
                new SFile().setName("a.b.txt").setType(SFile.Type.FILE)));

        // Both names already exist in the list, so numbered names are expected. Without an
        // extension the number goes at the end. With several dots only the last one starts the
        // extension, so a.b.txt becomes a.b 2.txt.
        assertEquals("readme 2",
                BaseCopyService.uniqueName(new SFile().setName("readme").setType(SFile.Type.FILE), existing));
        assertEquals("a.b 2.txt",
                BaseCopyService.uniqueName(new SFile().setName("a.b.txt").setType(SFile.Type.FILE), existing));
    }
}
