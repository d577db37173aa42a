/*
 * Checks that a volume reachable only through a storage-access tree is browsed and changed through
 * that tree. setUp registers a card volume whose visible path lies under a plain file, opens it
 * from the drawer, and keeps the resulting FallbackFileSystem and its root. Any change made before
 * a grant throws SAFPermissionException and starts the folder picker; grant() answers the picker
 * with a tree Uri. After that, paths are reported under the visible path, while the bytes land in
 * the backing card folder. The tests cover the granted tree, the picker shown on first open, and a
 * tree from another volume.
 */
package com.cv.filemanager.filemanager.fallback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.android.externalstorage.DocumentTrees;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.exceptions.SAFPermissionException;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.smb.MimeTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * An SD card the app can't write to with plain file calls: its folder is seen under a path that
 * plain file access can't use, and its files are served by the external storage documents
 * provider, so every change goes through the SAF tree grant.
 */
@RunWith(RobolectricTestRunner.class)
public class FallbackFileSystemTest {

    /**
     * Volume id given to DocumentTrees.addVolume and also the last segment of the visible path.
     */
    private static final String UUID = "1A2B-3C4D";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Real folder that holds the card's files; assertions check the disk here.
     */
    private File card;
    /**
     * Path the app sees for the card; file calls on it fail because its parent is a regular file.
     */
    private File visible;
    /**
     * Tree Uri returned by addVolume; answering the picker with it grants access to this card.
     */
    private Uri tree;
    private ActivityController<MainActivity> controller;
    private FallbackFileSystem fs;
    private SFile root;

    @Before
    public void setUp() throws Exception {
        card = tmp.newFolder("card");
        new File(card, "a.txt").createNewFile();
        // a path below a plain file: nothing can be read or written there directly
        visible = new File(tmp.newFile("blocked"), UUID);
        // Maps the volume seen at visible onto the card folder, so documents-provider calls reach
        // card.
        tree = DocumentTrees.addVolume(UUID, "SD card", visible, card);
        MimeTypes.refresh(); // the card is among the volumes the system lists
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Opens the EXTERNAL drawer item so the browser fragment's current state becomes the
        // fallback file system for this card.
        controller.get().drawerController.onDrawerItemClick(null, 0,
                Screens.drawerItem(controller.get(), SType.EXTERNAL));
        fs = (FallbackFileSystem) ((FileBrowserFragment) controller.get().getCurrentFragment()).getCurrentState();
        // Root of the card as the file system's history holds it; every operation below is
        // relative to it.
        root = fs.history.getCurrentFile();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        // Reads the volume list again once the activity is gone, so a later test builds on the
        // volumes it registers itself.
        MimeTypes.refresh();
    }

    /** A change without a grant fails and opens the folder picker, which is answered with treeUri. */
    private void grant(Uri treeUri) throws Exception {
        try {
            // With no grant yet this must throw, and the failed call is what starts the picker
            // checked below.
            fs.createDirectory(root, "docs", false);
            fail();
        } catch (SAFPermissionException expected) {
            assertFalse(new File(card, "docs").exists());
        }
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // Delivers the picker's result as if the user chose treeUri; the file system takes its
        // grant from this result.
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(treeUri));
    }

    @Test
    public void grantedCardIsChangedThroughTheDocumentTree() throws Exception {
        grant(tree);
        ArrayList<SFile> files = fs.listFiles(root);
        assertEquals(1, files.size());
        SFile a = files.get(0);
        // Listed entries carry the visible path, not the card path, even though the data comes
        // from card.
        assertEquals(new File(visible, "a.txt").getPath(), a.getPath());

        SFile docs = fs.createDirectory(root, "docs", false);
        assertEquals(new File(visible, "docs").getPath(), docs.getPath());
        assertNotNull(fs.createFile(docs, "n.txt", false));
        // The new file is checked on the backing folder, which shows the write went through the
        // tree into card.
        assertTrue(new File(card, "docs/n.txt").isFile());

        try {
            // "docs" exists as a folder after the createDirectory call above, so this rename must
            // be refused.
            fs.rename(a, new SFile().setName("docs"), false, false);
            fail();
        } catch (SFMException.FileAlreadyExist expected) {
            // a rename never takes a name that is in use
        }
        assertTrue(fs.rename(a, new SFile().setName("b.txt"), false, false));
        assertTrue(new File(card, "b.txt").exists());
        assertFalse(new File(card, "a.txt").exists());

        // docs still holds n.txt, so this also covers deleting a folder that is not empty.
        fs.deleteFile(docs, false, true);
        assertFalse(new File(card, "docs").exists());
    }

    @Test
    public void firstOpenAsksForTheTreeAndTheFirstNewFolderIsMade() throws Exception {
        // Waiting for the first listing is enough to start the picker: the listing needs the grant
        // as well.
        Screens.waitForList((FileBrowserFragment) controller.get().getCurrentFragment());
        ShadowActivity.IntentForResult picker = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        shadowOf(controller.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.folder)); // New folder
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText("docs");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The folder is made off the main thread, so the test polls up to 500 times 10 ms, about 5
        // s, before asserting.
        for (int i = 0; i < 500 && !new File(card, "docs").isDirectory(); i++) {
            Thread.sleep(10);
        }
        assertTrue(new File(card, "docs").isDirectory());
    }

    @Test
    public void treeOfAnotherVolumeIsNotTaken() throws Exception {
        // The granted tree belongs to a different volume id and backing folder, so it must not
        // count as a grant for this card.
        grant(DocumentTrees.addVolume("9F9F-0000", "SD card", new File(tmp.getRoot(), "9F9F-0000"), tmp.newFolder("other")));
        try {
            // Listing still fails with SAFPermissionException because the tree does not match the
            // card's volume.
            fs.listFiles(root);
            fail();
        } catch (SAFPermissionException expected) {
            assertTrue(new File(card, "a.txt").exists());
        }
    }
}
