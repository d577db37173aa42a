/*
 * Drives a stored WebDAV storage in the real browser against a loopback server whose data folder
 * is read directly from disk. setUp seeds a per-test folder with a.txt through Sardine and stores
 * the device before MainActivity starts, so the drawer can open it. The tests cover creating,
 * renaming, moving and deleting, plus copying to and from the device. They also open, share and
 * pick a downloaded file and zip a remote file locally. Background work is finished by running the
 * started services before each check. tearDown clears the static pending copy and deletes the
 * folder on the server.
 */
package com.cv.filemanager.filemanager.cloud.webdav;

import static com.cv.filemanager.filemanager.cloud.CloudScreens.answer;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.browse;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.dialog;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.opened;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.dialogs.ProgressDialogFragment;
import com.cv.filemanager.filemanager.cloud.CloudScreens;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * A WebDAV storage in the browser against the loopback Apache (.ci/loopback-servers.sh): each test
 * works in a folder of its own on the server, checked in the server's data folder.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavScreensTest {

    public static final String URL = "http://127.0.0.1:8088/";
    /**
     * SERVERS_DIR chooses the server's base folder; dav/data under it mirrors the DAV paths, so
     * URL + dir + "/name" is the file server/name.
     */
    public static final File DATA = new File(System.getenv().getOrDefault("SERVERS_DIR", "/tmp/loopback-servers"), "dav/data");

    /**
     * nanoTime gives each test instance its own remote folder, so tests do not see each other's
     * files.
     */
    private final String dir = "wd-" + System.nanoTime();
    private final File server = new File(DATA, dir);
    private Sardine sardine;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FileBrowserFragment fragment;

    @Before
    public void setUp() throws Exception {
        // Sardine talks to the server with the app's client builder and the account's credentials,
        // seeding the folder without going through the UI.
        sardine = new SardineImpl(HttpClientFactory.createClientBuilder(), "davuser", "davpass1");
        sardine.createDirectory(URL + dir + "/");
        sardine.put(URL + dir + "/a.txt", "remote".getBytes(StandardCharsets.UTF_8));
        UniqueStorageDevice device = device(SType.WEB_DAV, dir);
        DatabaseHandler database = new DatabaseHandler(RuntimeEnvironment.getApplication());
        // Stored before the activity starts, so the drawer lists the storage when open runs.
        database.addUpdateCloudConnection(device);
        database.close();
        open(new Intent(Intent.ACTION_MAIN));
    }

    @After
    public void tearDown() throws Exception {
        // pendingCopy is static; clearing it keeps a copy or move begun in one test out of the
        // next.
        MainActivity.pendingCopy = null;
        // Deleting the folder path with its trailing slash removes the test's files from the
        // server.
        sardine.delete(URL + dir + "/");
    }

    /** A storage of the loopback server as the wizard saves it, rooted at path. */
    public static UniqueStorageDevice device(SType type, String path) {
        // path is the storage's root on the server, here the test's own folder.
        UniqueStorageDevice device = new UniqueStorageDevice(type, path, "davpass1");
        device.setAccountName("davuser");
        device.setServer("127.0.0.1");
        device.setPort(8088);
        device.setTransportProtocol("HTTP");
        device.setName("Loop DAV");
        return device;
    }

    /** Starts the app and opens the stored storage from the drawer. */
    private void open(Intent intent) throws Exception {
        // The intent's action sets the mode; the picker test later passes ACTION_GET_CONTENT.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        fragment = CloudScreens.openFromDrawer(controller, SType.WEB_DAV);
    }

    private String onServer(String name) throws Exception {
        return new String(Files.readAllBytes(new File(server, name).toPath()), StandardCharsets.UTF_8);
    }

    /** Taps the row's menu button, then the item of the bottom sheet with the title. */
    private void rowMenu(FileBrowserFragment in, String name, int title) throws InterruptedException {
        shown(in, name);
        CloudScreens.rowMenu(in, name, title);
    }

    /** Waits until the folder's list shows the file. */
    private static void shown(FileBrowserFragment in, String name) throws InterruptedException {
        // Listing is asynchronous and files is null before the first load, so the null check must
        // come first.
        waitFor(() -> in.files != null && in.files.stream().anyMatch(f -> name.equals(f.getName())));
        Screens.waitForList(in);
    }

    private SFile file(String name) throws InterruptedException {
        shown(fragment, name);
        // get() cannot fail here because shown has already waited for the name.
        return fragment.files.stream().filter(f -> name.equals(f.getName())).findFirst().get();
    }

    private void paste(FileBrowserFragment into) throws Exception {
        // Paste starts a service; the test waits for it, checks that the progress dialog is up,
        // and then runs it so the transfer completes before any assertion.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.paste_option));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressDialogFragment.class.getName()));
        Screens.runStartedServices();
    }

    @Test
    public void listsCreatesRenamesMovesAndDeletesOnTheServer() throws Exception {
        // Waits until the seeded a.txt is listed before changing anything.
        Screens.row(fragment, "a.txt");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.folder));
        answer(R.id.filename, "sub");
        waitFor(() -> new File(server, "sub").isDirectory());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.file));
        answer(R.id.filename, "new.txt");
        waitFor(() -> new File(server, "new.txt").isFile());

        rowMenu(fragment, "a.txt", R.string.rename);
        answer(R.id.input, "b.txt");
        waitFor(() -> new File(server, "b.txt").isFile() && !new File(server, "a.txt").exists());

        // Move marks b.txt, and the paste inside sub completes it, so the copy at the root must be
        // gone.
        rowMenu(fragment, "b.txt", R.string.row_move);
        fragment.openFile(file("sub"), null, 0);
        Screens.waitForList(fragment);
        paste(fragment);
        assertEquals("remote", onServer("sub/b.txt"));
        assertFalse(new File(server, "b.txt").exists());

        // Back at the root, where new.txt lives.
        fragment.handleBack();
        rowMenu(fragment, "new.txt", R.string.row_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Deletion runs as a service after the confirmation, so it is run before the server is
        // checked.
        Screens.runStartedServices();
        assertFalse(new File(server, "new.txt").exists());
    }

    @Test
    public void pastesALocalFileInAndCopiesARemoteOneOutWithProgress() throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), dir);
        local.mkdirs();
        Files.write(new File(local, "in.txt").toPath(), "local".getBytes(StandardCharsets.UTF_8));
        // The WebDAV fragment is kept because browse makes the local listing the current screen.
        FileBrowserFragment webDav = fragment;
        FileBrowserFragment device = browse(activity, local);
        rowMenu(device, "in.txt", R.string.row_copy);
        // Returns to the WebDAV storage through its drawer item before pasting.
        activity.drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(activity, SType.WEB_DAV));
        paste(webDav);
        assertEquals("local", onServer("in.txt"));

        // The reverse copy starts from whichever browser fragment is current now.
        fragment = (FileBrowserFragment) activity.getCurrentFragment();
        rowMenu(fragment, "a.txt", R.string.row_copy);
        browse(activity, local);
        paste(device);
        assertEquals("remote", new String(Files.readAllBytes(new File(local, "a.txt").toPath())));
    }

    /** The uri is readable and reads back the remote file's bytes. */
    private void assertReadable(Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("remote", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void opensSharesAndPicksARemoteFileOnceDownloaded() throws Exception {
        file("a.txt");
        // Reading from offset 2 of "remote" gives "mote".
        assertEquals("mote", CloudScreens.readFrom(fragment, "a.txt", 2));
        Intent view = opened(fragment, "a.txt");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertReadable(view.getData());

        // A long click starts action mode; share downloads through a service, and the started
        // activity carries the send intent in EXTRA_INTENT.
        Screens.row(fragment, "a.txt").performLongClick();
        fragment.actionMode.getMenu().performIdentifierAction(R.id.share, 0);
        Screens.runStartedServices();
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertReadable(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // The first activity runs through its lifecycle to destroy before the picker instance is
        // built.
        controller.pause().stop().destroy();
        open(new Intent(Intent.ACTION_GET_CONTENT));
        Screens.row(fragment, "a.txt").performClick();
        Screens.runStartedServices();
        // Picking must return RESULT_OK with a readable content URI of the downloaded copy.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertReadable(shadowOf(activity).getResultIntent().getData());
    }

    @Test
    public void compressesRemoteFilesIntoALocalZip() throws Exception {
        // Selects a.txt by its index in the listing; file waits for the row first.
        fragment.adapter.toggleSelection(fragment.files.indexOf(file("a.txt")), null);
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_compress));
        Screens.runStartedServices();
        // The name dialog appears only after the started service has run.
        answer(R.id.compress_name, "pack.zip");
        File local = new File(Environment.getExternalStorageDirectory(), dir);
        local.mkdirs();
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the activity's folder callback with the chooser found by its tag, choosing the
        // local folder as the destination.
        activity.onFolderSelection((FolderChooserDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("COMPRESS_FILE_TAG"), local);
        Screens.runStartedServices();
        // The zip in the local folder must hold a.txt with the remote text.
        try (ZipFile zip = new ZipFile(new File(local, "pack.zip"))) {
            assertEquals("remote", new String(zip.getInputStream(zip.getEntry("a.txt")).readAllBytes()));
        }
    }
}
