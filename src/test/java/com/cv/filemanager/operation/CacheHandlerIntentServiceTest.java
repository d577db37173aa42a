/*
 * Checks the cache service through Robolectric's intent-service controller. With the
 * DELETE_ALL_CACHE extra, everything under the cache directory is removed. Without it, the oldest
 * files by modification time are removed until the total size fits the CACHE_SIZE limit in the
 * preference store. Both tests write their files with the file helper and start the service with
 * run.
 */
package com.cv.filemanager.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.cv.filemanager.utils.SFMApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CacheHandlerIntentServiceTest {

    /**
     * Creates dir when it is missing and fills the file with size zero bytes. It then sets the
     * modification time, because the trimming test orders deletions by that time and not by the
     * order the files were written.
     */
    private static File file(File dir, String name, int size, long modified) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[size]);
        }
        f.setLastModified(modified);
        return f;
    }

    private static void run(Intent intent) {
        // create() followed by handleIntent() runs the service's work on the test thread, so the
        // asserts that follow see its finished result.
        Robolectric.buildIntentService(CacheHandlerIntentService.class, intent).create().handleIntent();
    }

    @Test
    public void deleteAllEmptiesTheCacheFolders() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        file(new File(app.getCacheDir(), "cloud/a"), "doc.pdf", 10, 1000L);
        file(app.getCacheDir(), "thumb.png", 10, 1000L);

        run(new Intent(app, CacheHandlerIntentService.class).putExtra("DELETE_ALL_CACHE", true));

        // The cache directory itself must survive; only its contents are removed.
        assertTrue(app.getCacheDir().isDirectory());
        assertArrayEquals(new String[0], app.getCacheDir().list());
    }

    @Test
    public void withoutTheExtraTheOldestFilesGoUntilTheCacheFitsTheLimit() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File temp = new File(app.getCacheDir(), "temp");
        File oldest = file(temp, "1", 400, 1000000L);
        File middle = file(app.getCacheDir(), "2", 400, 2000000L);
        File newest = file(temp, "3", 400, 3000000L);
        // The three 400-byte files total 1200 against a limit of 900. Removing only the oldest
        // leaves 800, which fits, so the middle and newest files must stay. The files sit in two
        // folders to show that age, not folder, decides the order.
        SFMApp.getInstance().getPreferenceStore().putLong("CACHE_SIZE", 900L);

        run(new Intent(app, CacheHandlerIntentService.class));

        assertFalse(oldest.exists());
        assertTrue(middle.exists());
        assertTrue(newest.exists());
    }
}
