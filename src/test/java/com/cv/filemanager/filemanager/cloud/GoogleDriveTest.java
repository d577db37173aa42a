/*
 * Exercises Google Drive through the wizard and the browser, with a DriveServer whose tree is a
 * temporary folder: each account is a folder named after its email, and trashed items go under a
 * sibling folder ending in ".trash". The PlayServices shadow makes Play services' availability
 * follow whether its package is installed. The @Before method installs that package, registers the
 * Google account, grants GET_ACCOUNTS, and then runs the wizard: it clicks the card, answers the
 * account picker and saves. After that, MainActivity is brought back and the Drive storage is
 * shown. Every test therefore starts in the browser at the Drive root, acts through the UI and
 * checks the account folder on disk.
 */
package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.stubs.DriveServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Google Drive through the wizard and the browser, against the loopback Drive replacement
 * (DriveServer): the test plays the device (Play services, the Google account) and the account
 * picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GoogleDriveTest.PlayServices.class)
public class GoogleDriveTest extends CloudScreens {

    /**
     * Both the account registered with the device's AccountManager and the name of its folder in
     * the server's tree.
     */
    private static final String ACCOUNT = "ann@example.com";
    /**
     * The action of the account picker intent. picker() waits until an intent with this action has
     * been started.
     */
    private static final String PICK = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    /** Play services' check as the device answers it: available when its package is installed. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // getPackageInfo throws NameNotFoundException when the package is not installed. That
            // is the only thing that decides between SUCCESS and SERVICE_MISSING.
            try {
                context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                return ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    private File drive;
    /**
     * Kept so MainActivity can be paused and stopped while the wizard is in front, then restarted
     * afterwards.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void signIn() throws Exception {
        // The server's root is tmp/drive. The account's own files live one level down, in
        // drive/ACCOUNT.
        server = new DriveServer(tmp.newFolder("drive"));
        System.setProperty("googledrive.root", server.url() + "/");
        drive = new File(tmp.getRoot(), "drive/" + ACCOUNT);
        write(drive, "a.txt", "hello");
        new File(drive, "docs").mkdirs();
        // A 400 by 200 PNG for the thumbnail test.
        BufferedImage picture = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(picture, "png", new File(drive, "pic.png"));

        Application app = RuntimeEnvironment.getApplication();
        // A bare PackageInfo with Play services' package name is enough for PlayServices to report
        // SUCCESS.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        // The picker's answer must name an account that AccountManager knows;
        // anAccountPickedButNoLongerOnTheDeviceShowsThePickerAgain covers a name it does not know.
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        CloudWizardActivity wizard = driveWizard();
        // MainActivity is paused and stopped as it would be behind the wizard, and is restarted
        // once the storage is saved.
        controller.pause().stop();
        wizard.findViewById(R.id.card).performClick();
        // the host's account picker answers request 1000 with the account chosen
        shadowOf(wizard).receiveResult(picker(wizard).intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        TextView title = wizard.findViewById(R.id.cloud_setup_title);
        until(() -> title.getText().toString().matches("Connected|Retry"));
        assertEquals("Connected", title.getText().toString());
        // The first next shows the summary page and the second saves the storage.
        next(wizard);
        next(wizard);
        // Brings MainActivity back to the foreground before showCloud opens the newly saved Drive
        // storage.
        controller.restart().resume();
        showCloud(SType.GOOGLE_DRIVE);
    }

    /** The wizard on the Google Drive page. */
    private CloudWizardActivity driveWizard() {
        // The drawer starts CloudWizardActivity. The test builds the wizard from that recorded
        // intent so it runs as the app launched it.
        activity.drawerController.openCloudWizard();
        CloudWizardActivity wizard = Robolectric.buildActivity(CloudWizardActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        choose(wizard, "Google Drive");
        next(wizard);
        return wizard;
    }

    /** The account picker the page starts (request 1000), or null. */
    private static ShadowActivity.IntentForResult picker(CloudWizardActivity wizard) throws InterruptedException {
        ShadowActivity.IntentForResult picker = null;
        // Polls up to 300 times, 20 ms apart (about 6 s), idling the main looper each round. Each
        // call to getNextStartedActivityForResult takes one recorded start, so starts with any
        // other action are passed over. Returns null if the picker never appears.
        for (int i = 0; i < 300 && (picker == null || !PICK.equals(picker.intent.getAction())); i++) {
            Thread.sleep(20);
            idle();
            picker = shadowOf(wizard).getNextStartedActivityForResult();
        }
        return picker;
    }

    @After
    public void tearDown() {
        // Cleared before the server stops, so no later code reaches for a server that is gone.
        System.clearProperty("googledrive.root");
        server.stop();
    }

    @Test
    public void theWizardSavesTheAccountAndItsStorageOpensOnTheRoot() throws Exception {
        DatabaseHandler database = new DatabaseHandler(activity);
        List<UniqueStorageDevice> saved = database.getAllCloudConnections();
        database.close();
        assertEquals(1, saved.size());
        assertEquals(SType.GOOGLE_DRIVE, saved.get(0).getType());
        assertEquals(ACCOUNT, saved.get(0).getAccountName());
        // The storage opens on the folder whose identity is "root".
        assertEquals("root", fragment.getHistory().getCurrentFile().getIdentity());
        assertEquals(List.of("docs", "a.txt", "pic.png"), names());
    }

    @Test
    public void anAccountPickedButNoLongerOnTheDeviceShowsThePickerAgain() throws Exception {
        // A second wizard in the same test, after setup has already saved the account.
        CloudWizardActivity wizard = driveWizard();
        wizard.findViewById(R.id.card).performClick();
        shadowOf(wizard).receiveResult(picker(wizard).intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "gone@example.com"));

        // Picking a name that is not on the device makes the page start the picker again instead
        // of connecting.
        assertEquals(PICK, picker(wizard).intent.getAction());
    }

    @Test
    public void aFolderListsAllItsPages() throws Exception {
        // 130 files, so the count only matches if the folder's listing is read across all of its
        // pages, as the test's name says.
        for (int i = 0; i < 130; i++) {
            write(drive, "docs/f" + i + ".txt", "x");
        }
        enter("docs");
        assertEquals(130, fragment.files.size());
    }

    @Test
    public void createsAFolderAndAFile() throws Exception {
        create(R.id.folder, "new dir");
        create(R.id.file, "note.txt");
        assertTrue(names().containsAll(List.of("new dir", "note.txt")));
        assertTrue(new File(drive, "new dir").isDirectory());
        // A newly created file must be empty.
        assertEquals(0, new File(drive, "note.txt").length());
    }

    @Test
    public void renamesAFile() throws Exception {
        rename("a.txt", "b.txt");
        assertEquals("hello", read(new File(drive, "b.txt")));
        assertFalse(new File(drive, "a.txt").exists());
    }

    @Test
    public void aFileGoneFromTheServerIsReportedNotFound() throws Exception {
        // Deleted behind the app's back, so the row is still listed but the server no longer has
        // the file.
        new File(drive, "a.txt").delete();
        rowMenu(fragment, "a.txt", R.string.rename);
        answer(R.id.input, "b.txt");
        // The rename fails asynchronously, so the test waits for the "File not found" dialog.
        until(() -> notFound() != null);
        assertNotNull(notFound());
        // Nothing may appear under the new name.
        assertFalse(new File(drive, "b.txt").exists());
    }

    @Test
    public void deleteMovesToTheTrash() throws Exception {
        delete("a.txt");
        assertFalse(new File(drive, "a.txt").exists());
        // Delete moves the file into a subfolder of the account's .trash folder. With a single
        // deletion, the first entry listed is that subfolder.
        File[] trashed = new File(tmp.getRoot(), "drive/" + ACCOUNT + ".trash").listFiles();
        assertEquals("hello", read(new File(trashed[0], "a.txt")));
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        // 600 KiB with a non-zero last byte, so an upload that is cut short or padded fails the
        // byte comparison.
        byte[] big = new byte[600 * 1024];
        big[big.length - 1] = 7;
        // The device folder may not exist yet, and Files.write needs its parent.
        local.mkdirs();
        Files.write(new File(local, "big.bin").toPath(), big);
        showLocal();
        copy("big.bin");
        showCloud(SType.GOOGLE_DRIVE);
        paste();
        assertArrayEquals(big, Files.readAllBytes(new File(drive, "big.bin").toPath()));

        copy("a.txt");
        showLocal();
        paste();
        assertEquals("hello", read(new File(local, "a.txt")));
    }

    @Test
    public void copiesWithinTheAccount() throws Exception {
        copy("a.txt");
        enter("docs");
        paste();
        assertEquals("hello", read(new File(drive, "docs/a.txt")));
        assertEquals("hello", read(new File(drive, "a.txt")));
    }

    @Test
    public void opensAFileOnceDownloaded() throws Exception {
        assertEquals("llo", readFrom(fragment, "a.txt", 2));
        Intent view = opened(fragment, "a.txt");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void imagesShowTheirThumbnail() throws Exception {
        thumbnail(fragment, "pic.png");
    }

    private static void write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        // Creates parent folders, so names such as docs/f0.txt can be written.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The "File not found" message of the newest dialog, or null. */
    private View notFound() {
        // Searches the newest dialog's view tree for a TextView showing the file_not_found string.
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, activity.getString(R.string.file_not_found));
    }
}
