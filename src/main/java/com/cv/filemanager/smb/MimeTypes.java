package com.cv.filemanager.smb;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.cv.filemanager.R;
import com.cv.filemanager.adapter.FolderScope;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Despite its name, the list of the device's storage volumes: the primary storage first, then
 * each mounted secondary volume (SD card, USB drive) that the app can reach. The list is kept
 * until {@link #refresh()} (called when a volume is mounted or removed).
 */
public final class MimeTypes {

    private static final String APP_DATA_DIR = "/Android/data/";

    private static List<FolderScope> volumes;

    private MimeTypes() {
    }

    /**
     * The storage volumes, primary storage first.
     */
    public static synchronized List<FolderScope> getStorageVolumes(Context context) {
        if (volumes == null) {
            volumes = loadVolumes(context.getApplicationContext());
        }
        return new ArrayList<>(volumes);
    }

    /**
     * Forgets the listed volumes, so the next {@link #getStorageVolumes} reads them again.
     */
    public static synchronized void refresh() {
        volumes = null;
    }

    private static List<FolderScope> loadVolumes(Context context) {
        List<FolderScope> list = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        String primaryPath = primary.getAbsolutePath();
        list.add(new FolderScope(primaryPath, describe(context, primary, R.string.internal_storage),
                Environment.isExternalStorageRemovable(), true));

        // Every mounted volume has a folder for this app, <volume>/Android/data/<package>/files;
        // the part before /Android/data/ is the volume's root.
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs == null) {
            return list;
        }
        for (File dir : appDirs) {
            if (dir == null) {
                continue; // a volume that is not mounted
            }
            String dirPath = dir.getAbsolutePath();
            int cut = dirPath.indexOf(APP_DATA_DIR);
            if (cut <= 0) {
                continue;
            }
            String root = dirPath.substring(0, cut);
            if (root.equals(primaryPath) || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(dir))) {
                continue;
            }
            boolean removable;
            try {
                removable = Environment.isExternalStorageRemovable(dir);
            } catch (IllegalArgumentException e) {
                removable = true;
            }
            list.add(new FolderScope(root, describe(context, dir, R.string.location_external_storage), removable, false));
        }
        return list;
    }

    /**
     * The system's label of the volume holding file, or the given text.
     */
    private static String describe(Context context, File file, int fallbackRes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume volume = sm == null ? null : sm.getStorageVolume(file);
                String description = volume == null ? null : volume.getDescription(context);
                if (description != null && !description.isEmpty()) {
                    return description;
                }
            } catch (RuntimeException ignored) {
                // no label: the fallback text is used
            }
        }
        return context.getString(fallbackRes);
    }
}
