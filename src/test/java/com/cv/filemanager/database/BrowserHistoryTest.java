/*
 * Tests BrowserHistory as a stack of visited folders, and its Parcelable round trip. dir() builds
 * directory SFiles whose id and path are the given path.
 */
package com.cv.filemanager.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserHistoryTest {

    private static SFile dir(String path) {
        // The name is the last path segment; for "/sdcard/a/b" it is "b".
        return new SFile().setId(path).setPath(path).setName(path.substring(path.lastIndexOf('/') + 1))
                .setType(SFile.Type.DIRECTORY).setLocationType(SType.INTERNAL);
    }

    @Test
    public void backStepsAndBreadcrumbsFollowTheVisitedFolders() {
        BrowserHistory history = new BrowserHistory();
        history.addState(dir("/sdcard"));
        history.addState(dir("/sdcard/a"));
        // Adding the current folder again does not grow the history: five adds leave four states.
        history.addState(dir("/sdcard/a"));
        history.addState(dir("/sdcard/a/b"));
        history.addState(dir("/sdcard/a/b/c"));
        assertEquals(4, history.getStateSize());
        // getAllHistory's first element is the most recently added folder.
        assertEquals("/sdcard/a/b/c", history.getAllHistory().getFirst().getPath());

        // Removing up to /sdcard/a drops the later folders and leaves /sdcard and /sdcard/a.
        history.removeUpToPath(dir("/sdcard/a"));
        assertEquals("/sdcard/a", history.getCurrentFile().getPath());
        // popHistory returns the folder before the current one, then null once none is left, and
        // the size drops to 0.
        assertEquals("/sdcard", history.popHistory().getPath());
        assertNull(history.popHistory());
        assertEquals(0, history.getStateSize());
    }

    @Test
    public void parcelKeepsOrderAndFileDetails() {
        BrowserHistory history = new BrowserHistory();
        history.addState(dir("/sdcard"));
        history.addState(dir("/sdcard/Music").putExtra("FOLDER_SIZE", "3 MB").setSize(42));

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(history, 0);
        // The read position must be reset to the start before the history is read back.
        parcel.setDataPosition(0);
        BrowserHistory back = parcel.readParcelable(BrowserHistory.class.getClassLoader());
        parcel.recycle();

        assertEquals(history.getAllHistory(), back.getAllHistory());
        SFile music = back.getCurrentFile();
        assertEquals("3 MB", music.getExtra("FOLDER_SIZE", null));
        assertEquals(42, music.getSize());
        assertEquals(SFile.Type.DIRECTORY, music.getType());
    }
}
