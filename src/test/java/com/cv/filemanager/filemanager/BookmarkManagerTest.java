/*
 * Checks the static bookmark list of BookmarkManager: default seeding, saving a bookmark for a
 * path, renaming and removing. Seeding must skip a default the user has removed, so a second
 * addDefaultBookmarks after removing DCIM does not bring it back.
 */
package com.cv.filemanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cv.filemanager.database.Bookmarks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BookmarkManagerTest {

    /**
     * Maps bookmarks to their names in list order, so the assertions compare order as well as
     * content.
     */
    private static List<String> names(List<Bookmarks> list) {
        List<String> names = new ArrayList<>();
        for (Bookmarks b : list) {
            names.add(b.name);
        }
        return names;
    }

    @Test
    public void defaultsAreSeededOnceAndEachCanBeRemoved() {
        BookmarkManager.addDefaultBookmarks();
        ArrayList<Bookmarks> list = BookmarkManager.getBookmarks();
        assertEquals(Arrays.asList("Download", "DCIM", "Movies", "Pictures"), names(list));
        // The default at index 1, DCIM, must point to the DCIM folder directly under the external
        // storage root.
        assertEquals(Environment.getExternalStorageDirectory() + "/DCIM",
                list.get(1).browserHistory.getCurrentFile().getPath());

        BookmarkManager.removeBookmark(null, list.get(1));
        BookmarkManager.addDefaultBookmarks();
        assertEquals(Arrays.asList("Download", "Movies", "Pictures"),
                names(BookmarkManager.getBookmarks()));
    }

    @Test
    public void savedRenamedAndRemovedBookmarksAreKept() {
        String music = Environment.getExternalStorageDirectory() + "/Music";
        BookmarkManager.saveBookmark(BookmarkManager.bookmarkForPath(music, "Music"), null);
        Bookmarks stored = BookmarkManager.getBookmarks().get(0);
        assertEquals(music, stored.browserHistory.getCurrentFile().getPath());

        stored.name = "Songs";
        // A bare Robolectric activity is built for the call. Afterwards the list must show only
        // "Songs", so the rename replaces the entry rather than adding one.
        BookmarkManager.updateBookmark(
                org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get(),
                stored);
        assertEquals(Arrays.asList("Songs"), names(BookmarkManager.getBookmarks()));

        // removeBookmark is called with a null first argument, as in the first test, and must
        // leave the list empty.
        BookmarkManager.removeBookmark(null, BookmarkManager.getBookmarks().get(0));
        assertTrue(BookmarkManager.getBookmarks().isEmpty());
    }
}
