/*
 * Checks two static helpers of this package: the storage volume list built by MimeTypes and
 * LIKE-pattern escaping in SqlEscaper.
 */
package com.cv.filemanager.smb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.cv.filemanager.adapter.FolderScope;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MimeTypesTest {

    @Test
    public void primaryStorageIsTheFirstVolume() {
        // refresh() drops any volume list kept from before, so the list is built from this test's
        // environment.
        MimeTypes.refresh();
        List<FolderScope> volumes = MimeTypes.getStorageVolumes(RuntimeEnvironment.getApplication());
        FolderScope first = volumes.get(0);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), first.getPath());
        assertTrue(first.isPrimary());
        assertTrue(first.getDescription().length() > 0);
    }

    @Test
    public void likeWildcardsAndTheEscapeCharAreEscaped() {
        // '/' is the escape character, and each %, _ and / gets a '/' in front, so "50% off_a/b"
        // becomes "50/% off/_a//b".
        assertEquals("50/% off/_a//b", SqlEscaper.escapeLike("50% off_a/b"));
    }
}
