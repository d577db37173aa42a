/*
 * Drives real file operations through MainActivity under Robolectric. Each test gets a fresh
 * folder under external storage holding a_dir, b_dir/a.txt, a.txt and c.txt, opens it in a browser
 * fragment and triggers actions as the UI would. Started services do not run on their own:
 * runServices runs them synchronously and then advances the main looper so progress dialogs can
 * close. Dialogs shown from background steps are awaited by polling the looper with short sleeps.
 * The static MainActivity.pendingCopy is cleared after every test.
 */
package com.cv.filemanager.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.Bookmarks;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.dialogs.ArchiveProgressDialog;
import com.cv.filemanager.dialogs.ProgressDialogFragment;
import com.cv.filemanager.drawer.StorageDrawerItem;
import com.cv.filemanager.operation.ArchiveIntentService;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.DeleteIntentService;
import com.cv.filemanager.utils.FileDialogUtils;
import com.cv.filemanager.utils.SFMApp;
import com.mikepenz.materialdrawer.model.ExpandableDrawerItem;
import com.tapadoo.alerter.Alerter;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * The file operations of the browser hosted in MainActivity: paste from the toolbar, delete from
 * the row menu and the selection bar, bookmarks, the home-screen shortcut, copy path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileOperationsTest {

    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FileBrowserFragment fragment;
    private AbstractFileSystem fs;

    @Before
    public void setUp() throws Exception {
        // System.nanoTime in the folder name gives each test its own folder, so files left by
        // earlier runs do not show up in the listing.
        root = new File(Environment.getExternalStorageDirectory(), "ops-" + System.nanoTime());
        new File(root, "a_dir").mkdirs();
        write("b_dir/a.txt", "old");
        write("a.txt", "hello");
        write("c.txt", "c");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        fs = StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, root.getPath(), null));
        // The fragment is made through the activity's drawer controller, so this must come after
        // setup().
        fragment = activity.drawerController.createFileSystemFragment(fs);
        waitForList();
    }

    @After
    public void tearDown() {
        // pendingCopy is static, so a copy left by one test could otherwise be pasted in the next;
        // the activity is then taken through pause, stop and destroy.
        MainActivity.pendingCopy = null;
        controller.pause().stop().destroy();
    }

    private void write(String name, String text) throws Exception {
        File f = new File(root, name);
        // Parent folders are created first so nested names such as b_dir/a.txt can be written.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(root, name).toPath()), StandardCharsets.UTF_8);
    }

    private void waitForList() throws Exception {
        Screens.waitForList(fragment);
    }

    private SFile file(String name) {
        // Searches the fragment's current listing, not the disk, so a hit shows the browser has
        // listed the file; a miss fails the test with an AssertionError.
        for (SFile f : fragment.files) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** The newest dialog, once a background step has shown it. */
    private MaterialDialog dialog() throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds. Each round idles the main looper so work
        // posted from background threads gets the chance to show the dialog.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog
                    && ShadowDialog.getLatestDialog().isShowing()) {
                return (MaterialDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    /** Taps the row's menu button, then the item of the bottom sheet with the title. */
    private void rowMenu(String name, int title) {
        Screens.layOut(fragment.getView());
        Screens.row(fragment, name).findViewById(R.id.properties).performClick();
        // The bottom sheet is the latest dialog. find returns the TextView showing the title, and
        // the click goes to that view's parent.
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(title));
        ((View) item.getParent()).performClick();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals the string;
     * returns null when nothing matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks an item of a list dialog as a tap does. */
    private void choose(MaterialDialog list, int position) {
        list.onItemSelected(list, new View(activity), position, "", false);
    }

    /** Runs the services the app started, then lets the progress dialog see the end. */
    private void runServices() {
        Intent intent;
        // Takes started service intents from the application shadow one at a time until none
        // remain, so a service started while another runs is picked up too. Intents for any other
        // service are taken off the queue without being run.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(CopyIntentService.class.getName())) {
                Robolectric.buildIntentService(CopyIntentService.class, intent).create().handleIntent();
            } else if (name.equals(DeleteIntentService.class.getName())) {
                Robolectric.buildIntentService(DeleteIntentService.class, intent).create().handleIntent();
            } else if (name.equals(ArchiveIntentService.class.getName())) {
                Robolectric.buildIntentService(ArchiveIntentService.class, intent).create().handleIntent();
            }
        }
        // One simulated second lets main-thread work that was delayed by up to that long run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void paste(String folder) throws Exception {
        // The target folder is opened first because paste goes to the folder being shown; Paste is
        // then picked from the options menu.
        fragment.openFile(file(folder), null, 0);
        waitForList();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.paste_option));
    }

    @Test
    public void copyAndPasteFromTheToolbarKeepsBothOnAClash() throws Exception {
        // This is a copy (false), not a cut. b_dir already holds an a.txt containing "old", so the
        // paste raises the clash dialog.
        fragment.startCopy(new ArrayList<>(Arrays.asList(file("a.txt"))), false);
        paste("b_dir");

        MaterialDialog clash = dialog();
        assertEquals(activity.getString(R.string.paste_clash_title), clash.getTitleView().getText().toString());
        // NEUTRAL keeps both files. The incoming file is named "a 2.txt", the old one keeps "old",
        // and the source a.txt stays because this was a copy.
        clash.getActionButton(DialogAction.NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String progress = ProgressDialogFragment.class.getName();
        // The progress fragment must be present while the service is still pending and gone once
        // runServices has run it.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(progress));
        runServices();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(progress));

        assertEquals("old", read("b_dir/a.txt"));
        assertEquals("hello", read("b_dir/a 2.txt"));
        assertEquals("hello", read("a.txt"));
        assertNull(MainActivity.pendingCopy);
        file("a 2.txt"); // listed without a pull
    }

    @Test
    public void cutAndReplaceMovesTheFileOverTheOldOne() throws Exception {
        // true marks a cut. POSITIVE on the clash dialog replaces the old file, so "hello"
        // overwrites "old", no numbered copy appears and the source is gone.
        fragment.startCopy(new ArrayList<>(Arrays.asList(file("a.txt"))), true);
        paste("b_dir");

        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runServices();

        assertEquals("hello", read("b_dir/a.txt"));
        assertFalse(new File(root, "b_dir/a 2.txt").exists());
        assertFalse(new File(root, "a.txt").exists());
    }

    @Test
    public void aMoveOutOfACategoryIsRefused() throws Exception {
        // The fragment now shows the PHOTO category. A cut started there is refused with a banner
        // and leaves no pending copy, while a plain copy of the same file is accepted.
        fragment = activity.drawerController.createFileSystemFragment(
                StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.PHOTO, "/", null)));
        shadowOf(Looper.getMainLooper()).idle();
        SFile image = new SFile().setPath(new File(root, "a.txt").getPath()).setName("a.txt");
        fragment.startCopy(new ArrayList<>(Arrays.asList(image)), true);

        assertNull(MainActivity.pendingCopy);
        // The banner is found in the window's decor view by the Alerter view tag and then searched
        // for the refusal text.
        View banner = activity.getWindow().getDecorView().findViewWithTag(Alerter.VIEW_TAG);
        assertNotNull(find(banner, activity.getString(R.string.cannot_move_here)));
        fragment.startCopy(new ArrayList<>(Arrays.asList(image)), false);
        assertNotNull(MainActivity.pendingCopy);
    }

    @Test
    public void rowMenuDeleteAsksFirst() throws Exception {
        rowMenu("c.txt", R.string.row_delete);

        MaterialDialog confirm = dialog();
        // The confirmation text names the file; after confirming, only c.txt is gone and a.txt is
        // still there.
        assertTrue(confirm.getContentView().getText().toString().contains("c.txt"));
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        runServices();

        assertFalse(new File(root, "c.txt").exists());
        assertTrue(new File(root, "a.txt").exists());
    }

    @Test
    public void rowMenuRenames() throws Exception {
        rowMenu("c.txt", R.string.rename);
        MaterialDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.input)).setText("d.txt");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        // The rename completes off the main thread, so the test polls up to 300 times at 10 ms,
        // about three seconds, for d.txt to appear.
        for (int i = 0; i < 300 && !new File(root, "d.txt").exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertTrue(new File(root, "d.txt").exists());
        assertFalse(new File(root, "c.txt").exists());
    }

    @Test
    public void selectionBarSelectsAllAndDeletesThroughMore() throws Exception {
        // Selecting a.txt alone puts its size in the subtitle: 5 bytes for "hello". Select-all
        // then counts four entries: a_dir, b_dir, a.txt and c.txt.
        fragment.adapter.toggleSelection(fragment.files.indexOf(file("a.txt")), null);
        assertEquals(Formatter.formatFileSize(activity, 5), fragment.actionMode.getSubtitle().toString());
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.all));
        assertEquals("4 " + activity.getString(R.string.selected), fragment.actionMode.getTitle().toString());

        // The action_settings item opens the More list. Position 0 leads to a delete confirmation
        // whose POSITIVE button removes all four entries, leaving root empty.
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_settings));
        MaterialDialog more = dialog();
        choose(more, 0);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        runServices();

        assertEquals(0, root.list().length);
    }

    @Test
    public void selectionBarCompressesIntoAZipWithProgress() throws Exception {
        // With b_dir and a.txt selected, the zip must hold the folder entry b_dir/, its nested
        // a.txt and the top-level a.txt, each with its own contents.
        fragment.adapter.toggleSelection(fragment.files.indexOf(file("b_dir")), null);
        fragment.adapter.toggleSelection(fragment.files.indexOf(file("a.txt")), null);
        fragment.actionModeCallback.onActionItemClicked(fragment.actionMode, new RoboMenuItem(R.id.action_compress));
        MaterialDialog name = dialog();
        ((EditText) name.findViewById(R.id.compress_name)).setText("pack.zip");
        name.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // ArchiveProgressDialog must be attached while the archive service waits and detached once
        // the service has run.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ArchiveProgressDialog));
        runServices();

        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof ArchiveProgressDialog));
        waitForList();
        file("pack.zip"); // listed without a pull
        try (ZipFile zip = new ZipFile(new File(root, "pack.zip"))) {
            assertTrue(zip.getEntry("b_dir/").isDirectory());
            assertEquals("old", new String(IOUtils.toByteArray(zip.getInputStream(zip.getEntry("b_dir/a.txt")))));
            assertEquals("hello", new String(IOUtils.toByteArray(zip.getInputStream(zip.getEntry("a.txt")))));
        }
    }

    @Test
    public void moreCopiesThePathsToTheClipboard() throws Exception {
        ArrayList<Integer> row = new ArrayList<>(Arrays.asList(fragment.files.indexOf(file("a_dir"))));
        // The More list is opened directly for the a_dir row; position 1 must put the full folder
        // path on the clipboard.
        SFMApp.getInstance().getFileDialogUtils().open(fragment.files, fragment, row);
        MaterialDialog more = dialog();
        choose(more, 1);

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(new File(root, "a_dir").getPath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void aBookmarkedFolderOpensFromItsOptionsAndCanBeRemoved() throws Exception {
        rowMenu("a_dir", R.string.row_bookmark);
        Bookmarks bookmark = null;
        // Walks the drawer to the expandable item whose identifier is 73 and keeps the last
        // StorageDrawerItem under it; the row menu's bookmark action must have added a_dir there.
        for (IDrawerItem item : activity.drawerController.drawer.getDrawerItems()) {
            if (item.getIdentifier() == 73L) {
                for (Object sub : ((ExpandableDrawerItem) item).getSubItems()) {
                    bookmark = ((StorageDrawerItem) sub).bookmark;
                }
            }
        }
        assertEquals("a_dir", bookmark.name);

        // a long press on the drawer item shows its options
        FileDialogUtils.showBookmarkOptions(activity, bookmark);
        MaterialDialog options = dialog();
        // Option 0 opens the bookmark in a new browser fragment, so the fragment field is read
        // again from the activity before waiting. Option 2, used later, removes the bookmark.
        choose(options, 0);
        fragment = activity.getFileBrowserFragment();
        waitForList();
        assertEquals(new File(root, "a_dir").getPath(), fragment.getHistory().getCurrentFile().getPath());

        FileDialogUtils.showBookmarkOptions(activity, bookmark);
        options = dialog();
        choose(options, 2);
        assertFalse(BookmarkManager.getBookmarks().contains(bookmark));
    }

    @Test
    public void theHomeScreenShortcutOpensItsFolder() throws Exception {
        rowMenu("a_dir", R.string.row_shortcut);
        // The shortcut is the last broadcast sent. Its EXTRA_SHORTCUT_INTENT, when used to launch
        // MainActivity, must open a_dir.
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1).getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

        MainActivity opened = Robolectric.buildActivity(MainActivity.class, shortcut).setup().get();
        fragment = opened.getFileBrowserFragment();
        waitForList();

        assertEquals(new File(root, "a_dir").getPath(), fragment.getHistory().getCurrentFile().getPath());
    }
}
