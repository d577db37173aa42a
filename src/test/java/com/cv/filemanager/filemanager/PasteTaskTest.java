/*
 * Checks PasteTask.findClashes on a small local tree, without ever running the copy. setUp builds
 * the folders and files and opens a LocalFileSystem over them. child finds entries by listing
 * them. request wraps one entry and a target folder into a CopyRequest whose source and target are
 * the same file system.
 */
package com.cv.filemanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Environment;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.operation.CopyIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The checks of a paste before it runs: names that clash in the target, a folder into itself.
 */
@RunWith(RobolectricTestRunner.class)
public class PasteTaskTest {

    private AbstractFileSystem fs;
    private SFile root;

    @Before
    public void setUp() throws Exception {
        // The tree is a.txt, other/a.txt and the empty folders docs/sub; a.txt exists twice so
        // that copying the root one into other clashes.
        File dir = new File(Environment.getExternalStorageDirectory(), "paste-test");
        new File(dir, "docs/sub").mkdirs();
        new File(dir, "other").mkdirs();
        new FileOutputStream(new File(dir, "a.txt")).close();
        new FileOutputStream(new File(dir, "other/a.txt")).close();
        fs = new LocalFileSystem(new UniqueStorageDevice(SType.INTERNAL, dir.getPath(), null));
        // The file system's history starts at the device's path, so its current file is the tree's
        // root folder.
        root = fs.history.getCurrentFile();
    }

    /**
     * Lists the folder through the file system and returns the entry with that name, or null when
     * there is none.
     */
    private SFile child(SFile folder, String name) throws Exception {
        for (SFile f : fs.listFiles(folder)) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    private CopyIntentService.CopyRequest request(SFile file, SFile target) {
        CopyIntentService.CopyRequest request = new CopyIntentService.CopyRequest();
        request.source = fs;
        request.files = new ArrayList<>();
        request.files.add(file);
        request.targetState = fs;
        request.targetFolder = target;
        return request;
    }

    @Test
    public void findsTheEntriesOfTheSameNameInTheTarget() throws Exception {
        SFile other = child(root, "other");

        // The root's a.txt copied into other, which holds its own a.txt, gives one clash; the
        // entry returned is the target's, not the source's.
        ArrayList<SFile> clashes = PasteTask.findClashes(request(child(root, "a.txt"), other));

        assertEquals(1, clashes.size());
        assertEquals(child(other, "a.txt").getPath(), clashes.get(0).getPath());
    }

    @Test
    public void aCopyIntoItsOwnFolderIsNoClash() throws Exception {
        // A file pasted into the folder it comes from does not count as clashing with itself.
        assertTrue(PasteTask.findClashes(request(child(root, "a.txt"), root)).isEmpty());
    }

    @Test
    public void aFolderCannotGoIntoItself() throws Exception {
        SFile docs = child(root, "docs");
        try {
            // docs would be copied into docs/sub, a folder inside itself; findClashes must throw
            // rather than return.
            PasteTask.findClashes(request(docs, child(docs, "sub")));
            fail();
        } catch (SFMException e) {
            assertEquals(ResourceUtils.getString(com.cv.filemanager.R.string.paste_into_itself),
                    e.getMessage());
        }
    }
}
