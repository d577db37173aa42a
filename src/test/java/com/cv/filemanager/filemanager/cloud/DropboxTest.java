/*
 * Exercises Dropbox end to end through the cloud wizard and the file browser, with a DropboxServer
 * serving a temporary folder as the account. setUp fills that folder with a subfolder, two text
 * files and a PNG, starts the server, and points the app at it through the dropbox.host property;
 * tearDown undoes all three. signIn plays both the Android side and the browser side of the OAuth
 * round trip. openStorage adds the wizard's remaining pages and opening the storage from the
 * drawer. Each test then acts through the browser and checks the outcome directly in the account
 * folder on disk, using the wizard, activity, fragment and local fields that CloudScreens
 * provides.
 */
package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.stubs.DropboxServer;
import com.dropbox.core.android.AuthActivity;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/** Dropbox: the wizard's sign-in and the browser, against the loopback DropboxServer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxTest extends CloudScreens {

    /**
     * The folder the server serves as the account. Tests read and list it directly to see what the
     * app's requests changed.
     */
    private File account;
    private DropboxServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh folder is made for every test, so each test starts from the same four entries:
        // Docs, a.txt, b.txt and pic.png.
        account = Files.createTempDirectory("dropbox-test").toFile();
        write(new File(account, "Docs/old.txt"), "old");
        write(new File(account, "a.txt"), "hello");
        write(new File(account, "b.txt"), "bye");
        // A real 300 by 200 PNG, so the thumbnail test has an image it can decode.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(account, "pic.png"));
        server = new DropboxServer(account, "Ada Lovelace", "ada@example.com");
        // Sends the app's Dropbox requests to the loopback server. It is cleared in tearDown so
        // the next test gets its own server.
        System.setProperty("dropbox.host", server.url());
        // AuthActivity.result is static, so it is reset here to keep an earlier test's sign-in
        // outcome from being picked up.
        AuthActivity.result = null;
    }

    @After
    public void tearDown() {
        // Stops the server before the folder it serves is deleted.
        server.stop();
        System.clearProperty("dropbox.host");
        FileUtils.deleteQuietly(account);
    }

    /**
     * Writes with UTF-8 and creates missing parent folders, so a path like Docs/old.txt works
     * without a separate mkdirs.
     */
    private static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Wizard → Dropbox → the sign-in card. The test plays the browser: it opens the page that
     * AuthActivity asked for and, when the user agrees, hands the page's redirect back to AuthActivity.
     */
    private void signIn(boolean agree) throws Exception {
        // setup() takes the wizard through create, start and resume, so its views exist before
        // choose and next are used.
        ActivityController<CloudWizardActivity> controller = Robolectric.buildActivity(CloudWizardActivity.class).setup();
        wizard = controller.get();
        choose(wizard.getString(R.string.dropbox));
        next();
        // Clicking the sign-in card makes the wizard start AuthActivity. Robolectric records the
        // started intent instead of launching it.
        wizard.findViewById(R.id.card).performClick();
        // The start is not seen immediately after the click, so the test waits until an intent has
        // been recorded.
        until(() -> shadowOf(wizard).peekNextStartedActivity() != null);
        // AuthActivity is built from the exact intent the wizard started, so it carries the
        // wizard's sign-in parameters.
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(wizard).getNextStartedActivity()).setup();
        idle();
        // AuthActivity then starts a browser view. Its data URI is the authorization page the test
        // visits in place of a browser.
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        if (agree) {
            URL address = new URL(page.toString().replaceFirst("^https://[^/]+", server.url()));
            HttpURLConnection browser = (HttpURLConnection) address.openConnection();
            // Redirects are not followed, so the 302 response's Location header, which carries the
            // sign-in result, can be read and handed back.
            browser.setInstanceFollowRedirects(false);
            assertEquals(302, browser.getResponseCode());
            // Delivering the redirect as an ACTION_VIEW intent is how a browser returns to
            // AuthActivity.
            auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        } else {
            // With no redirect, pausing and resuming mimics coming back from the browser with
            // nothing, which AuthActivity takes as a cancel.
            auth.pause().resume();
        }
        // AuthActivity must finish in both branches, whether the user agreed or cancelled.
        assertTrue(auth.get().isFinishing());
        // Resuming the wizard lets it read the outcome stored by AuthActivity.
        controller.pause().resume();
        // Waiting for either title lets one helper serve both the connected test and the cancelled
        // test.
        until(() -> text(R.id.cloud_setup_title).matches("Connected|Retry"));
    }

    /** Signs in, saves the storage and opens it from the drawer. */
    private void openStorage() throws Exception {
        signIn(true);
        // The first next shows the account summary and the second saves the storage, as the first
        // test checks step by step.
        next();
        next();
        openSaved();
    }

    private void openSaved() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        // Opens the saved Dropbox storage from MainActivity's drawer and keeps its browser
        // fragment for the tests.
        fragment = openFromDrawer(main, SType.DROP_BOX);
    }

    @Test
    public void signInShowsTheAccountAndTheSavedStorageListsTheRoot() throws Exception {
        signIn(true);
        assertEquals("Connected", text(R.id.cloud_setup_title));
        assertTrue(text(R.id.cloud_setup_details).contains("ada@example.com"));
        next();
        assertEquals("ada@example.com", summary(wizard).get("Account"));
        assertEquals("Ada Lovelace", summary(wizard).get("Name"));
        next();
        openSaved();

        DatabaseHandler database = new DatabaseHandler(activity);
        // Each test starts with a fresh database, so the only saved connection is the one this
        // sign-in made.
        UniqueStorageDevice saved = database.getAllCloudConnections().get(0);
        database.close();
        assertEquals(SType.DROP_BOX, saved.getType());
        assertEquals("ada@example.com", saved.getAccountName());
        assertFalse(saved.getUniqueID().isEmpty());
        // four entries: a second page through list_folder/continue
        assertEquals(List.of("Docs", "a.txt", "b.txt", "pic.png"), names());
        enter("Docs");
        assertEquals(List.of("old.txt"), names());
    }

    @Test
    public void aCancelledSignInIsReported() throws Exception {
        signIn(false);

        assertEquals("Retry", text(R.id.cloud_setup_title));
        assertEquals(wizard.getString(R.string.task_cancelled), text(R.id.cloud_setup_details));
        // After a cancel, Next stays disabled, so no storage can be saved.
        assertFalse(wizard.findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void createsFoldersAndFilesAtTheRootAndInAFolder() throws Exception {
        openStorage();

        // The first pass works at the root, where "" + "/made_dir" resolves to account/made_dir.
        // It then enters Docs, so the second pass makes the same names inside Docs.
        for (String folder : new String[]{"", "Docs"}) {
            create(R.id.folder, "made_dir");
            create(R.id.file, "made.txt");
            assertTrue(new File(account, folder + "/made_dir").isDirectory());
            // A newly created file must be empty (length 0).
            assertEquals(0, new File(account, folder + "/made.txt").length());
            if (folder.isEmpty()) {
                enter("Docs");
            }
        }
    }

    /** Dropbox's names ignore case: "docs" is the folder Docs, and Dropbox refuses it with 409 conflict. */
    @Test
    public void aFolderNameInUseIsRefusedWithDropboxsConflict() throws Exception {
        openStorage();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.folder));
        MaterialDialog create = dialog();
        answer(R.id.filename, "docs");
        // Waits until a different dialog replaces the name dialog; it must show the generic error
        // text.
        until(() -> ShadowDialog.getLatestDialog() != create);
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                activity.getString(R.string.something_went_wrong)));
        // Docs still holds only old.txt, so neither a new folder nor anything inside Docs was
        // created.
        assertEquals(List.of("old.txt"), List.of(new File(account, "Docs").list()));
    }

    @Test
    public void renamesAndDeletes() throws Exception {
        openStorage();

        rename("a.txt", "c.txt");
        assertEquals("hello", read(new File(account, "c.txt")));
        assertFalse(new File(account, "a.txt").exists());

        delete("b.txt");
        assertFalse(new File(account, "b.txt").exists());
        assertFalse(names().contains("b.txt"));
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        openStorage();
        write(new File(local, "local.txt"), "from the phone");
        showLocal();

        // local is the device folder from CloudScreens. The first half uploads to Dropbox and the
        // second half downloads from it.
        copy("local.txt");
        showCloud(SType.DROP_BOX);
        paste();
        assertEquals("from the phone", read(new File(account, "local.txt")));

        copy("a.txt");
        showLocal();
        paste();
        assertEquals("hello", read(new File(local, "a.txt")));
    }

    @Test
    public void copiesWithinTheAccount() throws Exception {
        openStorage();

        copy("a.txt");
        enter("Docs");
        paste();
        assertEquals("hello", read(new File(account, "Docs/a.txt")));
        // The source file is still there, so paste copied the file and did not move it.
        assertEquals("hello", read(new File(account, "a.txt")));
    }

    @Test
    public void opensAFileOnceDownloaded() throws Exception {
        openStorage();
        // readFrom reads from a byte offset, so offset 2 of "hello" gives "llo".
        assertEquals("llo", readFrom(fragment, "a.txt", 2));

        Intent view = opened(fragment, "a.txt");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The view intent's URI must resolve through the content resolver to the whole downloaded
        // file.
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void imagesGetThumbnails() throws Exception {
        openStorage();

        thumbnail(fragment, "pic.png");
    }
}
