package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What the cloud tests do on the app's screens: sign in through the wizard, open the saved storage
 * from the drawer, and create, rename, delete, copy, paste and open files in the browser.
 */
public abstract class CloudStorageScreens {

    protected CloudWizardActivity wizard;
    protected MainActivity activity;
    protected FileBrowserFragment fragment;
    /** A folder of the device's storage, for pasting in and copying out. */
    protected final File local = new File(Environment.getExternalStorageDirectory(), "cloud-" + System.nanoTime());

    @After
    public void clearEvents() {
        EventBus.getDefault().removeAllStickyEvents();
        MainActivity.pendingCopy = null;
    }

    /** Picks the service in the wizard, types the credentials and taps the sign-in card; the card's title. */
    protected String signIn(String service, String user, String password) throws Exception {
        wizard = Robolectric.buildActivity(CloudWizardActivity.class).setup().get();
        choose(service);
        next();
        type(R.id.username, user);
        type(R.id.password, password);
        next();
        wizard.findViewById(R.id.card).performClick();
        for (int i = 0; i < 300 && !text(R.id.cloud_setup_title).matches("Connected|Retry"); i++) {
            idle();
            Thread.sleep(20);
        }
        return text(R.id.cloud_setup_title);
    }

    /** Signs in, saves the storage, and opens it from the drawer of the main screen. */
    protected void signInAndOpen(String service, String user, String password, SType type) throws Exception {
        assertEquals("Connected", signIn(service, user, password));
        next();
        next();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(activity, type));
        fragment = (FileBrowserFragment) activity.getCurrentFragment();
        Screens.waitForList(fragment);
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void next() {
        wizard.findViewById(R.id.next_button).performClick();
        idle();
    }

    private void type(int id, String value) {
        ((TextView) wizard.findViewById(id)).setText(value);
        idle();
    }

    protected String text(int id) {
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    private void choose(String choice) {
        for (ListView list : views(wizard.getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (choice.equals(adapter.getItem(i))) {
                    list.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    private static <T> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    /** The names listed in the folder shown. */
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (SFile file : fragment.files) {
            names.add(file.getName());
        }
        return names;
    }

    protected SFile file(String name) {
        for (SFile f : fragment.files) {
            if (name.equals(f.getName())) {
                return f;
            }
        }
        throw new AssertionError("no " + name + " in " + names());
    }

    /** Opens the folder's row and waits for its listing. */
    protected void enter(String folder) throws Exception {
        fragment.openFile(file(folder), null, 0);
        Screens.waitForList(fragment);
    }

    /** Runs the main looper until the condition holds. */
    protected void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /** The newest dialog, once shown. */
    protected MaterialDialog dialog() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing());
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the toolbar's item (R.id.folder, R.id.file), types the name and waits for it in the list. */
    protected void create(int item, String name) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(item));
        MaterialDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.filename)).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> names().contains(name));
    }

    /** Taps the row's menu button, then the item of the bottom sheet with the title. */
    protected void rowMenu(String name, int title) {
        Screens.layOut(fragment.getView());
        Screens.row(fragment, name).findViewById(R.id.properties).performClick();
        TextView item = null;
        for (TextView text : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (activity.getString(title).contentEquals(text.getText())) {
                item = text;
            }
        }
        ((View) item.getParent()).performClick();
    }

    protected void rename(String name, String newName) throws Exception {
        rowMenu(name, R.string.rename);
        MaterialDialog rename = dialog();
        ((EditText) rename.findViewById(R.id.input)).setText(newName);
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> names().contains(newName));
    }

    protected void delete(String name) throws Exception {
        rowMenu(name, R.string.row_delete);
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
        fragment.startCopy(files, false);
    }

    protected void paste() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.paste_option));
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Screens.runStartedServices();
        Screens.waitForList(fragment);
    }

    /** Shows the local folder, holding the files named, each with its name as its text. */
    protected void showLocal(String... names) throws Exception {
        local.mkdirs();
        for (String name : names) {
            Files.write(new File(local, name).toPath(), name.getBytes());
        }
        fragment = activity.drawerController.createFileSystemFragment(
                StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, local.getPath(), null)));
        Screens.waitForList(fragment);
    }

    /** Shows the cloud storage again, from the drawer. */
    protected void showCloud(SType type) throws Exception {
        activity.drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(activity, type));
        fragment = (FileBrowserFragment) activity.getCurrentFragment();
        Screens.waitForList(fragment);
    }

    /** Taps the file's row: it is downloaded, then handed to a viewer; the VIEW intent's text. */
    protected String open(String name) throws Exception {
        ComponentName viewer = new ComponentName("org.viewer", "org.viewer.View");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        Screens.layOut(fragment.getView());
        Screens.row(fragment, name).performClick();
        idle();
        Screens.runStartedServices();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (view != null && !Intent.ACTION_VIEW.equals(view.getAction())) {
            view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        return new String(activity.getContentResolver().openInputStream(view.getData()).readAllBytes());
    }

    /** Whether the text shows, in a dialog or on the screen, before long. */
    protected boolean shown(String message) throws Exception {
        waitFor(() -> showing(message));
        return showing(message);
    }

    private boolean showing(String message) {
        List<View> roots = new ArrayList<>(List.of(activity.getWindow().getDecorView()));
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            roots.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        for (View root : roots) {
            for (TextView text : views(root, TextView.class, new ArrayList<>())) {
                if (text.getText().toString().contains(message)) {
                    return true;
                }
            }
        }
        return false;
    }
}
