/*
 * Checks FileManagerUtils' rules for which document-tree URIs count as a grant. The tree URIs are
 * built on the external storage documents authority, on a Robolectric device that has no secondary
 * volume.
 */
package com.cv.filemanager.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Which document trees DrawerController accepts as a USB drive's or an SD card's grant.
 */
@RunWith(RobolectricTestRunner.class)
public class TreeGrantRulesTest {

    private static Uri tree(String authority, String documentId) {
        return DocumentsContract.buildTreeDocumentUri(authority, documentId);
    }

    private static Uri volume(String documentId) {
        return tree(FileManagerUtils.EXTERNAL_STORAGE_DOCUMENTS, documentId);
    }

    @Test
    public void writeTreeMustBeTheWholeVolumeAskedFor() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // Accepted: the document id names the same volume as the target path and ends at the
        // colon, so the grant covers the whole volume.
        assertTrue(FileManagerUtils.isValidWriteTree(activity, volume("1234-ABCD:"), "/storage/1234-ABCD"));
        // A different volume id is refused.
        assertFalse(FileManagerUtils.isValidWriteTree(activity, volume("9999-0000:"), "/storage/1234-ABCD"));
        // A folder inside the right volume is refused, because the grant must cover the whole
        // volume.
        assertFalse(FileManagerUtils.isValidWriteTree(activity, volume("1234-ABCD:DCIM"), "/storage/1234-ABCD"));
        assertFalse(FileManagerUtils.isValidWriteTree(activity, volume("primary:"), null));
        // without a target, only a listed secondary volume will do; this device has none
        assertFalse(FileManagerUtils.isValidWriteTree(activity, volume("1234-ABCD:"), null));
    }

    @Test
    public void usbTreeIsAVolumeOtherThanPrimaryOfTheStorageProvider() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A non-primary volume root on the storage provider counts as a USB tree even though no
        // such volume exists here, unlike the write check without a target.
        assertTrue(FileManagerUtils.isValidUsbTree(activity, volume("5E2C-1A0F:")));
        assertFalse(FileManagerUtils.isValidUsbTree(activity, volume("primary:")));
        // A tree from another provider is refused whatever its id.
        assertFalse(FileManagerUtils.isValidUsbTree(activity,
                tree("com.android.providers.downloads.documents", "downloads")));
        // The default device reports no external storage, which is why the write check without a
        // target failed above.
        assertFalse(FileManagerUtils.hasExternalStorage(activity));
    }
}
