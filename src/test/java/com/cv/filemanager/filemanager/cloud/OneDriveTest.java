/*
 * Runs the OneDrive sign-in wizard and the file browser against a loopback OneDriveServer that
 * serves a temporary folder as the drive. setUp points the host properties at the server, seeds a
 * text file and a PNG, and only then builds MainActivity. Each test signs in through signIn or
 * openStorage and drives the browser with the CloudScreens helpers. It then checks the outcome on
 * the server's folder or on the local folder. tearDown stops the server and clears the properties.
 */
package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.TextView;

import com.cv.filemanager.R;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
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
import java.util.List;
import java.util.Random;

/** OneDrive through the wizard and the browser, over the loopback replacement OneDriveServer. */
@RunWith(RobolectricTestRunner.class)
public class OneDriveTest extends CloudScreens {

    /**
     * Names of the system properties that setUp sets to the server's URL before the activity is
     * built and tearDown clears, so no later test inherits them.
     */
    private static final String[] HOSTS = {"onedrive.host", "live.host", "msa.host"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private OneDriveServer server;
    /**
     * Folder the server serves as the drive; tests read it directly to see what the app did on the
     * server side.
     */
    private File files;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        files = tmp.newFolder("drive");
        server = new OneDriveServer(files, "ann@example.com", "secret1", "Ann Lee");
        for (String host : HOSTS) {
            System.setProperty(host, server.url());
        }
        write(new File(files, "docs/a.txt"), "hello onedrive".getBytes(StandardCharsets.UTF_8));
        // A real 400×200 PNG gives the image tests decodable bytes for the thumbnail and for the
        // image/png type of the view intent.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(files, "pic.png")));
        // Built last, after the properties and the seeded files exist.
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
        for (String host : HOSTS) {
            System.clearProperty(host);
        }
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
        // Walks the wizard to the OneDrive card and fills its login dialog, returning whichever
        // title the setup screen settles on, so callers compare it with Connected or Retry.
        choose(wizard, "OneDrive");
        next(wizard);
        wizard.findViewById(R.id.card).performClick();
        // The login dialog appears only after the card click is handled, so the test polls for it
        // rather than reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog login = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) login.findViewById(android.R.id.text1)).setText("ann@example.com");
        ((TextView) login.findViewById(android.R.id.text2)).setText(password);
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Sign-in finishes asynchronously; matching either title lets both success and refusal end
        // the wait.
        waitFor(() -> text(wizard, R.id.cloud_setup_title).matches("Connected|Retry"));
        return text(wizard, R.id.cloud_setup_title);
    }

    private void openStorage() throws Exception {
        CloudWizardActivity wizard = openWizard(main.get());
        assertEquals("Connected", signIn(wizard, "secret1"));
        // The two further steps finish the wizard, which stores the connection that the drawer
        // then offers.
        next(wizard);
        next(wizard);
        fragment = openFromDrawer(main, SType.ONE_DRIVE);
    }

    @Test
    public void signInShowsTheAccountSavesItAndItsRootIsListed() throws Exception {
        CloudWizardActivity wizard = openWizard(main.get());
        assertEquals("Connected", signIn(wizard, "secret1"));
        assertTrue(text(wizard, R.id.cloud_setup_details).contains("Ann Lee"));
        next(wizard);
        next(wizard);
        DatabaseHandler database = new DatabaseHandler(wizard);
        // The first stored connection is taken as the one this wizard just made.
        UniqueStorageDevice saved = database.getAllCloudConnections().get(0);
        database.close();
        assertEquals(SType.ONE_DRIVE, saved.getType());
        assertEquals("Ann Lee", saved.getAccountName());

        // the storage signs in again by itself, from the sign-in kept in the preferences
        fragment = openFromDrawer(main, SType.ONE_DRIVE);
        assertTrue(names().containsAll(List.of("docs", "pic.png")));
        enter("docs");
        assertTrue(names().contains("a.txt"));
    }

    @Test
    public void signOutInTheWizardAsksForThePasswordAgainAndAWrongOneIsRefused() throws Exception {
        CloudWizardActivity wizard = openWizard(main.get());
        assertEquals("Connected", signIn(wizard, "secret1"));
        // The reset button signs the wizard out; idle lets that run before the title is checked.
        wizard.findViewById(R.id.reset_button).performClick();
        idle();
        assertFalse(text(wizard, R.id.cloud_setup_title).equals("Connected"));

        // A fresh wizard must ask for the password again, so a wrong one yields Retry instead of
        // reusing the earlier sign-in.
        assertEquals("Retry", signIn(openWizard(main.get()), "wrong"));
    }

    @Test
    public void createsAFolderAndAFileAndReportsATakenName() throws Exception {
        openStorage();
        fragment.showCreateFolderDialog();
        answer(R.id.filename, "new_dir");
        // Creation runs in the background, so the test polls the drive folder until the folder
        // appears.
        waitFor(() -> new File(files, "new_dir").isDirectory());
        fragment.showCreateFileDialog();
        answer(R.id.filename, "note.txt");
        waitFor(() -> new File(files, "note.txt").isFile());

        fragment.showCreateFileDialog();
        answer(R.id.filename, "note.txt");
        // A second note.txt must be refused; the expected text is the resource formatted with an
        // empty argument.
        assertEquals(main.get().getString(R.string.already_exists_exclamation, ""), message());
    }

    @Test
    public void renamesAndDeletesFromTheRowMenu() throws Exception {
        openStorage();
        rename("docs", "papers");
        // Both conditions are needed: the file moved on disk together with its folder, and the
        // listing already shows the new name.
        waitFor(() -> new File(files, "papers/a.txt").isFile() && names().contains("papers"));

        delete("papers");
        assertFalse(new File(files, "papers").exists());
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        // larger than one upload range (640 KiB)
        byte[] big = new byte[700_000];
        // 700 000 bytes exceed 640 KiB (655 360 bytes), so the upload spans at least two ranges;
        // the fixed seed makes the bytes the same on every run.
        new Random(1).nextBytes(big);
        write(new File(local, "up.bin"), big);
        // The copy is taken in a local listing before the storage opens, so the paste lands in the
        // OneDrive root.
        copy(browse(main.get(), local), "up.bin");

        openStorage();
        paste(main.get());
        assertArrayEquals(big, Files.readAllBytes(new File(files, "up.bin").toPath()));

        enter("docs");
        // Reverse direction: a.txt from docs is copied and then pasted into the local folder.
        copy(fragment, "a.txt");
        browse(main.get(), local);
        paste(main.get());
        assertEquals("hello onedrive", read(new File(local, "a.txt")));
    }

    @Test
    public void copiesWithinTheAccount() throws Exception {
        openStorage();
        copy(fragment, "pic.png");
        enter("docs");
        paste(main.get());
        // The copy made inside the account must match the original byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(files, "pic.png").toPath()),
                Files.readAllBytes(new File(files, "docs/pic.png").toPath()));
    }

    @Test
    public void opensAFileOnceItIsDownloaded() throws Exception {
        Screens.addViewer();
        openStorage();
        Intent view = opened(fragment, "pic.png");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        // The view intent's content URI must read back exactly the bytes of the file on the drive.
        assertArrayEquals(Files.readAllBytes(new File(files, "pic.png").toPath()),
                main.get().getContentResolver().openInputStream(view.getData()).readAllBytes());
        enter("docs");
        // Reading from offset 6 of "hello onedrive" gives "onedrive".
        assertEquals("onedrive", readFrom(fragment, "a.txt", 6));
    }

    @Test
    public void imagesGetTheirThumbnail() throws Exception {
        openStorage();
        thumbnail(fragment, "pic.png");
    }
}
