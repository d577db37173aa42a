/*
 * Steps through the app's screens under Robolectric for the cloud and network tests. Nothing runs
 * on its own: each helper taps a view, then runs the main looper with idle. Where a background
 * step follows, it polls with until or waitFor, which give up after 500 rounds, and services the
 * app starts are run by hand through Screens. Helpers that reload a list return only once it is
 * loaded, so the next helper can find rows by name. clearEvents resets the shared state after each
 * test.
 */
package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.addcloudwizard.CloudWizardActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.Screens;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.StorageTabs;
import com.tech.freak.wizardpager.model.ReviewItem;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * What the cloud and network tests do on the app's screens: sign in through the wizard, open the
 * saved storage from the drawer, and create, rename, delete, copy, paste and open files in the
 * browser. The static helpers take the screens they drive; a test that extends this class keeps
 * its wizard, activity and browser here and uses the instance helpers.
 */
public abstract class CloudScreens {

    /**
     * Set by signIn(service, user, password) and used by the instance helpers that take no wizard.
     */
    protected CloudWizardActivity wizard;
    /**
     * Set by signInAndOpen; the toolbar, paste and viewer helpers act on it.
     */
    protected MainActivity activity;
    /**
     * The browser on screen; showLocal and showCloud switch it, and names, file, enter, create,
     * rename and delete act on it.
     */
    protected FileBrowserFragment fragment;
    /** A folder of the device's storage, for pasting in and copying out. */
    protected final File local = new File(Environment.getExternalStorageDirectory(), "cloud-" + System.nanoTime());

    @After
    public void clearEvents() {
        // Sticky events and the pending copy outlive a test; clearing them keeps one test's copy
        // or event from reaching the next.
        EventBus.getDefault().removeAllStickyEvents();
        MainActivity.pendingCopy = null;
    }

    // ---- the wizard

    /** Opens the wizard from the drawer, as the "add cloud" item does. */
    public static CloudWizardActivity openWizard(MainActivity activity) {
        // The drawer only asks for the wizard to start; Robolectric records that intent, and the
        // wizard is built from it so it gets the same extras.
        activity.drawerController.openCloudWizard();
        return Robolectric.buildActivity(CloudWizardActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    /** Taps a choice in the list of the choice page on screen. */
    public static void choose(Activity wizard, String choice) {
        // Searches the whole window for the ListView offering the choice, whatever layout wraps
        // it.
        ListView list = find(wizard.getWindow().getDecorView(), ListView.class, choice);
        if (list == null) {
            throw new AssertionError("no choice " + choice);
        }
        Adapter adapter = list.getAdapter();
        // Clicks every row whose item equals the choice, running the looper after each click so
        // the page reacts before the next step.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (choice.equals(adapter.getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
            }
        }
    }

    /** Taps Next (or Save). */
    public static void next(Activity wizard) {
        // The same button reads Next or Save depending on the page, so one helper covers both.
        wizard.findViewById(R.id.next_button).performClick();
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the card of the login page and waits for the sign-in to end; returns the card's title. */
    public static String signIn(Activity wizard) throws InterruptedException {
        wizard.findViewById(R.id.card).performClick();
        // Polls up to 500 rounds of idle plus a 20 ms sleep, about ten seconds of sleep in all,
        // until the title reads Connected or Retry. On timeout it returns whatever title is shown,
        // so callers compare the result rather than expect an exception.
        for (int i = 0; i < 500 && !text(wizard, R.id.cloud_setup_title).matches("Connected|Retry"); i++) {
            idle();
            Thread.sleep(20);
        }
        return text(wizard, R.id.cloud_setup_title);
    }

    /** The rows of the summary page, label to value. */
    public static Map<String, String> summary(Activity wizard) {
        Map<String, String> rows = new HashMap<>();
        // Collects the ListViews of the whole window; only ReviewItem rows count, and a later row
        // with the same title replaces the earlier one.
        for (ListView list : views(wizard.getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof ReviewItem) {
                    ReviewItem item = (ReviewItem) list.getAdapter().getItem(i);
                    rows.put(item.getTitle(), item.getDisplayValue());
                }
            }
        }
        return rows;
    }

    /** Picks the service in a new wizard, types the credentials and taps the sign-in card; the card's title. */
    protected String signIn(String service, String user, String password) throws Exception {
        // Built directly rather than from the drawer, and stored in the field the instance helpers
        // use.
        wizard = Robolectric.buildActivity(CloudWizardActivity.class).setup().get();
        choose(wizard, service);
        // Once the service is chosen, Next leads to the credentials page; the second Next, after
        // typing, leads to the sign-in card.
        next();
        type(R.id.username, user);
        type(R.id.password, password);
        next();
        return signIn(wizard);
    }

    /** Signs in, saves the storage, and opens it from the drawer of the main screen. */
    protected void signInAndOpen(String service, String user, String password, SType type) throws Exception {
        assertEquals("Connected", signIn(service, user, password));
        // Two taps after sign-in reach Save and store the connection.
        next();
        next();
        // A new main activity is built after Save, so its drawer reads the saved storages when it
        // starts.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        activity = main.get();
        fragment = openFromDrawer(main, type);
    }

    protected void next() {
        next(wizard);
    }

    protected void type(int id, String value) {
        ((TextView) wizard.findViewById(id)).setText(value);
        idle();
    }

    protected String text(int id) {
        return text(wizard, id);
    }

    protected void choose(String choice) {
        choose(wizard, choice);
    }

    // ---- the browser

    /** Back from the wizard: the drawer lists the storage, whose item is tapped; its root is listed. */
    public static FileBrowserFragment openFromDrawer(ActivityController<MainActivity> main, SType type)
            throws InterruptedException {
        // Pausing and resuming makes the activity refresh as on a return from the wizard, so the
        // drawer lists the newly saved storage before its item is looked up by type.
        main.pause().resume();
        main.get().drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(main.get(), type));
        FileBrowserFragment fragment = main.get().getFileBrowserFragment();
        Screens.waitForList(fragment);
        return fragment;
    }

    /** Shows the folder of the device's storage in the activity's browser. */
    public static FileBrowserFragment browse(MainActivity activity, File folder) throws InterruptedException {
        // getOrCreateTab returns the same tab for the same folder path, so showing a folder again
        // reuses its file system.
        FileBrowserFragment browser = activity.drawerController.createFileSystemFragment(
                StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, folder.getPath(), null)));
        Screens.waitForList(browser);
        return browser;
    }

    public static SFile file(FileBrowserFragment browser, String name) {
        // Looks only at the entries of the folder shown; a missing name fails the test at once
        // instead of returning null.
        for (SFile f : browser.files) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        throw new AssertionError("no " + name);
    }

    /** Opens the folder's row and waits for its listing. */
    public static void enter(FileBrowserFragment browser, String folder) throws InterruptedException {
        browser.openFile(file(browser, folder), null, 0);
        // Waits for the new listing so the folder's rows are there before the next lookup by name.
        Screens.waitForList(browser);
    }

    /** Taps the row's menu button, then the bottom sheet's item with the title. */
    public static void rowMenu(FileBrowserFragment fragment, String name, int title) {
        // Rows exist as views only after a layout pass, so the view is laid out before the row is
        // looked up.
        Screens.layOut(fragment.getView());
        Screens.row(fragment, name).findViewById(R.id.properties).performClick();
        // The click goes to the parent of the matched title, not to the TextView itself.
        View item = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                fragment.getString(title));
        ((View) item.getParent()).performClick();
    }

    /** Long-presses the row, then copies it from the selection bar. */
    public static void copy(FileBrowserFragment browser, String name) {
        Screens.layOut(browser.getView());
        // The long press starts the selection mode whose menu holds the copy action.
        Screens.row(browser, name).performLongClick();
        browser.actionMode.getMenu().performIdentifierAction(R.id.action_copy, 0);
        idle();
    }

    /** Taps the toolbar's paste, runs the copy it starts, and waits for the list's reload. */
    public static void paste(MainActivity activity) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.paste_option));
        // The paste starts a service; the helper waits until one is queued, then runs it itself,
        // since started services do not run on their own here.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Screens.runStartedServices();
        // Waits on the activity's current browser, which shows the folder pasted into.
        Screens.waitForList(activity.getFileBrowserFragment());
    }

    /** Taps the file's row and runs the download it starts; the activity started then (the viewer's). */
    public static Intent opened(FileBrowserFragment browser, String name) throws Exception {
        Screens.layOut(browser.getView());
        Screens.row(browser, name).performClick();
        idle();
        // The download runs as a started service; once it ends, the viewer's start is queued and
        // taken as the next started activity, which also removes it from the queue.
        Screens.runStartedServices();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** What the browser's storage reads of the file from the offset on, as a resumed read. */
    public static String readFrom(FileBrowserFragment browser, String name, long offset) throws Exception {
        // openStreamAt asks the storage for the file from the offset on; for example, offset 6 of
        // "hello box, changed" gives "box, changed".
        try (InputStream in = browser.getCurrentState().openStreamAt(file(browser, name), offset)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The row's thumbnail, once loaded (only a loaded thumbnail is rounded; a failed load shows a plain bitmap). */
    public static RoundedBitmapDrawable thumbnail(FileBrowserFragment browser, String name) throws InterruptedException {
        Screens.layOut(browser.getView());
        ImageView icon = Screens.row(browser, name).findViewById(R.id.picture_icon);
        // Polls up to 500 rounds; a thumbnail that never loads fails with "waited in vain".
        waitFor(() -> icon.getDrawable() instanceof RoundedBitmapDrawable);
        return (RoundedBitmapDrawable) icon.getDrawable();
    }

    /** The names listed in the folder shown. */
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        // Reads the browser's entries rather than its views, so rows that were never laid out are
        // included.
        for (SFile file : fragment.files) {
            names.add(file.getName());
        }
        return names;
    }

    protected SFile file(String name) {
        return file(fragment, name);
    }

    protected void enter(String folder) throws Exception {
        enter(fragment, folder);
    }

    /** Taps the toolbar's item (R.id.folder, R.id.file), types the name and waits for it in the list. */
    protected void create(int item, String name) throws Exception {
        // Wraps the item id in a RoboMenuItem so the activity's handler runs as if the toolbar
        // item were tapped.
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        answer(R.id.filename, name);
        until(() -> names().contains(name));
    }

    protected void rename(String name, String newName) throws Exception {
        rowMenu(fragment, name, R.string.rename);
        answer(R.id.input, newName);
        until(() -> names().contains(newName));
    }

    protected void delete(String name) throws Exception {
        rowMenu(fragment, name, R.string.row_delete);
        // The delete asks for confirmation; the positive button confirms and starts the delete
        // service, which is then run by hand.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Screens.runStartedServices();
        Screens.waitForList(fragment);
    }

    /** Copies the files of the folder shown; paste() puts them in the folder shown then. */
    protected void copy(String... names) {
        ArrayList<SFile> files = new ArrayList<>();
        for (String name : names) {
            files.add(file(name));
        }
        // Starts the copy straight from the browser with the entries found by name, without the
        // selection bar the static copy goes through.
        fragment.startCopy(files, false);
    }

    protected void paste() throws Exception {
        paste(activity);
    }

    /** Shows the local folder, holding the files named, each with its name as its text. */
    protected void showLocal(String... names) throws Exception {
        // mkdirs leaves an existing folder as it is, so a second call only adds or overwrites
        // files.
        local.mkdirs();
        for (String name : names) {
            // Each file's text is its own name, so "x.txt" holds "x.txt" and a pasted copy can be
            // checked by its content.
            Files.write(new File(local, name).toPath(), name.getBytes());
        }
        // Replaces the fragment field, so later row helpers act on the local folder until
        // showCloud.
        fragment = browse(activity, local);
    }

    /** Shows the cloud storage again, from the drawer. */
    protected void showCloud(SType type) throws Exception {
        // Same drawer item as openFromDrawer, but without the pause and resume, since the storage
        // is already listed.
        activity.drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(activity, type));
        fragment = activity.getFileBrowserFragment();
        Screens.waitForList(fragment);
    }

    /** Taps the file's row: it is downloaded, then handed to a viewer; the VIEW intent's text. */
    protected String open(String name) throws Exception {
        Screens.addViewer();
        // opened takes only the next started activity, which may not be the viewer; the loop takes
        // further ones until a VIEW intent or none is left.
        Intent view = opened(fragment, name);
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Reads the content behind the intent's URI and decodes it with the platform's default
        // charset.
        return new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    /** Whether the text shows, in a dialog or on the screen, before long. */
    protected boolean shown(String message) throws Exception {
        return until(() -> showing(message));
    }

    private boolean showing(String message) {
        // The activity's window is always searched; the newest dialog is searched only while it
        // shows.
        List<View> roots = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            roots.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        for (View root : roots) {
            for (TextView text : views(root, TextView.class, new ArrayList<>())) {
                // A substring match, so a longer text that contains the message also counts.
                if (text.getText().toString().contains(message)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- dialogs and waiting

    /** The newest dialog, once a background step has shown it. */
    public static MaterialDialog dialog() throws InterruptedException {
        // Checks both the type and isShowing, since a dismissed dialog can remain the latest one.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** The message of the newest alert, once a background step has shown it. */
    public static String message() throws InterruptedException {
        // An androidx AlertDialog, not a MaterialDialog; its text is read from the platform's
        // message view.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Types the text into the newest dialog's field of the id and taps OK. */
    public static void answer(int field, String text) throws InterruptedException {
        MaterialDialog dialog = dialog();
        ((TextView) dialog.findViewById(field)).setText(text);
        // Taps the positive button, then runs the looper so the dialog's action is handled before
        // returning.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Runs the main looper until the condition holds, or for a while; whether it holds. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of idle plus a 10 ms sleep; the sleep gives background threads time
        // to move on between rounds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a condition met in the last round still counts.
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        if (!until(condition)) {
            throw new AssertionError("waited in vain");
        }
    }

    public static void idle() {
        // Runs every task already queued on the main looper, which is the work posted by taps and
        // by background steps.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first view of the class under view that shows the text (a TextView) or offers it (a ListView). */
    @SuppressWarnings("unchecked")
    public static <T extends View> T find(View view, Class<T> type, String text) {
        // A view of the right type that does not match still has its children searched below,
        // since the descent is not in an else.
        if (type.isInstance(view)) {
            // contentEquals compares the shown CharSequence with the text and needs an exact
            // match.
            if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
                return (T) view;
            }
            if (view instanceof ListView) {
                Adapter adapter = ((ListView) view).getAdapter();
                // The null check passes over a ListView that has no adapter yet.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (text.equals(adapter.getItem(i))) {
                        return (T) view;
                    }
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The search is depth-first in child order, so the first match in that order wins.
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** All the views of the class under view. */
    private static <T> List<T> views(View view, Class<T> type, List<T> found) {
        // A matched view's children are not searched, so views of the type nested inside a match
        // are not collected.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        // Returns the same list it was given, filled in place.
        return found;
    }
}
