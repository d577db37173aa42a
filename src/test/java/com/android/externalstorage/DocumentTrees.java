/*
 * Lets tests create removable storage volumes that the documents framework can browse through
 * ExternalStorageProvider. addVolume registers the provider once per test application and then
 * adds a volume to the shadow StorageManager. It returns the document tree URI for that volume,
 * the same kind of URI an app gets when the user picks a tree.
 */
package com.android.externalstorage;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;

/**
 * Test support: the device's external storage documents provider (the stand-in) and its volumes,
 * given through Robolectric.
 */
public final class DocumentTrees {

    private DocumentTrees() {
    }

    /**
     * Adds a mounted removable volume (ExternalStorageProvider is registered on first use). Apps see
     * it at visiblePath, its files are in folder. Returns the tree URI of the whole volume.
     */
    public static Uri addVolume(String uuid, String description, File visiblePath, File folder) {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is looked up by authority first, so later calls reuse the one instance
        // instead of registering another.
        if (context.getContentResolver().acquireContentProviderClient(ExternalStorageProvider.AUTHORITY) == null) {
            ProviderInfo info = new ProviderInfo();
            info.authority = ExternalStorageProvider.AUTHORITY;
            info.packageName = "com.android.externalstorage";
            info.name = ExternalStorageProvider.class.getName();
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
            // create(info) attaches the provider under this authority. Registering it with the
            // package manager together with the PROVIDER_INTERFACE filter also makes it findable
            // as a documents provider.
            Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
            shadowOf(context.getPackageManager()).addOrUpdateProvider(info);
            shadowOf(context.getPackageManager()).addIntentFilterForProvider(
                    new ComponentName(info.packageName, info.name),
                    new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        }
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        // A mounted, removable, non-primary volume for the user of uid 0. Its fs UUID is the same
        // uuid that the tree URI below is built from.
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(uuid, visiblePath, description,
                UserHandle.getUserHandleForUid(0), "mounted").setFsUuid(uuid).setIsPrimary(false)
                .setIsRemovable(true).setInternalPath(folder).build());
        // The document id is the uuid followed by a colon and no path, which names the volume's
        // root.
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, uuid + ":");
    }
}
