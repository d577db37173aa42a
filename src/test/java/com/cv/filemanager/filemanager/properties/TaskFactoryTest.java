/*
 * Exercises TaskFactory's properties and selection-info dialogs on a MainActivity. setUp writes
 * docs/a.txt (10 bytes), docs/sub/b.txt (30) and c.txt (5) into a new folder for each run, and
 * gets that folder's tab from StorageTabs. A folder's size and count are worked out in the
 * background and added to the dialog's PropertyAdapter after it opens, so rows() idles the main
 * looper until the expected number of rows appears. A file's rows are all present at once, and
 * cancelling a folder's dialog must leave its rows as they were when it opened.
 */
package com.cv.filemanager.filemanager.properties;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.database.ProBean;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.StorageTabs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The properties dialog of a file, of a folder, and the info on a selection.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskFactoryTest {

    private MainActivity activity;
    private AbstractFileSystem fs;
    private SFile root;

    @Before
    public void setUp() throws Exception {
        // The nanoTime suffix gives each run its own folder, so the tab and its listing start with
        // only these files.
        File dir = new File(Environment.getExternalStorageDirectory(), "props-" + System.nanoTime());
        new File(dir, "docs/sub").mkdirs();
        write(new File(dir, "docs/a.txt"), 10);
        write(new File(dir, "docs/sub/b.txt"), 30);
        write(new File(dir, "c.txt"), 5);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fs = StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, dir.getPath(), null));
        root = fs.history.getCurrentFile();
    }

    private static void write(File f, int size) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
    }

    /**
     * Lists the root again on each call and returns the entry with that name, or null.
     */
    private SFile child(String name) throws Exception {
        for (SFile f : fs.listFiles(root)) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        return null;
    }

    /** The rows of the open dialog once the background count added its row. */
    private List<ProBean> rows(int expected) throws InterruptedException {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        PropertyAdapter adapter = (PropertyAdapter) dialog.getRecyclerView().getAdapter();
        for (int i = 0; i < 500 && adapter.getItemCount() < expected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return adapter.items;
    }

    private static String value(List<ProBean> rows, String name) {
        for (ProBean row : rows) {
            if (name.equals(row.getNameField())) {
                return row.getValueField();
            }
        }
        return null;
    }

    @Test
    public void aFolderGetsItsSizeAndFileCountInTheBackground() throws Exception {
        TaskFactory.showProperties(activity, fs, child("docs"));

        // A folder starts with 5 rows; the background count adds the sixth and fills in the size.
        List<ProBean> rows = rows(6);

        assertEquals(activity.getString(R.string.dfm_file_folder_name), value(rows, activity.getString(R.string.type)));
        assertEquals("2", value(rows, activity.getString(R.string.contains)));
        // The size is 10 + 30 = 40 bytes, counting the file inside sub, formatted the way the
        // dialog formats it.
        assertEquals(android.text.format.Formatter.formatFileSize(activity, 40),
                value(rows, activity.getString(R.string.size)));
    }

    @Test
    public void aFolderCountCancelledWithTheDialogChangesNoRow() throws Exception {
        TaskFactory.showProperties(activity, fs, child("docs"));
        ShadowDialog.getLatestDialog().cancel();
        // Waits for the background count to end after the cancel, then idles so any posted update
        // would have run before the check.
        TaskFactory.sizeTask.getTask().waitForCompletion();
        shadowOf(Looper.getMainLooper()).idle();

        List<ProBean> rows = rows(0);
        // Still the 5 rows the dialog opened with, with the size row left at its loading text.
        assertEquals(5, rows.size());
        assertEquals(activity.getString(R.string.cmnstr_loading), value(rows, activity.getString(R.string.size)));
    }

    @Test
    public void aFileShowsItsSizeAtOnce() throws Exception {
        TaskFactory.showProperties(activity, fs, child("c.txt"));

        List<ProBean> rows = rows(5);

        assertEquals(5, rows.size());
        assertEquals(child("c.txt").getPath(), value(rows, activity.getString(R.string.path)));
        // A file's size comes from its own SFile, so no background row is needed and 5 rows appear
        // at once.
        assertEquals(child("c.txt").getFormatedSize(), value(rows, activity.getString(R.string.size)));
    }

    @Test
    public void aSelectionShowsItsCountAndTotal() throws Exception {
        TaskFactory.showSelectionInfo(activity, fs, new ArrayList<>(Arrays.asList(child("docs"), child("c.txt"))));

        List<ProBean> rows = rows(3);

        // Two entries selected; the total size is 10 + 30 from docs plus 5 from c.txt, which is
        // 45.
        assertEquals("2", value(rows, activity.getString(R.string.selected)));
        assertEquals("3", value(rows, activity.getString(R.string.contains)));
        assertEquals(android.text.format.Formatter.formatFileSize(activity, 45),
                value(rows, activity.getString(R.string.size)));
    }
}
