/*
 * Exercises FileBrowserFragment on a fresh folder in emulated external storage. setUp fills the
 * folder with two folders (one nested), two text files, a hidden file and a small PNG, opens it as
 * an internal-storage tab through the drawer controller, and waits for the first listing. Tests
 * act through the activity's toolbar, row views, breadcrumbs, dialogs and EventBus, then read
 * results from fragment.files, the adapter and row views. Many actions finish asynchronously, so
 * helpers either call Screens.waitForList or poll with short sleeps while idling the main looper.
 * Native graphics mode lets the PNG be encoded and the thumbnail be drawn.
 */
package com.cv.filemanager.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.preference.TwoStatePreference;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.activities.SettingActivity;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.FileTasks;
import com.cv.filemanager.filemanager.ScrollToFileEvent;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.filemanager.ViewModeBehaviorHelper;
import com.cv.filemanager.preferences.SettingsFragment;
import com.cv.filemanager.stubs.MediaStoreStandIn;
import com.cv.filemanager.view.FastScroller;

import org.greenrobot.eventbus.EventBus;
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

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The file list on internal storage (a folder under the emulated storage), hosted in MainActivity
 * as DrawerController opens it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FileBrowserFragmentTest {

    private File root;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FileBrowserFragment fragment;

    @Before
    public void setUp() throws Exception {
        // nanoTime gives each test its own folder, so files one test creates never appear in
        // another test's list.
        root = new File(Environment.getExternalStorageDirectory(), "browser-" + System.nanoTime());
        new File(root, "b_dir").mkdirs();
        new File(root, "a_dir/inner").mkdirs();
        touch("c.txt");
        touch("a.txt");
        // Created so the tests can check that the default listing leaves out dot files.
        touch(".hidden");
        // A real 16×16 PNG rather than an empty file, so the thumbnail loader has an image to
        // decode.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(new File(root, "pic.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Gets or creates the StorageTabs tab for the folder and hands it to the drawer
        // controller, which builds the fragment.
        AbstractFileSystem fs = StorageTabs.getOrCreateTab(
                new UniqueStorageDevice(SType.INTERNAL, root.getPath(), null));
        fragment = activity.drawerController.createFileSystemFragment(fs);
        waitForList();
    }

    @After
    public void tearDown() {
        // Takes the activity down so its fragment and listeners don't carry into the next test.
        controller.pause().stop().destroy();
    }

    private void touch(String name) throws Exception {
        new FileOutputStream(new File(root, name)).close();
    }

    private void waitForList() throws InterruptedException {
        Screens.waitForList(fragment);
    }

    private void layOut() {
        Screens.layOut(fragment.getView());
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (SFile file : fragment.files) {
            names.add(file.getName());
        }
        return names;
    }

    private SFile file(String name) {
        // Throws when the name isn't listed, because indexOf then returns -1.
        return fragment.files.get(names().indexOf(name));
    }

    private View row(String name) {
        return Screens.row(fragment, name);
    }

    private void toolbar(int id) throws InterruptedException {
        // Stands in for a toolbar tap by passing a bare menu item with the id to the activity,
        // then waits for any relisting.
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        waitForList();
    }

    /** Taps an item of the list dialog the toolbar opened. */
    private void chooseInDialog(int position) throws InterruptedException {
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // Measures and lays out the dialog's list at a fixed 1000×2000 so its view holders exist;
        // otherwise findViewHolderForAdapterPosition can return null.
        items.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        items.layout(0, 0, 1000, 2000);
        items.findViewHolderForAdapterPosition(position).itemView.performClick();
        waitForList();
    }

    private String currentPath() {
        return fragment.getHistory().getCurrentFile().getPath();
    }

    @Test
    public void listsTheFolderWithFoldersFirstInEachViewMode() throws Exception {
        // Folders come before files, each group sorted by name, and .hidden is left out by
        // default.
        assertEquals(List.of("a_dir", "b_dir", "a.txt", "c.txt", "pic.png"), names());
        // The list view adds a footer row; the headers are decorations.
        assertEquals(6, fragment.recyclerView.getAdapter().getItemCount());

        // Grid and gallery modes have no footer, so the item count equals the five files, and the
        // first cell still shows a_dir.
        for (ViewModeBehaviorHelper.ViewMode mode : new ViewModeBehaviorHelper.ViewMode[]{
                ViewModeBehaviorHelper.ViewMode.GRID, ViewModeBehaviorHelper.ViewMode.GALLERY}) {
            ViewModeBehaviorHelper.saveViewMode(fragment, mode, true);
            // refreshList is called so the newly saved view mode takes effect on the list.
            fragment.refreshList(false, true);
            waitForList();
            assertTrue(fragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);
            assertEquals(5, fragment.recyclerView.getAdapter().getItemCount());
            assertEquals("a_dir", ((TextView) row("a_dir").findViewById(R.id.firstline)).getText().toString());
        }
    }

    @Test
    public void tapOpensAFolderAndBackReturnsThroughTheHistory() throws Exception {
        row("a_dir").performClick();
        waitForList();
        assertEquals(new File(root, "a_dir").getPath(), currentPath());
        assertEquals(List.of("inner"), names());

        // Back pops the history from the subfolder to the root.
        activity.onBackPressed();
        waitForList();
        assertEquals(root.getPath(), currentPath());
        assertTrue(names().contains("a_dir"));
    }

    @Test
    public void breadcrumbGoesToItsFolderAndLongPressCopiesThePath() throws Exception {
        row("a_dir").performClick();
        waitForList();
        // Opens inner from inside a_dir, so the breadcrumb holds three crumbs.
        fragment.openFile(file("inner"), null, 0);
        waitForList();

        // spacer, then crumb, arrow, crumb, arrow, crumb: the storage root is the first crumb
        View rootCrumb = fragment.breadcrumbLayout.getChildAt(1);
        // A down event, a one-second wait and an up event on the same crumb make a long press,
        // which copies its path without leaving inner.
        long down = SystemClock.uptimeMillis();
        rootCrumb.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rootCrumb.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        waitForList();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(root.getPath(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(new File(root, "a_dir/inner").getPath(), currentPath());

        // A plain click goes to the crumb's folder and leaves a single state in the history.
        rootCrumb.performClick();
        waitForList();
        assertEquals(root.getPath(), currentPath());
        assertEquals(1, fragment.getHistory().getStateSize());
    }

    @Test
    public void folderSizesTurnedOnInTheSettingsShowOnReturn() throws Exception {
        // b_dir gets one three-byte file and e_dir stays empty, so the expected sizes are three
        // bytes with one item, and zero.
        try (FileOutputStream out = new FileOutputStream(new File(root, "b_dir/x.bin"))) {
            out.write(new byte[3]);
        }
        new File(root, "e_dir").mkdir();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY); // indexes the storage
        // The browser is paused and stopped while the settings activity runs, then restarted and
        // resumed, as on returning from settings.
        controller.pause().stop();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        TwoStatePreference sizes = (TwoStatePreference) ((SettingsFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_container)).findPreference("showFolderSize");
        // The change listener runs first and can refuse; the switch is checked only when the
        // listener accepts the change.
        if (sizes.getOnPreferenceChangeListener().onPreferenceChange(sizes, true)) {
            sizes.setChecked(true); // as a tap on the switch does
        }
        settings.finish();
        controller.restart().resume();
        waitForList();

        // A folder row's second line is the formatted size, three spaces and the item count; the
        // empty folder shows only its size.
        assertEquals(Formatter.formatFileSize(activity, 3) + "   1 " + activity.getString(R.string.item), size("b_dir"));
        assertEquals(Formatter.formatFileSize(activity, 0), size("e_dir"));
    }

    private String size(String name) {
        return ((TextView) row(name).findViewById(R.id.secondLine)).getText().toString();
    }

    @Test
    public void pullToRefreshListsFilesAddedMeanwhile() throws Exception {
        // The file is created after the first listing, so it appears only once the list is
        // refreshed.
        touch("later.txt");
        Screens.pullToRefresh(fragment);
        waitForList();
        assertTrue(names().contains("later.txt"));
    }

    @Test
    public void toolbarShowsAndHidesHiddenFiles() throws Exception {
        // The menu is rebuilt and the looper idled so item visibility matches the folder shown.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.toolbar.getMenu().findItem(R.id.hiddenitems).isVisible());
        assertFalse(activity.toolbar.getMenu().findItem(R.id.extract).isVisible()); // no zip shown
        // The item toggles: the first tap shows hidden files and the second hides them again.
        toolbar(R.id.hiddenitems);
        assertTrue(names().contains(".hidden"));
        toolbar(R.id.hiddenitems);
        assertFalse(names().contains(".hidden"));
    }

    @Test
    public void sortOrderAndViewModeChosenFromTheToolbarAreRememberedPerFolder() throws Exception {
        toolbar(R.id.sortby);
        chooseInDialog(1); // name, Z to A
        toolbar(R.id.view);
        chooseInDialog(1); // grid
        // Z to A is applied within folders and within files, and folders still come first.
        assertEquals(List.of("b_dir", "a_dir", "pic.png", "c.txt", "a.txt"), names());
        assertTrue(fragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);

        // a_dir has no saved choice, so it uses the list layout; back in the root, both the grid
        // and the sort order return.
        fragment.openFile(file("a_dir"), null, 0);
        waitForList();
        assertTrue(fragment.isListLayout());

        activity.onBackPressed();
        waitForList();
        assertTrue(fragment.isLargeGridLayout());
        assertEquals("b_dir", names().get(0));
    }

    @Test
    public void toolbarCreatesAFolderAndAFileInTheFolderShown() throws Exception {
        toolbar(R.id.folder);
        // The name dialog creates the item asynchronously, so answerNameDialog polls until the
        // name is listed.
        answerNameDialog("made_dir");
        toolbar(R.id.file);
        answerNameDialog("made.txt");
        assertTrue(new File(root, "made_dir").isDirectory());
        assertTrue(new File(root, "made.txt").isFile());
        assertTrue(names().containsAll(List.of("made_dir", "made.txt")));
    }

    private void answerNameDialog(String name) throws InterruptedException {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Polls up to 300 times at 10 ms, about three seconds, and doesn't fail by itself; the
        // caller's assertions do that.
        for (int i = 0; i < 300 && !names().contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void rowMenuOffersOpenInAppOnlyForArchives() throws Exception {
        AbstractFileSystem fs = fragment.getCurrentState();
        // Created through the file system so the list updates without a relist; layOut then gives
        // the new row a view.
        fs.createFile(fs.history.getCurrentFile(), "pack.zip", true);
        layOut();
        assertFalse(rowMenuTexts("a.txt").contains(fragment.getString(R.string.row_extract)));
        List<String> zipMenu = rowMenuTexts("pack.zip");
        // The row menu's first text is the file name, shown as its title.
        assertEquals("pack.zip", zipMenu.get(0));
        assertTrue(zipMenu.contains(fragment.getString(R.string.row_extract)));
    }

    private List<String> rowMenuTexts(String name) {
        // The properties button opens the row menu as a dialog. Its texts are gathered from the
        // whole window, and the dialog is dismissed so the next call reads a new one.
        row(name).findViewById(R.id.properties).performClick();
        List<String> texts = new ArrayList<>();
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texts);
        ShadowDialog.getLatestDialog().dismiss();
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        // TextViews are treated as leaves; buttons extend TextView, so their labels are collected
        // too.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void localImagesGetARoundThumbnail() throws Exception {
        ImageView icon = row("pic.png").findViewById(R.id.picture_icon);
        // The thumbnail loads in the background, so this polls until the icon holds a rounded
        // bitmap or about three seconds pass.
        for (int i = 0; i < 300 && !(icon.getDrawable() instanceof RoundedBitmapDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(icon.getDrawable() instanceof RoundedBitmapDrawable);
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    public void listFollowsCreatedRenamedAndDeletedFiles() throws Exception {
        AbstractFileSystem fs = fragment.getCurrentState();
        // Create, rename and delete go through the file system, and fragment.files is checked
        // right after each one.
        SFile created = fs.createFile(fs.history.getCurrentFile(), "new.txt", true);
        assertTrue(names().contains("new.txt"));

        SFile renamed = new SFile().setName("renamed.txt");
        // waitForCompletion blocks until the rename task is done, and idling then delivers the
        // list update on the main looper.
        FileTasks.renameAsync(fs, created, renamed).waitForCompletion();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(names().contains("renamed.txt"));
        assertFalse(names().contains("new.txt"));

        fs.deleteFile(renamed, true, false);
        assertFalse(names().contains("renamed.txt"));
    }

    @Test
    public void stateSurvivesRotation() throws Exception {
        row("a_dir").performClick();
        waitForList();
        // recreate stands in for a rotation; the rebuilt activity must return the same fragment
        // instance, still showing a_dir.
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        FileBrowserFragment again = activity.getFileBrowserFragment();
        assertSame(fragment, again);
        layOut();
        assertEquals(new File(root, "a_dir").getPath(), currentPath());
        assertEquals(List.of("inner"), names());
        // the row of "inner" and the list's footer
        assertEquals(2, fragment.recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void scrollToFileTargetsTheFilesOwnRow() throws Exception {
        // With folders first, c.txt sits at adapter position 3, after a_dir, b_dir and a.txt, and
        // the layout manager should be smooth-scrolling there; -1 marks no scroll at all.
        EventBus.getDefault().post(new ScrollToFileEvent(file("c.txt")));
        RecyclerView.LayoutManager lm = fragment.recyclerView.getLayoutManager();
        assertEquals(3, lm.isSmoothScrolling() ? targetOf(lm) : -1);
    }

    private static int targetOf(RecyclerView.LayoutManager lm) throws Exception {
        // Reads the layout manager's private mSmoothScroller field by reflection to get its target
        // position.
        Field f = RecyclerView.LayoutManager.class.getDeclaredField("mSmoothScroller");
        f.setAccessible(true);
        return ((RecyclerView.SmoothScroller) f.get(lm)).getTargetPosition();
    }

    @Test
    public void aGridRowIsTintedOnlyWhileSelectedAndNoSelectionCarriesIntoAShorterList() throws Exception {
        ViewModeBehaviorHelper.saveViewMode(fragment, ViewModeBehaviorHelper.ViewMode.GRID, true);
        fragment.refreshList(false, true);
        waitForList();
        layOut();
        // A long press selects the cell and tints its icon, and a click during selection deselects
        // it and clears the filter.
        row("pic.png").performLongClick();
        layOut();
        assertTrue(((ImageView) row("pic.png").findViewById(R.id.generic_icon)).getColorFilter() != null);
        row("pic.png").performClick();
        layOut();
        assertEquals(null, ((ImageView) row("pic.png").findViewById(R.id.generic_icon)).getColorFilter());

        // Selects pic.png, which is at index 4, then gives the adapter only the first two files; a
        // selection past the new end must not survive.
        fragment.adapter.toggleSelection(names().indexOf("pic.png"), null);
        fragment.adapter.updateFiles(new ArrayList<>(fragment.files.subList(0, 2)));
        assertTrue(fragment.adapter.getSelectedPositions().isEmpty());
    }

    @Test
    public void fastScrollerGetsTheGridsColumnCount() throws Exception {
        ViewModeBehaviorHelper.saveViewMode(fragment, ViewModeBehaviorHelper.ViewMode.GRID, true);
        fragment.refreshList(false, true);
        waitForList();
        FastScroller scroller = fragment.getView().findViewById(R.id.fast_scroller);
        // In grid mode there is more than one column, and the fast scroller must hold the same
        // span count.
        int columns = ((GridLayoutManager) fragment.recyclerView.getLayoutManager()).getSpanCount();
        assertTrue(columns > 1);
        assertEquals(columns, scroller.getSpan());
    }
}
