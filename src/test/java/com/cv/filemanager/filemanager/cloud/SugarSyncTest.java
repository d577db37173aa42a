/*
 * Exercises SugarSync sign-in and browsing against a loopback SugarSyncServer whose account is a
 * temporary folder. The account's top-level folders act as sync folders. The root of the storage
 * lists them and does not accept new items. Files are checked directly in the account folder after
 * each operation. The server URL is published through a system property for the duration of each
 * test.
 */
package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cv.filemanager.R;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.stubs.SugarSyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** SugarSync through the wizard and the browser, against the loopback SugarSyncServer. */
@RunWith(RobolectricTestRunner.class)
public class SugarSyncTest extends CloudScreens {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SugarSyncServer server;
    private File account;

    @Before
    public void startServer() throws Exception {
        server = new SugarSyncServer(tmp.newFolder("sugarsync"));
        // Set before any test signs in and cleared after the server stops.
        System.setProperty("sugarsync.host", server.url());
        // addAccount returns the account's folder; the folders made in it here are what the
        // storage root lists.
        account = server.addAccount("bob", "pass2");
        new File(account, "Magic Briefcase").mkdir();
        new File(account, "My Documents/old").mkdirs();
        // a.txt holds three bytes, the size the listing test expects.
        Files.write(new File(account, "My Documents/a.txt").toPath(), "aaa".getBytes());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("sugarsync.host");
    }

    /** Signs in from the wizard and opens the sync folder "My Documents". */
    private void signInToDocuments() throws Exception {
        signInAndOpen("SugarSync", "bob", "pass2", SType.SUGAR_SYNC);
        enter("My Documents");
    }

    private File documents(String name) {
        return new File(account, "My Documents/" + name);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        assertEquals("Retry", signIn("SugarSync", "bob", "wrong"));
        // A refused sign-in also fills the details text and leaves the wizard with no signed-in
        // device.
        assertFalse(text(R.id.cloud_setup_details).isEmpty());
        assertNull(wizard.getSignedInDevice());
    }

    @Test
    public void theSavedStorageOpensOnItsSyncFoldersAndListsOne() throws Exception {
        signInAndOpen("SugarSync", "bob", "pass2", SType.SUGAR_SYNC);
        DatabaseHandler database = new DatabaseHandler(activity);
        UniqueStorageDevice saved = database.getAllCloudConnections().get(0);
        database.close();
        assertEquals("bob", saved.getAccountName());
        // The root shows only the two sync folders, in this order.
        assertEquals(List.of("Magic Briefcase", "My Documents"), names());
        enter("My Documents");
        // Folders precede files: old comes before a.txt even though "a" sorts first.
        assertEquals(List.of("old", "a.txt"), names());
        // 3 is the byte length of "aaa".
        assertEquals(3, file("a.txt").getSize());
    }

    @Test
    public void createsAFolderAndAFileAndRefusesAFileNameInUse() throws Exception {
        signInToDocuments();
        create(R.id.folder, "made");
        create(R.id.file, "new.txt");
        assertTrue(documents("made").isDirectory());
        assertEquals(0, documents("new.txt").length());

        // Creating a.txt again must show the already-exists message and leave the old content
        // untouched.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.file));
        answer(R.id.filename, "a.txt");
        assertTrue(shown(activity.getString(R.string.already_exists_exclamation)));
        assertEquals("aaa", new String(Files.readAllBytes(documents("a.txt").toPath())));
    }

    @Test
    public void theListOfSyncFoldersTakesNoNewFolderAndSaysSo() throws Exception {
        signInAndOpen("SugarSync", "bob", "pass2", SType.SUGAR_SYNC);
        // At the root of sync folders a new folder is refused with a message, and nothing is
        // created in the account.
        create(R.id.folder, "made");
        assertTrue(shown(activity.getString(R.string.operation_not_supported)));
        assertFalse(new File(account, "made").exists());
    }

    @Test
    public void renamesAFileAndAFolderThatStillOpens() throws Exception {
        signInToDocuments();
        rename("a.txt", "b.txt");
        rename("old", "older");
        assertEquals("aaa", new String(Files.readAllBytes(documents("b.txt").toPath())));
        // The renamed folder must still open, and it lists as empty.
        enter("older");
        assertTrue(names().isEmpty());
    }

    @Test
    public void deletesAFolderAndAFile() throws Exception {
        signInToDocuments();
        delete("old");
        delete("a.txt");
        assertFalse(documents("old").exists());
        assertFalse(documents("a.txt").exists());
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        signInAndOpen("SugarSync", "bob", "pass2", SType.SUGAR_SYNC);
        showLocal("up.txt");
        copy("up.txt");
        showCloud(SType.SUGAR_SYNC);
        enter("My Documents");
        paste();
        // The assertion expects the local file to hold its own name as text.
        assertEquals("up.txt", new String(Files.readAllBytes(documents("up.txt").toPath())));

        copy("a.txt");
        showLocal();
        paste();
        assertEquals("aaa", new String(Files.readAllBytes(new File(local, "a.txt").toPath())));
    }

    @Test
    public void opensADownloadedFile() throws Exception {
        signInToDocuments();
        assertEquals("aaa", open("a.txt"));
        // Reading from offset 2 of "aaa" yields "a".
        assertEquals("a", readFrom(fragment, "a.txt", 2));
    }
}
