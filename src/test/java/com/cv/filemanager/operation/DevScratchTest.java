package com.cv.filemanager.operation;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import androidx.documentfile.provider.DocumentFile;
import com.android.externalstorage.ExternalStorageProvider;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevScratchTest {
    @Test
    public void probe() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File backing = Files.createTempDirectory("sd").toFile();
        new File(backing, "a.txt").createNewFile();
        StorageManager sm = (StorageManager) c.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", new File("/storage/1A2B-3C4D"), "SD card", UserHandle.getUserHandleForUid(0), "mounted").setFsUuid("1A2B-3C4D").setIsRemovable(true).setIsPrimary(false).setInternalPath(backing).build());
        System.out.println("VOLS " + sm.getStorageVolumes() + " uuid=" + sm.getStorageVolumes().get(0).getUuid() + " dir=" + sm.getStorageVolumes().get(0).getDirectory());
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY; info.exported = true; info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.packageName = "com.android.externalstorage"; info.name = ExternalStorageProvider.class.getName();
        ExternalStorageProvider prov = Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info).get();
        Context pc = prov.getContext();
        System.out.println("PCTX " + pc + " app=" + pc.getApplicationContext() + " c=" + c + " sm=" + ((StorageManager) pc.getApplicationContext().getSystemService(Context.STORAGE_SERVICE)).getStorageVolumes() + " same=" + (pc.getApplicationContext().getSystemService(Context.STORAGE_SERVICE)==sm));
        org.robolectric.shadows.ShadowPackageManager spm = shadowOf(c.getPackageManager());
        spm.addOrUpdateProvider(info);
        spm.addIntentFilterForProvider(new android.content.ComponentName(info.packageName, info.name), new android.content.IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "1A2B-3C4D:");
        c.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        System.out.println("PERMS " + c.getContentResolver().getPersistedUriPermissions());
        Uri docUri = DocumentsContract.buildDocumentUriUsingTree(tree, "1A2B-3C4D:");
        try { android.database.Cursor cu = c.getContentResolver().query(docUri, new String[]{"_display_name"}, null, null, null); System.out.println("CURSOR " + cu + " " + (cu==null?-1:cu.getCount())); if (cu!=null&&cu.moveToFirst()) System.out.println("NAME " + cu.getString(0)); } catch (Exception e) { e.printStackTrace(System.out); }
        DocumentFile root = DocumentFile.fromTreeUri(c, tree);
        System.out.println("ROOT " + root.getName() + " " + root.isDirectory() + " " + root.exists());
        for (DocumentFile d : root.listFiles()) System.out.println("CHILD " + d.getName() + " " + d.getUri());
        DocumentFile dir = root.createDirectory("newdir");
        System.out.println("DIR " + dir.getUri() + " " + new File(backing, "newdir").isDirectory());
        DocumentFile f = dir.createFile("text/plain", "x.txt");
        System.out.println("FILE " + f.getUri() + " " + f.getName());
        try (OutputStream o = c.getContentResolver().openOutputStream(f.getUri())) { o.write("hello".getBytes()); }
        System.out.println("LEN " + f.length() + " " + new File(backing, "newdir/x.txt").length());
        System.out.println("REN " + f.renameTo("y.txt") + " " + f.getUri() + " " + new File(backing, "newdir/y.txt").exists());
        System.out.println("CANWRITE " + f.canWrite());
        System.out.println("DEL " + dir.delete() + " " + new File(backing, "newdir").exists());
        System.out.println("ISDOC " + DocumentsContract.isDocumentUri(c, f.getUri()));
    }
}
