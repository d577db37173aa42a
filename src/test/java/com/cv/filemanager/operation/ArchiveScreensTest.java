/*
 * Drives MainActivity as a user would to browse and extract archives: a VIEW intent for a zip
 * given by file or content uri, the toolbar's extract item, the dialogs FileOpener shows for a
 * tapped zip or apk, and a zip on a USB volume. The screens start intent services that Robolectric
 * only records, so run() finds the recorded intent of the wanted service and handles it
 * synchronously before the files on disk are checked. await() polls the current browser until it
 * lists the given names, because listings arrive through work posted to the main looper. Each test
 * sets the activity field, and the helpers read it.
 */
package com.cv.filemanager.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.android.externalstorage.DocumentTrees;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.files.FileOpener;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.filemanager.zip.ZipStorage;
import com.cv.filemanager.stubs.MediaStoreStandIn;
import com.cv.filemanager.utils.FileManagerUtils;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The archive jobs as MainActivity's screens start them. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveScreensTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity activity;

    /**
     * Each zip holds one entry, docs/a.txt containing alpha, so its root lists only docs.
     */
    private File zip(File dir, String name) throws Exception {
        File file = new File(dir, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write("alpha".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** Waits for the browser shown to list these names (in any order). */
    private FileBrowserFragment await(String... names) throws Exception {
        List<String> wanted = new ArrayList<>(List.of(names));
        Collections.sort(wanted);
        // Up to 1500 rounds of 10 ms, about 15 s, draining the main looper each round; a missing
        // browser or a null file list counts as an empty listing rather than an error.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            FileBrowserFragment browser = activity.getFileBrowserFragment();
            List<String> shown = new ArrayList<>();
            for (SFile f : browser == null || browser.files == null ? new ArrayList<SFile>() : browser.files) {
                shown.add(f.getName());
            }
            Collections.sort(shown);
            // Both lists are sorted, so order is ignored, but the names must match exactly, and
            // any extra entry fails the round.
            if (shown.equals(wanted)) {
                return browser;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("not listed: " + wanted);
    }

    /** Runs the service the screens started, of this class. */
    private void run(Class<? extends android.app.IntentService> service) {
        // Consumes recorded service intents in order and discards those of other services, so a
        // later call never sees them again.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(service, intent).create().handleIntent();
                return;
            }
        }
        throw new AssertionError("not started: " + service);
    }

    private String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    private FileBrowserFragment openWithTheApp(File zip) throws Exception {
        // A VIEW intent for the zip's file uri is expected to open the archive as browsed storage
        // whose root shows docs.
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip))).setup().get();
        return await("docs");
    }

    @Test
    public void aZipTheAppIsOpenedWithIsBrowsedAndAnEntryOpens() throws Exception {
        FileBrowserFragment browser = openWithTheApp(zip(tmp.getRoot(), "photos.zip"));
        assertTrue(browser.getCurrentState() instanceof ZipStorage);

        // Opens the folder docs and then its entry a.txt; opening the entry starts
        // CloudDownloadIntentService, which has to be run by hand before the viewer is started.
        browser.openFile(browser.files.get(0), null, 0);
        browser = await("a.txt");
        browser.openFile(browser.files.get(0), null, 0);
        run(CloudDownloadIntentService.class);

        // Read from the application's shadow; the viewer's data is expected to end with the
        // entry's name once it is downloaded.
        Intent viewer = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("a.txt", viewer.getData().getLastPathSegment());
    }

    @Test
    public void aZipHandedInAsAContentUriIsBrowsed() throws Exception {
        // nanoTime keeps the folder name distinct between runs, because external storage does not
        // lie under the temporary folder that is cleaned up.
        File dir = new File(Environment.getExternalStorageDirectory(), "content-" + System.nanoTime());
        dir.mkdirs();
        File zip = zip(dir, "photos.zip");
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY); // indexes it
        // Finds the zip's row by its _data path and builds a content uri ending in the row id, the
        // form that a content VIEW intent delivers.
        Uri files = MediaStore.Files.getContentUri("external");
        Uri uri;
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(files,
                new String[]{"_id"}, "_data = ?", new String[]{zip.getPath()}, null)) {
            row.moveToFirst();
            uri = ContentUris.withAppendedId(files, row.getLong(0));
        }
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        assertTrue(await("docs").getCurrentState() instanceof ZipStorage);
    }

    @Test
    public void theToolbarExtractsTheZipBrowsedIntoTheFolderNamed() throws Exception {
        openWithTheApp(zip(tmp.getRoot(), "photos.zip"));
        // The extract item is expected to be visible while the zip is browsed.
        assertTrue(activity.toolbar.getMenu().findItem(R.id.extract).isVisible());

        activity.toolbar.getMenu().performIdentifierAction(R.id.extract, 0);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_password)).setText("Holiday");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        run(ArchiveExtractIntentService.class);

        // The archive extracts into a folder beside itself, in the temporary root.
        assertEquals("alpha", read(new File(tmp.getRoot(), "Holiday/docs/a.txt")));
    }

    /** The folder chooser the screens opened for this uri answers with folder. */
    private void choose(Uri uri, File folder) {
        shadowOf(Looper.getMainLooper()).idle();
        activity.onFolderSelection((FolderChooserDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(uri.toString()), folder);
        run(ArchiveExtractIntentService.class);
    }

    @Test
    public void aTappedArchiveIsExtractedThroughTheChooserOnceTheStoragePermissionAskedAtStartIsGranted() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The storage permission requested at start is granted only afterwards, and the later
        // chooser is expected to list external storage once it is granted.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.READ_EXTERNAL_STORAGE));
        shadowOf(activity.getApplication()).grantPermissions(asked);
        File dir = new File(Environment.getExternalStorageDirectory(), "perm-" + System.nanoTime());
        dir.mkdirs();
        File zip = zip(dir, "pack.zip");

        FileOpener.openFile(zip, activity); // Yes: extract to the folder chosen
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Found by tag again, using the zip's file uri; its item list is then searched for the
        // test folder's name.
        MaterialDialog chooser = (MaterialDialog) ((FolderChooserDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(Uri.fromFile(zip).toString())).getDialog();
        tap(chooser, chooser.getItems().indexOf(dir.getName())); // it opens at the storage's root
        // Tapping a folder brings up a dialog for it, so the latest dialog is fetched again before
        // confirming.
        chooser = (MaterialDialog) ShadowDialog.getLatestDialog();
        chooser.getActionButton(DialogAction.POSITIVE).performClick();
        run(ArchiveExtractIntentService.class);
        assertEquals("alpha", read(new File(dir, "pack/docs/a.txt")));
    }

    /**
     * Lays out the RecyclerView first so that view holders exist; findViewHolderForAdapterPosition
     * returns null for rows that have not been laid out.
     */
    private static void tap(MaterialDialog list, int position) {
        RecyclerView items = list.getRecyclerView();
        Screens.layOut(items);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anApkOffersInstallOrExtract() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registers an activity with a VIEW filter for the apk MIME type, so the package manager
        // can resolve an installer.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.android.package-archive");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
        File apk = zip(tmp.getRoot(), "app.apk");

        FileOpener.openFile(apk, activity); // OK: the installer
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The installer intent is expected to carry the apk MIME type as its type.
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        FileOpener.openFile(apk, activity); // Yes: extract to the folder chosen
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        // The apk extracts into app, its name without the extension, under the chosen folder.
        choose(Uri.fromFile(apk), tmp.getRoot());
        assertEquals("alpha", read(new File(tmp.getRoot(), "app/docs/a.txt")));
    }

    @Test
    public void anArchiveOnAUsbStickIsExtractedFromTheStick() throws Exception {
        File drive = tmp.newFolder("drive");
        zip(drive, "photos.zip");
        Uri tree = DocumentTrees.addVolume("55AA-0001", "USB drive", new File("/mnt/media_rw/55AA-0001"), drive);
        // The tree uri is saved under the serial before the activity starts, so the USB tab is
        // expected to list the volume without showing a picker.
        FileManagerUtils.saveUsbTreeUri("4C530001", tree.toString());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switches straight to a USB tab for that serial, with an empty path, without going
        // through the drawer.
        activity.drawerController.switchFileSystem(
                StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.USB, "", "4C530001")));
        FileBrowserFragment browser = await("photos.zip");

        browser.fileActions.openFileUri(browser.files.get(0)); // the row menu's "open in app"
        File dest = tmp.newFolder("dest");
        // The chooser's tag here is the file's uri on the USB storage as getUri returns it, not a
        // file uri.
        choose(browser.getCurrentState().getUri(browser.files.get(0)), dest);

        assertEquals("alpha", read(new File(dest, "photos/docs/a.txt")));
    }
}
