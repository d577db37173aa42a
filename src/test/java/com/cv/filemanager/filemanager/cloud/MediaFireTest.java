/*
 * Exercises MediaFire through the wizard and the browser, against a MediaFireServer that keeps its
 * accounts under a temporary folder. startServer registers one account with a password, fills it
 * with a folder holding a text file, another text file and a PNG, and points the app at the server
 * through mediafire.host; stopServer undoes this. Most tests sign in and open the storage with
 * signInAndOpen, act through the browser and then read the account folder on disk.
 * aWrongPasswordIsRefused stops at the wizard, and aFailedDownloadTellsWhy calls the storage
 * object directly.
 */
package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cv.filemanager.R;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.mediafire.MediaFireStorage;
import com.cv.filemanager.stubs.MediaFireServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

/** MediaFire through the wizard and the browser, against the loopback MediaFireServer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaFireTest extends CloudScreens {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MediaFireServer server;
    private File account;

    @Before
    public void startServer() throws Exception {
        server = new MediaFireServer(tmp.newFolder("mediafire"));
        System.setProperty("mediafire.host", server.url());
        // addAccount returns the account's folder, which the tests fill, read and check directly.
        account = server.addAccount("ann@example.com", "pass1");
        new File(account, "docs").mkdir();
        Files.write(new File(account, "docs/a.txt").toPath(), "aaa".getBytes());
        Files.write(new File(account, "b.txt").toPath(), "bbb".getBytes());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", new File(account, "pic.png"));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("mediafire.host");
    }

    private void signIn() throws Exception {
        // Runs the wizard with the right credentials, saves the account and opens the saved
        // MediaFire storage in the browser.
        signInAndOpen("MediaFire", "ann@example.com", "pass1", SType.MEDIA_FIRE);
    }

    /**
     * Reads a path relative to the account folder.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(account, path).toPath()));
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        // signIn returns the wizard's title, which stays "Retry" when the password is wrong.
        assertEquals("Retry", signIn("MediaFire", "ann@example.com", "wrong"));
        assertEquals("The Credentials you entered are invalid", text(R.id.cloud_setup_details));
        // No device is kept after a refused sign-in, so nothing could be saved.
        assertNull(wizard.getSignedInDevice());
    }

    @Test
    public void theSavedStorageOpensOnTheRootAndListsAFolder() throws Exception {
        signIn();
        DatabaseHandler database = new DatabaseHandler(activity);
        UniqueStorageDevice saved = database.getAllCloudConnections().get(0);
        database.close();
        assertEquals("ann@example.com", saved.getAccountName());
        assertEquals(List.of("docs", "b.txt", "pic.png"), names());
        // The listed size is the byte count of "bbb".
        assertEquals(3, file("b.txt").getSize());
        enter("docs");
        assertEquals(List.of("a.txt"), names());
    }

    @Test
    public void createsAFolder() throws Exception {
        signIn();
        create(R.id.folder, "made");
        assertTrue(new File(account, "made").isDirectory());
    }

    @Test
    public void renamesAFileAndAFolderThatStillOpens() throws Exception {
        signIn();
        rename("b.txt", "c.txt");
        // Entering the folder by its new name checks that the renamed folder still lists its
        // contents.
        rename("docs", "papers");
        assertEquals("bbb", read("c.txt"));
        enter("papers");
        assertEquals(List.of("a.txt"), names());
    }

    @Test
    public void deletesAFolderWithItsFiles() throws Exception {
        signIn();
        delete("docs");
        assertFalse(new File(account, "docs").exists());
        // Deleting the folder removes its file too, and only the root's own entries remain.
        assertEquals(List.of("b.txt", "pic.png"), names());
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        signIn();
        // The local file that showLocal writes holds its own name as text, and the assertion after
        // paste checks exactly that.
        showLocal("up.txt");
        copy("up.txt");
        showCloud(SType.MEDIA_FIRE);
        enter("docs");
        paste();
        assertEquals("up.txt", read("docs/up.txt"));

        copy("a.txt");
        showLocal();
        paste();
        assertEquals("aaa", new String(Files.readAllBytes(new File(local, "a.txt").toPath())));
    }

    @Test
    public void copiesWithinTheAccount() throws Exception {
        signIn();
        copy("b.txt");
        enter("docs");
        paste();
        assertEquals("bbb", read("docs/b.txt"));
        assertEquals("bbb", read("b.txt"));
    }

    @Test
    public void opensADownloadedFile() throws Exception {
        signIn();
        assertEquals("bbb", open("b.txt"));
    }

    @Test
    public void anImageGetsAThumbnail() throws Exception {
        signIn();
        thumbnail(fragment, "pic.png");
    }

    @Test
    public void aFailedDownloadTellsWhy() throws Exception {
        signIn();
        // The download link is fetched and stored as the DOWNLOAD_URL extra while the file still
        // exists. The file is then deleted, so openStreamAt follows a link to a file that is gone.
        SFile gone = file("b.txt");
        MediaFireStorage storage = (MediaFireStorage) fragment.getCurrentState();
        gone.putExtra("DOWNLOAD_URL", storage.getClient().getDownloadLink(gone.getIdentity()));
        new File(account, "b.txt").delete();
        try {
            storage.openStreamAt(gone, 0);
            // AssertionError is not an SFMException, so it escapes the catch and fails the test if
            // opening succeeds.
            throw new AssertionError("opened a deleted file");
        } catch (SFMException e) {
            // Only the message text is compared, against the message that
            // SFMException.fileNotFound builds.
            assertEquals(SFMException.fileNotFound("", null).getMessage(), e.getMessage());
        }
    }
}
