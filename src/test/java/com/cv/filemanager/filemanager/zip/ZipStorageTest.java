/*
 * Checks that a zip opened as a storage tab is listed one folder level at a time, including
 * folders that exist only as prefixes of entry names, and that an entry is fetched through
 * CloudDownloadIntentService like a remote file. names() turns a listing into sorted names with a
 * trailing slash on folders, so the assertions do not depend on listing order.
 */
package com.cv.filemanager.filemanager.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.operation.CloudDownloadIntentService;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ZipStorageTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static List<String> names(List<SFile> files) {
        List<String> names = new ArrayList<>();
        for (SFile f : files) {
            names.add(f.getName() + (f.isDirectory() ? "/" : ""));
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void aZipIsBrowsedFolderByFolderAndAnEntryOpens() throws Exception {
        File file = tmp.newFile("photos.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // no entries of their own for the folders, as many zip tools write them
            for (String name : new String[]{"docs/sub/c.txt", "top.txt", "docs/a.txt"}) {
                // Each entry's content is its own name, so reading it back proves which entry was
                // fetched.
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // ZipStorage.deviceFor builds the device for the archive path, and the new tab's current
        // file is the archive root.
        AbstractFileSystem zip = StorageTabs.createTab(ZipStorage.deviceFor(file.getPath()));
        SFile root = zip.history.getCurrentFile();

        List<SFile> top = zip.listFiles(root);
        assertEquals(List.of("docs/", "top.txt"), names(top));
        // The listing order is not assumed, so the folder is picked by isDirectory; a.txt is
        // picked below the same way.
        SFile docs = top.get(0).isDirectory() ? top.get(0) : top.get(1);
        List<SFile> inDocs = zip.listFiles(docs);
        assertEquals(List.of("a.txt", "sub/"), names(inDocs));

        // opening an entry downloads it from the archive first, as for any remote storage
        SFile a = inDocs.get(0).isDirectory() ? inDocs.get(1) : inDocs.get(0);
        CloudDownloadIntentService.DownloadRequest request = new CloudDownloadIntentService.DownloadRequest(
                zip, new ArrayList<>(List.of(a)), docs);
        // Runs the download synchronously through the static execute; localFiles is expected to
        // hold the fetched copy, whose content is "docs/a.txt" because each entry was written with
        // its own name.
        assertTrue(CloudDownloadIntentService.execute(RuntimeEnvironment.getApplication(), request));
        assertEquals("docs/a.txt", FileUtils.readFileToString(request.localFiles.get(0), StandardCharsets.UTF_8));
    }
}
