package com.cv.filemanager.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.StorageTabs;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ArchiveIntentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void selectedFilesAndFoldersAreCompressedIntoAZipThatHoldsThem() throws Exception {
        File docs = tmp.newFolder("docs");
        FileUtils.writeStringToFile(new File(docs, "a.txt"), "alpha", StandardCharsets.UTF_8);
        File b = tmp.newFile("b.txt");
        FileUtils.writeStringToFile(b, "beta", StandardCharsets.UTF_8);
        File out = tmp.newFolder("out");
        ArrayList<SFile> selected = new ArrayList<>(Arrays.asList(
                ArchiveExtractIntentService.localFile(docs), ArchiveExtractIntentService.localFile(b)));
        // as FileActions.startArchiveService registers it
        ArchiveIntentService.ArchiveTask task = new ArchiveIntentService.ArchiveTask(selected,
                StorageTabs.defaultTab(), StorageTabs.externalTab(null),
                ArchiveExtractIntentService.localFile(out), null, "pack.zip");
        ArchiveIntentService.getTasks().put(41, task);

        Robolectric.buildIntentService(ArchiveIntentService.class,
                new Intent().putExtra("COMPRESS_ID", 41)).create().handleIntent();

        assertTrue(task.finished);
        assertNull(task.error);
        assertEquals(100, task.getProgress());
        try (ZipFile zip = new ZipFile(new File(out, "pack.zip"))) {
            assertTrue(zip.getEntry("docs/").isDirectory());
            assertEquals("alpha", IOUtils.toString(zip.getInputStream(zip.getEntry("docs/a.txt")), StandardCharsets.UTF_8));
            assertEquals("beta", IOUtils.toString(zip.getInputStream(zip.getEntry("b.txt")), StandardCharsets.UTF_8));
        }
    }
}
