/*
 * Drives Box end to end through the app's screens. setUp points the box.store system property at a
 * temporary folder holding one account folder, with its user.properties and a files tree, and
 * builds the main activity. Tests sign in through the wizard, save the storage, open it from the
 * drawer, then check each action against the files folder on disk. They use CloudScreens' helpers
 * and its fragment field. tearDown clears the property so later tests see no store.
 */
package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.cv.filemanager.R;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Box through the wizard and the browser, over the Box stand-in's store (a folder). */
@RunWith(RobolectricTestRunner.class)
public class BoxTest extends CloudScreens {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File files;
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        System.setProperty("box.store", tmp.getRoot().getPath());
        // The account folder's name becomes the saved connection's unique ID, and the name
        // property becomes its person name, as the first test checks.
        File account = tmp.newFolder("7001");
        Files.write(new File(account, "user.properties").toPath(),
                "login=ann@example.com\nname=Ann Lee\n".getBytes(StandardCharsets.UTF_8));
        files = new File(account, "files");
        write(new File(files, "docs/a.txt"), "hello box");
        // A 400 by 200 PNG, wider than a thumbnail, so imagesGetTheirThumbnail can see it scaled
        // down.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100,
                new FileOutputStream(new File(files, "pic.png")));
        main = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        System.clearProperty("box.store");
    }

    /**
     * Creates missing parent folders first, then writes the text as UTF-8, replacing any earlier
     * content.
     */
    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Wizard → Box → sign in → Save; then the storage opens from the drawer on its root. */
    private CloudWizardActivity signIn() throws Exception {
        // Uses the static helpers on the activity from setUp; the wizard is returned on the
        // sign-in page, which then shows the account.
        CloudWizardActivity wizard = openWizard(main.get());
        choose(wizard, "Box");
        next(wizard);
        assertEquals("Connected", signIn(wizard));
        return wizard;
    }

    private void openStorage() throws Exception {
        CloudWizardActivity wizard = signIn();
        // The two Next taps after sign-in end on Save, which stores the connection; only then does
        // the drawer list a BOX_DRIVE item.
        next(wizard);
        next(wizard);
        fragment = openFromDrawer(main, SType.BOX_DRIVE);
    }

    @Test
    public void signInShowsTheAccountSavesItAndItsRootIsListed() throws Exception {
        CloudWizardActivity wizard = signIn();
        assertTrue(text(wizard, R.id.cloud_setup_details).contains("ann@example.com"));
        next(wizard);
        next(wizard);
        // The database is read right after Save and closed at once; the first saved cloud
        // connection is the one just added, since this test adds no other.
        DatabaseHandler database = new DatabaseHandler(wizard);
        UniqueStorageDevice saved = database.getAllCloudConnections().get(0);
        database.close();
        assertEquals("7001", saved.getUniqueID());
        assertEquals("Ann Lee", saved.getPersonName());

        fragment = openFromDrawer(main, SType.BOX_DRIVE);
        assertTrue(names().containsAll(List.of("docs", "pic.png")));
        enter(fragment, "docs");
        assertTrue(names().contains("a.txt"));

        // a second wizard starts signed out
        CloudWizardActivity second = openWizard(main.get());
        choose(second, "Box");
        // Sign-in state is not carried over: a new wizard shows the sign-in card again.
        next(second);
        assertEquals("Sign in", text(second, R.id.cloud_setup_title));
    }

    @Test
    public void createsAFolderAndAFileAndReportsATakenName() throws Exception {
        openStorage();
        fragment.showCreateFolderDialog();
        answer(R.id.filename, "new_dir");
        // Creation runs in the background, so the test polls the files folder on disk rather than
        // the list.
        waitFor(() -> new File(files, "new_dir").isDirectory());
        fragment.showCreateFileDialog();
        answer(R.id.filename, "note.txt");
        waitFor(() -> new File(files, "note.txt").isFile());

        fragment.showCreateFolderDialog();
        // docs already exists at the root, so the alert's message is the already-exists text,
        // formatted with an empty argument.
        answer(R.id.filename, "docs");
        assertEquals(main.get().getString(R.string.already_exists_exclamation, ""), message());
    }

    @Test
    public void renamesAndDeletesFromTheRowMenu() throws Exception {
        openStorage();
        rename("docs", "papers");
        // Waits both for the file to move on disk and for the renamed row to show, since delete
        // next looks the row up by its new name.
        waitFor(() -> new File(files, "papers/a.txt").isFile() && names().contains("papers"));

        delete("papers");
        assertFalse(new File(files, "papers").exists());
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        write(new File(local, "up.txt"), "from the phone");
        // The copy is started in a browser over the local folder and stays pending while the Box
        // storage is opened; paste then puts it in the Box root.
        copy(browse(main.get(), local), "up.txt");

        openStorage();
        paste(main.get());
        assertEquals("from the phone", read(new File(files, "up.txt")));

        // The reverse way: a file copied from Box's docs is pasted into the local folder.
        enter(fragment, "docs");
        copy(fragment, "a.txt");
        browse(main.get(), local);
        paste(main.get());
        assertEquals("hello box", read(new File(local, "a.txt")));
    }

    @Test
    public void opensAFileOnceItIsDownloadedAndAgainOnceChangedOnBox() throws Exception {
        Screens.addViewer();
        openStorage();
        Intent view = opened(fragment, "pic.png");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertTrue(main.get().getContentResolver().openInputStream(view.getData()).readAllBytes().length > 0);

        // the downloaded copy is no longer the listed file's once Box holds a new version of it
        enter(fragment, "docs");
        assertEquals("hello box", viewed(opened(fragment, "a.txt")));
        // Changes the file on disk after it was downloaded once. After the refresh the listing
        // shows its new size of 18 bytes, the length of "hello box, changed", and opening must
        // fetch that text instead of the earlier download.
        write(new File(files, "docs/a.txt"), "hello box, changed");
        Screens.pullToRefresh(fragment);
        Screens.waitForList(fragment);
        assertEquals(18, file(fragment, "a.txt").getSize());
        assertEquals("hello box, changed", viewed(opened(fragment, "a.txt")));
        // Offset 6 skips "hello ", so the resumed read returns only the rest.
        assertEquals("box, changed", readFrom(fragment, "a.txt", 6));
    }

    private String viewed(Intent view) throws Exception {
        return new String(main.get().getContentResolver().openInputStream(view.getData()).readAllBytes(),
                StandardCharsets.UTF_8);
    }

    @Test
    public void imagesGetTheirThumbnail() throws Exception {
        openStorage();
        // The source is 400 pixels wide, while the loaded thumbnail is at most 128.
        assertTrue(thumbnail(fragment, "pic.png").getBitmap().getWidth() <= 128);
    }
}
