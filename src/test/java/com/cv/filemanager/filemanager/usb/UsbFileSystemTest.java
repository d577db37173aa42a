/*
 * Drives MainActivity end to end against a USB stick. A Robolectric-shadowed UsbManager reports a
 * device whose serial reader returns SERIAL, and DocumentTrees backs a storage volume with a
 * temporary folder. The single test attaches the device, waits for the USB drawer item and opens
 * it, then answers the document-tree picker with the volume's tree uri. It then browses the stick,
 * reads at an offset and copies both ways through CopyIntentService before detaching. The steps
 * share the activity, the UsbFileSystem taken from the browser and the temporary drive folder, so
 * they must run in this order.
 */
package com.cv.filemanager.filemanager.usb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;

import com.android.externalstorage.DocumentTrees;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.HomeFragment;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.tapadoo.alerter.Alerter;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

/** A USB stick: attached, granted, browsed, copied to and from, detached. */
@RunWith(RobolectricTestRunner.class)
public class UsbFileSystemTest {

    /**
     * The device builder and its serial reader both report this serial, and the test expects it to
     * become both the pending device id and the key under which the tree uri is saved.
     */
    private static final String SERIAL = "4C530001";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Assigned inside the test once the activity is set up, and wound down through pause, stop and
     * destroy in tearDown.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds the attached device, whose serial is returned by the IUsbSerialReader stub: always
     * SERIAL, whatever package asks. A fresh instance is built for removal as well as for attach.
     */
    private static UsbDevice stick() {
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0781, 0x5581, 0, 0, 0, "SanDisk", "Cruzer",
                "1.0", new UsbConfiguration[0], SERIAL, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return SERIAL;
                    }
                });
    }

    /**
     * Runs one copy synchronously by calling execute on a new CopyIntentService directly, without
     * going through an intent, and fails the test if execute returns false; the target folder is
     * returned unchanged.
     */
    private static SFile request(AbstractFileSystem from, SFile file, AbstractFileSystem to, SFile folder) {
        CopyIntentService.CopyRequest request = new CopyIntentService.CopyRequest();
        request.source = from;
        request.destination = to;
        request.files = new ArrayList<>(Collections.singletonList(file));
        request.targetFolder = folder;
        assertTrue(new CopyIntentService().execute(request));
        return folder;
    }

    @Test
    public void attachGrantBrowseCopyAndDetach() throws Exception {
        File drive = tmp.newFolder("drive");
        new File(drive, "music").mkdir();
        try (FileOutputStream out = new FileOutputStream(new File(drive, "music/song.mp3"))) {
            out.write("la la".getBytes("UTF-8"));
        }
        // Registers a volume whose documents live in the temporary drive folder and returns its
        // tree uri, the uri later handed back as the picker's result.
        Uri tree = DocumentTrees.addVolume("55AA-0001", "USB drive", new File("/mnt/media_rw/55AA-0001"), drive);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // attach: a banner, and after the delayed refresh a drawer item
        shadowOf(usbManager).addOrUpdateUsbDevice(stick(), true);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // Drains the main looper so the broadcast's receiver has run and the banner is in the
        // window before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag(Alerter.VIEW_TAG));
        // the drawer is rebuilt 2 s later (on a timer)
        for (int i = 0; i < 100 && Screens.drawerItem(activity, SType.USB) == null; i++) {
            // A real sleep, because the rebuild waits on real time: up to 100 rounds of 100 ms,
            // about 10 s, each followed by draining the main looper so posted work runs.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The polling loop asserts nothing, so a drawer item that never appeared only shows up
        // here, when null is passed on.
        activity.drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(activity, SType.USB));
        // Clicking the item is expected to make the current fragment a FileBrowserFragment whose
        // state is the USB file system; either cast fails the test otherwise.
        UsbFileSystem fs = (UsbFileSystem) ((FileBrowserFragment) activity.getCurrentFragment()).getCurrentState();
        SFile root = fs.history.getCurrentFile();

        // no tree yet: the folder picker is shown for the device's tree, and answered
        ShadowActivity.IntentForResult picker = null;
        // Polls up to 250 rounds of 20 ms, about 5 s, because the picker is only started after
        // further main-looper work.
        for (int i = 0; i < 250 && picker == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            picker = shadowOf(activity).getNextStartedActivityForResult();
            if (picker != null && !Intent.ACTION_OPEN_DOCUMENT_TREE.equals(picker.intent.getAction())) {
                picker = null; // the storage permission asked at start
            }
        }
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Before the picker is answered, the app is expected to remember which device it is for,
        // by serial.
        assertEquals(SERIAL, SFMApp.getInstance().pendingUsbDeviceId);
        // Delivers RESULT_OK with the tree uri as data; the next assertion expects the uri to be
        // saved under SERIAL.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), FileManagerUtils.getTreeUri(SERIAL));

        // Listing needs the stored tree uri, so it must follow the picker answer; get(0) relies on
        // music being the drive's only entry at this point.
        SFile music = fs.listFiles(root).get(0);
        assertEquals("music", music.getName());
        SFile song = fs.listFiles(music).get(0);
        assertEquals("song.mp3", song.getName());
        assertEquals(5, song.getSize());
        // Opens at byte 3 of the five bytes of "la la", so the stream yields only the last two,
        // "la".
        try (InputStream in = fs.openStreamAt(song, 3)) {
            assertEquals("la", IOUtils.toString(in, "UTF-8"));
        }

        // copy from the stick to internal storage, and a local file onto the stick
        File local = tmp.newFolder("local");
        // An internal-storage tab rooted at the temporary local folder, which is the first copy's
        // destination.
        AbstractFileSystem internal = StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, local.getPath(), null));
        SFile localRoot = internal.history.getCurrentFile();
        request(fs, song, internal, localRoot);
        assertEquals("la la", new String(Files.readAllBytes(new File(local, "song.mp3").toPath()), "UTF-8"));
        File note = tmp.newFile("note.txt");
        Files.write(note.toPath(), "hi".getBytes("UTF-8"));
        // Lists the temporary root through the internal tab, which also holds the drive and local
        // folders, and takes the first entry as note.txt, so the test relies on the order that
        // listing returns.
        SFile noteFile = internal.listFiles(StorageTabs.toSFile(new UniqueStorageDevice(SType.INTERNAL, tmp.getRoot().getPath(), null))).get(0);
        // Copies onto the stick's root, which should land in the drive folder backing the volume.
        request(internal, noteFile, fs, root);
        assertEquals("hi", new String(Files.readAllBytes(new File(drive, "note.txt").toPath()), "UTF-8"));

        // detach: the item goes, and the browser on the stick goes home
        shadowOf(usbManager).removeUsbDevice(stick());
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // A single idle suffices here, unlike attach: the drawer item is expected gone and the
        // browser replaced by HomeFragment without waiting on a timer.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Screens.drawerItem(activity, SType.USB));
        assertTrue(activity.getCurrentFragment() instanceof HomeFragment);
    }
}
