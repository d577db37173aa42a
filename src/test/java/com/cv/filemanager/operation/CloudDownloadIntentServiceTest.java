/*
 * Drives the service that downloads files of a storage into the local cache. A DownloadRequest is
 * registered under an id in the service's request map, and the launcher's downloadIds maps the
 * file path to the same id. An intent carrying DOWNLOAD_ID and ACTION then makes the service fetch
 * the files and act on them. The source storage is a local folder with one five-byte file. Sticky
 * EventBus events the service leaves behind are cleared after each test so they do not reach the
 * next one.
 */
package com.cv.filemanager.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Download of files of another storage into the cache before they are shared or opened.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudDownloadIntentServiceTest {

    private AbstractFileSystem fs;
    private SFile file;

    @Before
    public void setUp() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "download-test");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write("hello".getBytes());
        }
        fs = new LocalFileSystem(new UniqueStorageDevice(SType.INTERNAL, dir.getPath(), null));
        // The folder holds only a.txt, so the first listed entry is that file.
        file = fs.listFiles(fs.history.getCurrentFile()).get(0);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Registers the request under id 7 in both maps before the intent runs, since the service
     * finds the request by the DOWNLOAD_ID extra. The request is returned so the caller can read
     * its outcome and its local files.
     */
    private CloudDownloadIntentService.DownloadRequest run(String action) {
        ArrayList<SFile> files = new ArrayList<>();
        files.add(file);
        CloudDownloadIntentService.DownloadRequest request =
                new CloudDownloadIntentService.DownloadRequest(fs, files, fs.history.getCurrentFile());
        CloudDownloadIntentService.getRequests().put(7, request);
        // The path-to-id entry marks the file as being downloaded; the share test expects this
        // entry to be gone once the service is done.
        CloudDownloadLauncher.downloadIds.put(file.getPath(), 7);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CloudDownloadIntentService.class)
                .putExtra("DOWNLOAD_ID", 7).putExtra("ACTION", action);
        Robolectric.buildIntentService(CloudDownloadIntentService.class, intent).create().handleIntent();
        return request;
    }

    @Test
    public void shareDownloadsIntoTheCacheAndOffersTheApps() throws Exception {
        CloudDownloadIntentService.DownloadRequest request = run("FILE_SHARE_ACTION");

        assertTrue(request.isSuccess());
        assertEquals("hello", new String(Files.readAllBytes(request.localFiles.get(0).toPath())));
        // Sharing ends in a chooser started on the application, and the chooser wraps the actual
        // ACTION_SEND intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the same file can be downloaded again
        assertFalse(CloudDownloadLauncher.downloadIds.containsKey(file.getPath()));
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndStartsNothing() throws Exception {
        ArrayList<SFile> files = new ArrayList<>();
        files.add(file);
        CloudDownloadIntentService.DownloadRequest request =
                new CloudDownloadIntentService.DownloadRequest(fs, files, null);
        request.cancel();

        assertFalse(CloudDownloadIntentService.execute(RuntimeEnvironment.getApplication(), request));
        assertTrue(request.localFiles.isEmpty());
    }
}
