/*
 * Checks StorageTabs. createTab picks the file system class from the device's storage type and
 * hands it the device. getOrCreateTab keeps one file system per device, telling devices apart by
 * type, path and ID.
 */
package com.cv.filemanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.http.BoxErrors;
import com.cv.filemanager.filemanager.cloud.dropbox.DropboxFileSystem;
import com.cv.filemanager.filemanager.cloud.googledrive.GoogleDriveStorage;
import com.cv.filemanager.filemanager.cloud.mediafire.MediaFireStorage;
import com.cv.filemanager.filemanager.cloud.mega.MegaCloudStorage;
import com.cv.filemanager.filemanager.cloud.onedrive.OneDriveFileSystem;
import com.cv.filemanager.filemanager.cloud.owncloud.OwnCloudStorage;
import com.cv.filemanager.filemanager.cloud.sugarsync.SugarSyncStorage;
import com.cv.filemanager.filemanager.cloud.webdav.WebDavStorage;
import com.cv.filemanager.filemanager.cloud.webdavpath.WebDavPathStorage;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.media.ArchiveCategory;
import com.cv.filemanager.filemanager.media.AudioCategory;
import com.cv.filemanager.filemanager.media.DocumentCategory;
import com.cv.filemanager.filemanager.media.HistoryFolder;
import com.cv.filemanager.filemanager.media.ImageCategory;
import com.cv.filemanager.filemanager.media.MediaStoreFolder;
import com.cv.filemanager.filemanager.media.VideoCategory;
import com.cv.filemanager.filemanager.media.VideoFolder;
import com.cv.filemanager.filemanager.root.RootFileSystem;
import com.cv.filemanager.filemanager.smb.SmbStorage;
import com.cv.filemanager.filemanager.usb.UsbFileSystem;
import com.cv.filemanager.filemanager.zip.ZipStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTabsTest {

    @Test
    public void eachStorageTypeOpensItsOwnFileSystem() {
        // One class per SType, in the declaration order of SType.values(), since the loop pairs
        // them by index; adding or reordering a type means editing this array too.
        Class<?>[] expected = {LocalFileSystem.class, FallbackFileSystem.class, RootFileSystem.class,
                UsbFileSystem.class, ImageCategory.class, VideoFolder.class, AudioCategory.class,
                DocumentCategory.class, VideoCategory.class, ArchiveCategory.class, HistoryFolder.class,
                MediaStoreFolder.class, SmbStorage.class, ZipStorage.class, GoogleDriveStorage.class,
                DropboxFileSystem.class, OneDriveFileSystem.class, BoxErrors.class,
                WebDavPathStorage.class, WebDavStorage.class, OwnCloudStorage.class,
                SugarSyncStorage.class, MediaFireStorage.class, MegaCloudStorage.class};
        SType[] types = SType.values();
        // Fails early when the counts differ, before an index could run past the end of the array.
        assertEquals(types.length, expected.length);
        for (int i = 0; i < types.length; i++) {
            // Each device gets its own path and ID, so no two calls share a device.
            UniqueStorageDevice device = new UniqueStorageDevice(types[i], "/tabs/" + i, "id" + i);
            AbstractFileSystem fs = StorageTabs.createTab(device);
            // The type's name is the failure message, so a mismatch says which type opened the
            // wrong class.
            assertEquals(types[i].name(), expected[i], fs.getClass());
            assertEquals(device, fs.getDevice());
        }
    }

    @Test
    public void oneTabIsKeptPerDevice() {
        AbstractFileSystem first = StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.SMB, "/share", "a"));
        // A new but equal device, with the same type, path and ID, gets back the same instance
        // rather than a new tab.
        assertSame(first, StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.SMB, "/share", "a")));
        // Only the ID differs from the first device here, and only the type on the next line;
        // either difference is enough for a separate tab.
        assertNotSame(first, StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.SMB, "/share", "b")));
        assertNotSame(first, StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.WEB_DAV, "/share", "a")));
    }
}
