/*
 * Exercises MEGA through the wizard and the browser, over an account store in a folder next to the
 * device folder, whose path goes in the mega.store property. signUp writes the store's accounts
 * file with two accounts, one email=password line each, and builds MainActivity; tearDown destroys
 * it and clears the property. New accounts start empty, so each test creates its own content. The
 * helpers chain in order: signIn runs the wizard, saves and opens the storage from the drawer;
 * pasteIn copies a local file into the MEGA root; paste(name) waits until the listing shows the
 * pasted file.
 */
package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;

import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.cloud.mega.MegaCloudStorage;
import com.cv.filemanager.operation.CopyIntentService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * MEGA through the wizard and the browser, over the stand-in SDK's account store in a folder of
 * the test (the system property mega.store), where the test signs an account up.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MegaTest extends CloudScreens {

    private static final String EMAIL = "ann@example.com";

    private ActivityController<MainActivity> controller;

    @Before
    public void signUp() throws Exception {
        local.mkdirs();
        // A sibling of the device folder, so the account store never shows up in local listings.
        File store = new File(local.getParentFile(), local.getName() + "-store");
        store.mkdirs();
        // The second account lets a test copy between two MEGA accounts.
        Files.write(new File(store, "accounts").toPath(), (EMAIL + "=pass1\nbob@example.com=pass2\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("mega.store", store.getPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Takes MainActivity through its full shutdown, so nothing from one test carries into the
        // next.
        controller.pause().stop().destroy();
        System.clearProperty("mega.store");
    }

    @Test
    public void wizardRefusesAWrongPasswordThenSavesTheAccountWhichOpensOnItsRoot() throws Exception {
        // The same wizard is used first with a wrong password and then with the right one.
        assertEquals("Retry", signIn("MEGA", EMAIL, "wrong"));
        assertEquals(activity.getString(R.string.error_failed_to_login), text(R.id.cloud_setup_details));

        assertEquals("Connected", signIn("MEGA", EMAIL, "pass1"));
        next();
        next();
        DatabaseHandler database = new DatabaseHandler(activity);
        List<UniqueStorageDevice> saved = database.getAllCloudConnections();
        database.close();
        assertEquals(SType.MEGA_CLOUD, saved.get(0).getType());
        assertEquals(EMAIL, saved.get(0).getAccountName());

        fragment = openFromDrawer(controller, SType.MEGA_CLOUD);
        // The saved storage opens on the node whose path is "-1", and a new account's root is
        // empty.
        assertEquals("-1", fragment.getHistory().getCurrentFile().getPath());
        assertTrue(fragment.files.isEmpty());
    }

    @Test
    public void createdFolderAndFileAreListedAlsoByAResumedSession() throws Exception {
        signIn();
        create(R.id.folder, "Docs");
        create(R.id.file, "notes.txt");
        assertEquals(List.of("Docs", "notes.txt"), names());

        // another storage of the saved device resumes the session and lists the same nodes
        MegaCloudStorage again = new MegaCloudStorage(Screens.drawerItem(activity, SType.MEGA_CLOUD).device);
        List<String> listed = new ArrayList<>();
        for (SFile f : again.listChildren(fragment.getHistory().getCurrentFile())) {
            listed.add(f.getName());
        }
        assertTrue(listed.containsAll(List.of("Docs", "notes.txt")));
    }

    @Test
    public void rowMenuRenames() throws Exception {
        signIn();
        // create makes an empty file, which then gives the rename something to act on.
        create(R.id.file, "a.txt");
        rename("a.txt", "b.txt");
        assertEquals(List.of("b.txt"), names());
    }

    @Test
    public void rowMenuDeletes() throws Exception {
        signIn();
        create(R.id.folder, "Old");
        create(R.id.file, "keep.txt");
        delete("Old");
        assertEquals(List.of("keep.txt"), names());
    }

    @Test
    public void aLocalFilePastesInAndCopiesBackOut() throws Exception {
        signIn();
        pasteIn("hello.txt", "hello");
        assertEquals(List.of("hello.txt"), names());

        create(R.id.folder, "out");
        copy("hello.txt");
        showLocal();
        // The local original is removed, so the content read below must have come back from MEGA.
        new File(local, "hello.txt").delete();
        paste("hello.txt");
        assertEquals("hello", new String(Files.readAllBytes(new File(local, "hello.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileCopiesIntoAFolderOfTheAccount() throws Exception {
        signIn();
        pasteIn("a.txt", "abc");
        create(R.id.folder, "Box");
        copy("a.txt");
        enter("Box");
        paste("a.txt");
        assertEquals(List.of("a.txt"), names());
        // The size is the byte count of "abc", so the copy inside the account kept the whole
        // content.
        assertEquals(3, file("a.txt").getSize());
    }

    @Test
    public void aFileNotDownloadedCopiesToAnotherAccount() throws Exception {
        signIn();
        pasteIn("a.txt", "abc");
        SFile copied = file("a.txt");
        MegaCloudStorage ann = (MegaCloudStorage) fragment.getCurrentState();
        // Deletes the local downloaded copy of the file, so the copy to the other account cannot
        // be served from it.
        ann.toJavaFile(copied).delete();
        assertEquals("Connected", signIn("MEGA", "bob@example.com", "pass2"));
        next();
        next();
        DatabaseHandler database = new DatabaseHandler(activity);
        // Picks the second account's saved device by its account name, since both accounts are now
        // saved.
        UniqueStorageDevice bobDevice = database.getAllCloudConnections().stream()
                .filter(device -> "bob@example.com".equals(device.getAccountName())).findFirst().get();
        database.close();
        MegaCloudStorage bob = new MegaCloudStorage(bobDevice);

        // CopyIntentService.execute is called directly with a CopyRequest, without the UI. The
        // target is the second account's current folder, its root.
        CopyIntentService.CopyRequest request = new CopyIntentService.CopyRequest();
        request.source = ann;
        request.destination = bob;
        request.files = new ArrayList<>(List.of(copied));
        request.targetFolder = bob.history.getCurrentFile();
        assertTrue(new CopyIntentService().execute(request));
        // The target root was empty, so its first child must be the copied file.
        SFile arrived = bob.listChildren(bob.history.getCurrentFile()).get(0);
        assertEquals("a.txt", arrived.getName());
        assertEquals(3, arrived.getSize());
    }

    @Test
    public void tapDownloadsTheFileAndOpensIt() throws Exception {
        signIn();
        pasteIn("read.txt", "to read");
        Intent view = opened(fragment, "read.txt");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("to read", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Offset 3 of "to read" gives "read".
        assertEquals("read", readFrom(fragment, "read.txt", 3));
    }

    @Test
    public void picturesGetAThumbnail() throws Exception {
        signIn();
        // An Android Bitmap is encoded as a 16 by 16 PNG into the device folder. Because of that,
        // pasteIn is then called with null text, so the file is not overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(local, "pic.png"))) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pasteIn("pic.png", null);
        thumbnail(fragment, "pic.png");
    }

    /** Signs in through the wizard, saves the account and opens it from the drawer. */
    private void signIn() throws Exception {
        signIn("MEGA", EMAIL, "pass1");
        next();
        next();
        fragment = openFromDrawer(controller, SType.MEGA_CLOUD);
    }

    /** Writes the local file (unless text is null), copies it and pastes it into the MEGA root. */
    private void pasteIn(String name, String text) throws Exception {
        // Null skips writing, for callers that prepared the local file themselves.
        if (text != null) {
            Files.write(new File(local, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        showLocal();
        copy(name);
        // Reopens the MEGA storage from the drawer, so the paste lands in its root.
        fragment = openFromDrawer(controller, SType.MEGA_CLOUD);
        paste(name);
    }

    /** Pastes into the folder shown and waits until its list shows the file. */
    private void paste(String name) throws Exception {
        paste();
        // The pasted file does not show at once, so the test waits until the listing shows it
        // before going on.
        until(() -> names().contains(name));
    }
}
