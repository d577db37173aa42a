/*
 * Checks FileTypeResolver, taken from getInstance, and AudioFiles. MIME types come from the file
 * extension in any letter case, and a missing or unknown extension gives null. Directories have no
 * type even when the name looks like media. A MIME type already set on an SFile is returned
 * unchanged, and an unknown extension resolves to GENERIC_TYPE.
 */
package com.cv.filemanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.view.icons.AudioFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileTypeResolverTest {

    private final FileTypeResolver resolver = FileTypeResolver.getInstance();

    @Test
    public void typesComeFromTheExtensionInAnyCase() {
        // The upper-case JPG still maps to image/jpeg, while a path with no extension at all gives
        // null.
        assertEquals("image/jpeg", resolver.getMimeType("/sdcard/DCIM/IMG.JPG"));
        assertEquals("application/vnd.android.package-archive", resolver.getMimeTypeFromExtension("apk"));
        assertNull(resolver.getMimeType("/sdcard/notes"));
        assertNull(resolver.getMimeTypeFromExtension("qqq"));
    }

    @Test
    public void foldersHaveNoTypeAndCloudFilesKeepTheirs() {
        SFile dir = new SFile().setName("music.mp3").setType(SFile.Type.DIRECTORY);
        assertNull(resolver.getMimeType(dir));
        SFile doc = new SFile().setName("Report").setType(SFile.Type.FILE).setMimeType("application/vnd.google-apps.document");
        assertEquals("application/vnd.google-apps.document", resolver.getMimeType(doc));
        SFile unknown = new SFile().setName("data.qqq").setType(SFile.Type.FILE);
        // resolveType falls back to GENERIC_TYPE where getMimeType on the same extension would
        // give null.
        assertEquals(FileTypeResolver.GENERIC_TYPE, resolver.resolveType(unknown));
    }

    @Test
    public void audioFilesAreKnownByTheirExtension() {
        // The mixed-case Mp3 extension still counts as audio.
        assertTrue(AudioFiles.isAudioFile("/music/song.Mp3"));
        assertFalse(AudioFiles.isAudioFile("/music/cover.jpg"));
    }
}
