package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.stubs.DropboxServer;
import com.dropbox.core.android.AuthActivity;
import com.tech.freak.wizardpager.model.ReviewItem;

import org.apache.commons.io.FileUtils;
import org.greenrobot.eventbus.EventBus;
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

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/** Dropbox (issue 18): the wizard's sign-in and the browser, against the loopback DropboxServer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DropboxTest {

    private File account;
    private DropboxServer server;
    private ActivityController<CloudWizardActivity> wizard;
    private MainActivity activity;
    private FileBrowserFragment fragment;

    @Before
    public void setUp() throws Exception {
        account = Files.createTempDirectory("dropbox-test").toFile();
        write(new File(account, "Docs/old.txt"), "old");
        write(new File(account, "a.txt"), "hello");
        write(new File(account, "b.txt"), "bye");
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", new File(account, "pic.png"));
        server = new DropboxServer(account, "Ada Lovelace", "ada@example.com");
        System.setProperty("dropbox.host", server.url());
        AuthActivity.result = null;
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("dropbox.host");
        MainActivity.pendingCopy = null;
        EventBus.getDefault().removeAllStickyEvents();
        FileUtils.deleteQuietly(account);
    }

    private static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    private static String read(File file) throws Exception {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the background work goes on. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * Wizard → Dropbox → the sign-in card. The test plays the browser: it opens the page that
     * AuthActivity asked for and, when the user agrees, hands the page's redirect back to AuthActivity.
     */
    private void signIn(boolean agree) throws Exception {
        wizard = Robolectric.buildActivity(CloudWizardActivity.class).setup();
        choose(wizard.get().getString(R.string.dropbox));
        next();
        wizard.get().findViewById(R.id.card).performClick();
        until(() -> shadowOf(wizard.get()).peekNextStartedActivity() != null);
        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
                shadowOf(wizard.get()).getNextStartedActivity()).setup();
        idle();
        Uri page = shadowOf(auth.get()).getNextStartedActivity().getData();
        if (agree) {
            URL address = new URL(page.toString().replaceFirst("^https://[^/]+", server.url()));
            HttpURLConnection browser = (HttpURLConnection) address.openConnection();
            browser.setInstanceFollowRedirects(false);
            assertEquals(302, browser.getResponseCode());
            auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location"))));
        } else {
            auth.pause().resume();
        }
        assertTrue(auth.get().isFinishing());
        wizard.pause().resume();
        until(() -> text(R.id.cloud_setup_title).matches("Connected|Retry"));
    }

    /** Signs in, saves the storage and opens it from the drawer. */
    private void openStorage() throws Exception {
        signIn(true);
        next();
        next();
        openSaved();
    }

    private void openSaved() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(activity, SType.DROP_BOX));
        fragment = activity.getFileBrowserFragment();
        Screens.waitForList(fragment);
    }

    private void next() {
        wizard.get().findViewById(R.id.next_button).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) wizard.get().findViewById(id)).getText().toString();
    }

    /** The views of this class on the wizard's screen. */
    private <T extends View> List<T> views(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                views(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private void choose(String choice) {
        for (ListView list : views(wizard.get().getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (choice.equals(list.getAdapter().getItem(i))) {
                    list.performItemClick(null, i, i);
                    idle();
                }
            }
        }
    }

    private List<String> summary() {
        List<String> rows = new ArrayList<>();
        for (ListView list : views(wizard.get().getWindow().getDecorView(), ListView.class, new ArrayList<>())) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) instanceof ReviewItem) {
                    ReviewItem item = (ReviewItem) list.getAdapter().getItem(i);
                    rows.add(item.getTitle() + ": " + item.getDisplayValue());
                }
            }
        }
        return rows;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (SFile file : fragment.files) {
            names.add(file.getName());
        }
        return names;
    }

    private SFile file(String name) {
        return fragment.files.get(names().indexOf(name));
    }

    private void open(String folder) throws Exception {
        fragment.openFile(file(folder), null, 0);
        Screens.waitForList(fragment);
    }

    /** Shows a storage's browser in the activity. */
    private void show(AbstractFileSystem storage) throws Exception {
        fragment = activity.drawerController.createFileSystemFragment(storage);
        Screens.waitForList(fragment);
    }

    /** Answers the newest dialog's name field, then waits for the name in the list. */
    private void answerName(int field, String name) throws Exception {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(field)).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        until(() -> names().contains(name));
    }

    /** Taps the row's menu button, then the item of the bottom sheet with the title. */
    private void rowMenu(String name, int title) {
        Screens.layOut(fragment.getView());
        Screens.row(fragment, name).findViewById(R.id.properties).performClick();
        for (TextView item : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            if (activity.getString(title).contentEquals(item.getText())) {
                ((View) item.getParent()).performClick();
                return;
            }
        }
        throw new AssertionError("no menu item");
    }

    /** Copies the file of the browser shown; paste() puts it into the folder shown then. */
    private void copy(String name) {
        ArrayList<SFile> files = new ArrayList<>();
        files.add(file(name));
        fragment.startCopy(files, false);
    }

    private void paste() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.paste_option));
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Screens.runStartedServices();
    }

    @Test
    public void signInShowsTheAccountAndTheSavedStorageListsTheRoot() throws Exception {
        signIn(true);
        assertEquals("Connected", text(R.id.cloud_setup_title));
        assertTrue(text(R.id.cloud_setup_details).contains("ada@example.com"));
        next();
        assertTrue(summary().containsAll(List.of("Account: ada@example.com", "Name: Ada Lovelace")));
        next();
        openSaved();

        DatabaseHandler database = new DatabaseHandler(activity);
        UniqueStorageDevice saved = database.getAllCloudConnections().get(0);
        database.close();
        assertEquals(SType.DROP_BOX, saved.getType());
        assertEquals("ada@example.com", saved.getAccountName());
        assertFalse(saved.getUniqueID().isEmpty());
        // four entries: a second page through list_folder/continue
        assertEquals(List.of("Docs", "a.txt", "b.txt", "pic.png"), names());
        open("Docs");
        assertEquals(List.of("old.txt"), names());
    }

    @Test
    public void aCancelledSignInIsReported() throws Exception {
        signIn(false);

        assertEquals("Retry", text(R.id.cloud_setup_title));
        assertEquals(wizard.get().getString(R.string.task_cancelled), text(R.id.cloud_setup_details));
        assertFalse(wizard.get().findViewById(R.id.next_button).isEnabled());
    }

    @Test
    public void createsFoldersAndFilesAtTheRootAndInAFolder() throws Exception {
        openStorage();

        for (String folder : new String[]{"", "Docs"}) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.folder));
            answerName(R.id.filename, "made_dir");
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.file));
            answerName(R.id.filename, "made.txt");
            assertTrue(new File(account, folder + "/made_dir").isDirectory());
            assertEquals(0, new File(account, folder + "/made.txt").length());
            if (folder.isEmpty()) {
                open("Docs");
            }
        }
    }

    /** Dropbox's names ignore case: "docs" is the folder Docs, and Dropbox refuses it with 409 conflict. */
    @Test
    public void aFolderNameInUseIsRefusedWithDropboxsConflict() throws Exception {
        openStorage();

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.folder));
        MaterialDialog create = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.filename)).setText("docs");
        create.getActionButton(DialogAction.POSITIVE).performClick();
        until(() -> ShadowDialog.getLatestDialog() != create);
        List<String> error = new ArrayList<>();
        for (TextView text : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, new ArrayList<>())) {
            error.add(text.getText().toString());
        }
        assertTrue(error.contains(activity.getString(R.string.something_went_wrong)));
        assertEquals(List.of("old.txt"), List.of(new File(account, "Docs").list()));
    }

    @Test
    public void renamesAndDeletes() throws Exception {
        openStorage();

        rowMenu("a.txt", R.string.rename);
        answerName(R.id.input, "c.txt");
        assertEquals("hello", read(new File(account, "c.txt")));
        assertFalse(new File(account, "a.txt").exists());

        rowMenu("b.txt", R.string.row_delete);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        Screens.runStartedServices();
        assertFalse(new File(account, "b.txt").exists());
        assertFalse(names().contains("b.txt"));
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        openStorage();
        AbstractFileSystem dropbox = fragment.getCurrentState();
        File local = new File(Environment.getExternalStorageDirectory(), "dropbox-" + System.nanoTime());
        write(new File(local, "local.txt"), "from the phone");
        show(StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, local.getPath(), null)));

        copy("local.txt");
        show(dropbox);
        paste();
        assertEquals("from the phone", read(new File(account, "local.txt")));

        copy("a.txt");
        show(StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, local.getPath(), null)));
        paste();
        assertEquals("hello", read(new File(local, "a.txt")));
    }

    @Test
    public void copiesWithinTheAccount() throws Exception {
        openStorage();

        copy("a.txt");
        open("Docs");
        paste();
        assertEquals("hello", read(new File(account, "Docs/a.txt")));
        assertEquals("hello", read(new File(account, "a.txt")));
    }

    @Test
    public void opensAFileOnceDownloaded() throws Exception {
        openStorage();

        Screens.layOut(fragment.getView());
        Screens.row(fragment, "a.txt").performClick();
        idle();
        Screens.runStartedServices();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void imagesGetThumbnails() throws Exception {
        openStorage();

        Screens.layOut(fragment.getView());
        ImageView icon = Screens.row(fragment, "pic.png").findViewById(R.id.picture_icon);
        until(() -> icon.getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(icon.getDrawable() instanceof RoundedBitmapDrawable);
    }
}
