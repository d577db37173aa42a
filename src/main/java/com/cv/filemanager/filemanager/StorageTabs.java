/*
 * Turns storage descriptions (UniqueStorageDevice) into file-system tab objects, and builds such
 * descriptions from storage volumes, paths and USB hardware. getOrCreateTab keeps one process-wide
 * list of tabs and returns the existing tab whose device equals the request; otherwise createTab
 * picks a file-system class by device type and the result is cached. Exceptions are logged to
 * Crashlytics and replaced by a fresh default tab over the external storage directory, so the tab
 * methods return a tab rather than null or an exception. The other methods build devices for
 * internal storage, removable volumes, fallback paths and USB devices, and find a volume or USB
 * device matching a path or serial.
 */
package com.cv.filemanager.filemanager;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.R;
import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.smb.MimeTypes;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.http.BoxErrors;
import com.cv.filemanager.filemanager.cloud.googledrive.GoogleDriveStorage;
import com.cv.filemanager.filemanager.cloud.dropbox.DropboxFileSystem;
import com.cv.filemanager.filemanager.cloud.owncloud.OwnCloudStorage;
import com.cv.filemanager.filemanager.cloud.sugarsync.SugarSyncStorage;
import com.cv.filemanager.filemanager.cloud.webdav.WebDavStorage;
import com.cv.filemanager.filemanager.cloud.webdavpath.WebDavPathStorage;
import com.cv.filemanager.filemanager.cloud.mediafire.MediaFireStorage;
import com.cv.filemanager.filemanager.cloud.mega.MegaCloudStorage;
import com.cv.filemanager.filemanager.cloud.onedrive.OneDriveFileSystem;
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
import com.cv.filemanager.utils.SFMApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StorageTabs {
    /**
     * Only getOrCreateTab adds to this static list and nothing here removes entries. Access to it
     * is not synchronized.
     */
    static private List<AbstractFileSystem> tabs = new ArrayList<>();

    // Reuses an already created tab for the same device.
    public static AbstractFileSystem getOrCreateTab(UniqueStorageDevice uDevice) {
        // A null device gets a new default tab that is not stored in the list.
        if (uDevice==null) return defaultTab();
        try {
            AbstractFileSystem fileSystem = null;
            for (AbstractFileSystem tab : tabs) {
                // The lookup relies on UniqueStorageDevice.equals and returns the first tab in
                // insertion order.
                if (tab.getDevice().equals(uDevice)) {
                    fileSystem = tab;
                    break;
                }
            }
            if (fileSystem!=null) {
                return fileSystem;
            }
            // createTab catches its own failures, so when it falls back to a default tab, that tab
            // is cached here too.
            fileSystem = createTab(uDevice);
            tabs.add(fileSystem);
            return fileSystem;
        } catch (Exception e) {
            Crashlytics.logException(e);
            // This fallback is not stored, so the next call for the same device tries again.
            return defaultTab();
        }
    }

    public static AbstractFileSystem createTab(UniqueStorageDevice device) {
        // Each call builds a new instance; nothing is cached here. Types are tested in order and
        // the first match wins.
        if (device == null) return defaultTab();

        try {
            if (device.type == SType.INTERNAL) {
                return new LocalFileSystem(device);
            }
            if (device.type == SType.EXTERNAL) {
                return new FallbackFileSystem(device);
            }
            if (device.type == SType.ROOT) {
                return new RootFileSystem(device);
            }
            if (device.type == SType.USB) {
                return new UsbFileSystem(device);
            }
            if (device.type == SType.PHOTO) {
                return new ImageCategory(device);
            }
            if (device.type == SType.VIDEO) {
                return new VideoFolder(device);
            }
            if (device.type == SType.AUDIO) {
                return new AudioCategory(device);
            }
            if (device.type == SType.DOCUMENTS) {
                return new DocumentCategory(device);
            }
            if (device.type == SType.APK) {
                return new VideoCategory(device);
            }
            if (device.type == SType.COMPRESSED) {
                return new ArchiveCategory(device);
            }
            if (device.type == SType.QUICK_ACCESS) {
                return new HistoryFolder(device);
            }
            if (device.type == SType.RECENT_FILES) {
                return new MediaStoreFolder(device);
            }
            if (device.type == SType.SMB) {
                return new SmbStorage(device);
            }
            if (device.type == SType.ZIP) {
                return new ZipStorage(device);
            }
            if (device.type == SType.GOOGLE_DRIVE) {
                return new GoogleDriveStorage(device);
            }
            if (device.type == SType.DROP_BOX) {
                return new DropboxFileSystem(device);
            }
            if (device.type == SType.ONE_DRIVE) {
                return new OneDriveFileSystem(device);
            }
            if (device.type == SType.BOX_DRIVE) {
                return new BoxErrors(device);
            }
            if (device.type == SType.YANDEX) {
                return new WebDavPathStorage(device);
            }
            if (device.type == SType.WEB_DAV) {
                return new WebDavStorage(device);
            }
            if (device.type == SType.OWN_CLOUD) {
                return new OwnCloudStorage(device);
            }
            if (device.type == SType.SUGAR_SYNC) {
                return new SugarSyncStorage(device);
            }
            if (device.type == SType.MEDIA_FIRE) {
                return new MediaFireStorage(device);
            }
            if (device.type == SType.MEGA_CLOUD) {
                return new MegaCloudStorage(device);
            }
            // Any type not tested above gets a LocalFileSystem.
            return new LocalFileSystem(device);
        } catch (Exception e) {
            Crashlytics.logException(e);
            // An exception thrown by a file-system constructor is logged and a default internal
            // storage tab is returned in its place.
            return defaultTab();
        }
    }

    public static SFile toSFile(UniqueStorageDevice device) {
        // Builds a root directory entry for the device, using the device path as both path and id;
        // no name is set.
        return new SFile().setPath(device.getPath()).setId(device.getPath()).setType(SFile.Type.DIRECTORY).setLocationType(device.getType());
    }

    // Path of the first non-removable storage volume.
    public static String getDefaultPath() {
        // Null volume entries are skipped. If no volume is non-removable, the filesystem root "/"
        // is returned.
        for (FolderScope folder : MimeTypes.getStorageVolumes(SFMApp.getInstance())) {
            if (folder != null && !folder.isRemovable()) {
                return folder.getPath();
            }
        }
        return "/";
    }

    public static UniqueStorageDevice internalStorageDevice() {
        // A new device is built on each call from the external storage directory, so callers do
        // not share one instance.
        UniqueStorageDevice deviceDefault = new UniqueStorageDevice(SType.INTERNAL, Environment.getExternalStorageDirectory().getPath(), null);
        deviceDefault.setName(ResourceUtils.getString(R.string.app_storage));
        return deviceDefault;
    }

    public static FolderScope findStorageForPath(String path) {
        try {
            for (FolderScope folder : MimeTypes.getStorageVolumes(SFMApp.getInstance())) {
                // This is a plain string prefix test taken in volume order. For example,
                // "/storage/emulated/0" also matches "/storage/emulated/01/x", and a null path
                // throws into the catch and yields null.
                if (path.startsWith(folder.getPath())) {
                    return folder;
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    public static LocalFileSystem defaultTab() {
        return new LocalFileSystem(internalStorageDevice());
    }

    public static FallbackFileSystem externalTab(String path) {
        if (TextUtils.isEmpty(path)) {
            // A null or empty path falls back to the external storage directory.
            path = Environment.getExternalStorageDirectory().getPath();
        }
        // If that directory's path is also empty, the device gets "" rather than null.
        path = TextUtils.isEmpty(path) ? "" : path;
        UniqueStorageDevice deviceDefault = new UniqueStorageDevice(SType.EXTERNAL, path, null);
        deviceDefault.setName(ResourceUtils.getString(R.string.location_external_storage));
        return new FallbackFileSystem(deviceDefault);
    }

    public static UniqueStorageDevice deviceFromVolume(FolderScope sFolder) {
        if (sFolder == null) return internalStorageDevice();
        // A removable volume becomes an EXTERNAL device named with the volume's description; any
        // other volume becomes an INTERNAL device named with the app storage string.
        if (sFolder.isRemovable()) {

            String name = sFolder.getDescription();
            UniqueStorageDevice device = new UniqueStorageDevice(SType.EXTERNAL, sFolder.getPath(), null);
            device.setName(name);
            return device;
        }

        String name = SFMApp.getInstance().getString(R.string.app_storage);
        UniqueStorageDevice device = new UniqueStorageDevice(SType.INTERNAL, sFolder.getPath(), null);
        device.setName(name);
        return device;
    }

    public static Iterator<UsbDevice> usbDevices(Context context) {
        HashMap<String, UsbDevice> deviceList = new HashMap<>();
        // Below Lollipop this returns an iterator over the empty map, so no USB devices are
        // reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            return manager.getDeviceList().values().iterator();
        }
        return deviceList.values().iterator();
    }

    public static UsbDevice findUsbDevice(Context context, String serial) {
        Iterator<UsbDevice> iterator = usbDevices(context);
        while (iterator.hasNext()) {
            UsbDevice device = iterator.next();
            // String.valueOf turns a null serial into the text "null", the same form deviceFromUsb
            // stores. A stored "null" therefore matches the first device that has no serial.
            if (TextUtils.equals(String.valueOf(device.getSerialNumber()), serial)) {
                return device;
            }
        }
        return null;
    }

    public static UniqueStorageDevice deviceFromUsb(UsbDevice device) {
        // On Lollipop and later the product name is used; on earlier releases the system device
        // name is used.
        String name = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? device.getProductName() : device.getDeviceName();
        // USB devices get an empty path; the serial, as text, is passed as the third argument and
        // is compared by findUsbDevice.
        UniqueStorageDevice storageDevice = new UniqueStorageDevice(SType.USB, "", String.valueOf(device.getSerialNumber()));
        storageDevice.setName(name);
        return storageDevice;
    }
}
