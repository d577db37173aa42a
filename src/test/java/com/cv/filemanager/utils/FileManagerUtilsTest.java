package com.cv.filemanager.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileManagerUtilsTest {

    @Test
    public void pathsJoinWithOneSlashAndSplitAtTheLastOne() {
        // Slashes at the join collapse to one, and a missing slash is added. Joining "/" to a
        // share root keeps a trailing slash.
        assertEquals("/sdcard/Download", FileManagerUtils.joinPaths("/sdcard/", "/Download"));
        assertEquals("/sdcard/Download", FileManagerUtils.joinPaths("/sdcard", "Download"));
        assertEquals("smb://host/share/", FileManagerUtils.joinPaths("smb://host/share", "/"));
        // A trailing slash is ignored when the parent is taken, and the parent of a top-level
        // folder is "/".
        assertEquals("/sdcard", FileManagerUtils.getParentPath("/sdcard/Download/"));
        assertEquals("/", FileManagerUtils.getParentPath("/sdcard"));
        assertEquals("b.TXT", FileManagerUtils.getFileName("/a/b.TXT"));
        // With true the extension is lower-cased. A dot that appears only in a folder name gives
        // no extension.
        assertEquals("txt", FileManagerUtils.getFileExtension("/a/b.TXT", true));
        assertEquals("", FileManagerUtils.getFileExtension("/a.d/noext", true));
    }
}
