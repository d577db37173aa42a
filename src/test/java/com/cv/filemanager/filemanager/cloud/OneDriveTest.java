package com.cv.filemanager.filemanager.cloud;

import static com.cv.filemanager.filemanager.cloud.CloudScreens.answer;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.choose;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.dialog;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.next;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.rowMenu;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.text;
import static com.cv.filemanager.filemanager.cloud.CloudScreens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.afollestad.materialdialogs.DialogAction;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.stubs.OneDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

/** OneDrive through the wizard and the browser, over the loopback replacement OneDriveServer. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {

    private static final String[] HOSTS = {"onedrive.host", "live.host", "msa.host"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OneDriveServer server;
    private File files;
    private ActivityController<MainActivity> main;
    private FileBrowserFragment fragment;

    @Before
    public void setUp() throws Exception {
        files = tmp.newFolder("drive");
        server = new OneDriveServer(files, "ann@example.com", "secret1", "Ann Lee");
        for (String host : HOSTS) {
            System.setProperty(host, server.url());
        }
        write(new File(files, "docs/a.txt"), "hello onedrive".getBytes(StandardCharsets.UTF_8));
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(files, "pic.png")));
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
        for (String host : HOSTS) {
            System.clearProperty(host);
        }
        MainActivity.pendingCopy = null;
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Wizard → OneDrive → the card; the login screen gets the e-mail and password; the card's title. */
    private String signIn(CloudWizardActivity wizard, String password) throws Exception {
        choose(wizard, "OneDrive");
        next(wizard);
        wizard.findViewById(R.id.card).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(android.R.id.text1)).setText("ann@example.com");
        ((TextView) login.findViewById(android.R.id.text2)).setText(password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(wizard, R.id.cloud_setup_title).matches("Connected|Retry"));
        return text(wizard, R.id.cloud_setup_title);
    }

    private void openStorage() throws Exception {
        CloudWizardActivity wizard = CloudScreens.openWizard(main.get());
        assertEquals("Connected", signIn(wizard, "secret1"));
        next(wizard);
        next(wizard);
        fragment = CloudScreens.openFromDrawer(main, SType.ONE_DRIVE);
    }

    private boolean listed(String name) {
        return fragment.files.stream().anyMatch(f -> name.equals(f.getName()));
    }

    private void open(String folder) throws Exception {
        fragment.openFile(fragment.files.stream().filter(f -> f.getName().equals(folder)).findFirst().get(), null, 0);
        Screens.waitForList(fragment);
    }

    /** Selects the row's file and taps copy. */
    private static void copy(FileBrowserFragment list, String name) {
        Screens.layOut(list.getView());
        Screens.row(list, name).performLongClick();
        list.actionMode.getMenu().performIdentifierAction(R.id.action_copy, 0);
    }

    private FileBrowserFragment localFolder(File folder) throws Exception {
        FileBrowserFragment list = main.get().drawerController.createFileSystemFragment(
                StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, folder.getPath(), null)));
        Screens.waitForList(list);
        return list;
    }

    @Test
    public void signInShowsTheAccountSavesItAndItsRootIsListed() throws Exception {
        CloudWizardActivity wizard = CloudScreens.openWizard(main.get());
        assertEquals("Connected", signIn(wizard, "secret1"));
        assertTrue(text(wizard, R.id.cloud_setup_details).contains("Ann Lee"));
        next(wizard);
        next(wizard);
        DatabaseHandler database = new DatabaseHandler(wizard);
        UniqueStorageDevice saved = database.getAllCloudConnections().get(0);
        database.close();
        assertEquals(SType.ONE_DRIVE, saved.getType());
        assertEquals("Ann Lee", saved.getAccountName());

        // the storage signs in again by itself, from the sign-in kept in the preferences
        fragment = CloudScreens.openFromDrawer(main, SType.ONE_DRIVE);
        assertTrue(listed("docs") && listed("pic.png"));
        open("docs");
        assertTrue(listed("a.txt"));
    }

    @Test
    public void signOutInTheWizardAsksForThePasswordAgainAndAWrongOneIsRefused() throws Exception {
        CloudWizardActivity wizard = CloudScreens.openWizard(main.get());
        assertEquals("Connected", signIn(wizard, "secret1"));
        wizard.findViewById(R.id.reset_button).performClick();
        CloudScreens.idle();
        assertFalse(text(wizard, R.id.cloud_setup_title).equals("Connected"));

        assertEquals("Retry", signIn(CloudScreens.openWizard(main.get()), "wrong"));
    }

    @Test
    public void createsAFolderAndAFileAndReportsATakenName() throws Exception {
        openStorage();
        fragment.refreshEmptyFolderMenu();
        answer(R.id.filename, "new_dir");
        waitFor(() -> new File(files, "new_dir").isDirectory());
        fragment.refreshNonEmptyMenu();
        answer(R.id.filename, "note.txt");
        waitFor(() -> new File(files, "note.txt").isFile());

        fragment.refreshNonEmptyMenu();
        answer(R.id.filename, "note.txt");
        assertEquals(main.get().getString(R.string.already_exists_exclamation, ""), CloudScreens.message());
    }

    @Test
    public void renamesAndDeletesFromTheRowMenu() throws Exception {
        openStorage();
        rowMenu(fragment, "docs", R.string.rename);
        answer(R.id.input, "papers");
        waitFor(() -> new File(files, "papers/a.txt").isFile() && listed("papers"));

        rowMenu(fragment, "papers", R.string.row_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Screens.runStartedServices();
        assertFalse(new File(files, "papers").exists());
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        // larger than one upload range (640 KiB)
        byte[] big = new byte[700_000];
        new Random(1).nextBytes(big);
        File local = new File(Environment.getExternalStorageDirectory(), "onedrive-" + System.nanoTime());
        write(new File(local, "up.bin"), big);
        copy(localFolder(local), "up.bin");

        openStorage();
        CloudScreens.paste(main.get());
        assertArrayEquals(big, Files.readAllBytes(new File(files, "up.bin").toPath()));

        open("docs");
        copy(fragment, "a.txt");
        localFolder(local);
        CloudScreens.paste(main.get());
        assertEquals("hello onedrive", read(new File(local, "a.txt")));
    }

    @Test
    public void copiesWithinTheAccount() throws Exception {
        openStorage();
        copy(fragment, "pic.png");
        open("docs");
        CloudScreens.paste(main.get());
        assertArrayEquals(Files.readAllBytes(new File(files, "pic.png").toPath()),
                Files.readAllBytes(new File(files, "docs/pic.png").toPath()));
    }

    @Test
    public void opensAFileOnceItIsDownloaded() throws Exception {
        CloudScreens.addViewer();
        openStorage();
        Screens.row(fragment, "pic.png").performClick();
        Screens.runStartedServices();
        Intent view = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertArrayEquals(Files.readAllBytes(new File(files, "pic.png").toPath()),
                main.get().getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    @Test
    public void imagesGetTheirThumbnail() throws Exception {
        openStorage();
        ImageView icon = Screens.row(fragment, "pic.png").findViewById(R.id.picture_icon);
        waitFor(() -> icon.getDrawable() instanceof RoundedBitmapDrawable);
    }
}
