package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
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
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.filemanager.cloud.mega.MegaCloudStorage;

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
public class MegaTest {

    private static final String EMAIL = "ann@example.com";

    private File local;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FileBrowserFragment fragment;

    @Before
    public void signUp() throws Exception {
        local = new File(Environment.getExternalStorageDirectory(), "mega-" + System.nanoTime());
        local.mkdirs();
        File store = new File(local.getParentFile(), local.getName() + "-store");
        store.mkdirs();
        Files.write(new File(store, "accounts").toPath(), (EMAIL + "=pass1\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("mega.store", store.getPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        MainActivity.pendingCopy = null;
        System.clearProperty("mega.store");
    }

    @Test
    public void wizardRefusesAWrongPasswordThenSavesTheAccountWhichOpensOnItsRoot() throws Exception {
        CloudWizardActivity refused = wizard("wrong");
        assertEquals("Retry", text(refused, R.id.cloud_setup_title));
        assertEquals(activity.getString(R.string.error_failed_to_login), text(refused, R.id.cloud_setup_details));

        CloudWizardActivity wizard = wizard("pass1");
        assertEquals("Connected", text(wizard, R.id.cloud_setup_title));
        next(wizard);
        next(wizard);
        DatabaseHandler database = new DatabaseHandler(activity);
        List<UniqueStorageDevice> saved = database.getAllCloudConnections();
        database.close();
        assertEquals(SType.MEGA_CLOUD, saved.get(0).getType());
        assertEquals(EMAIL, saved.get(0).getAccountName());

        openMega();
        assertEquals("-1", fragment.getHistory().getCurrentFile().getPath());
        assertTrue(fragment.files.isEmpty());
    }

    @Test
    public void createdFolderAndFileAreListedAlsoByAResumedSession() throws Exception {
        signIn();
        toolbar(R.id.folder, "Docs");
        toolbar(R.id.file, "notes.txt");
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
        toolbar(R.id.file, "a.txt");
        rowMenu("a.txt", R.string.rename);
        answer("b.txt");
        assertEquals(List.of("b.txt"), names());
    }

    @Test
    public void rowMenuDeletes() throws Exception {
        signIn();
        toolbar(R.id.folder, "Old");
        toolbar(R.id.file, "keep.txt");
        rowMenu("Old", R.string.row_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Screens.runStartedServices();
        Screens.waitForList(fragment);
        assertEquals(List.of("keep.txt"), names());
    }

    @Test
    public void aLocalFilePastesInAndCopiesBackOut() throws Exception {
        signIn();
        pasteIn("hello.txt", "hello");
        assertEquals(List.of("hello.txt"), names());

        toolbar(R.id.folder, "out");
        fragment.startCopy(new ArrayList<>(List.of(file("hello.txt"))), false);
        openLocal();
        new File(local, "hello.txt").delete();
        paste("hello.txt");
        assertEquals("hello", new String(Files.readAllBytes(new File(local, "hello.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileCopiesIntoAFolderOfTheAccount() throws Exception {
        signIn();
        pasteIn("a.txt", "abc");
        toolbar(R.id.folder, "Box");
        fragment.startCopy(new ArrayList<>(List.of(file("a.txt"))), false);
        fragment.openFile(file("Box"), null, 0);
        Screens.waitForList(fragment);
        paste("a.txt");
        assertEquals(List.of("a.txt"), names());
        assertEquals(3, file("a.txt").getSize());
    }

    @Test
    public void tapDownloadsTheFileAndOpensIt() throws Exception {
        signIn();
        pasteIn("read.txt", "to read");
        Screens.row(fragment, "read.txt").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.runStartedServices();

        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("to read", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void picturesGetAThumbnail() throws Exception {
        signIn();
        try (FileOutputStream out = new FileOutputStream(new File(local, "pic.png"))) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        pasteIn("pic.png", null);
        ImageView icon = Screens.row(fragment, "pic.png").findViewById(R.id.picture_icon);
        for (int i = 0; i < 300 && !(icon.getDrawable() instanceof RoundedBitmapDrawable); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(icon.getDrawable() instanceof RoundedBitmapDrawable);
    }

    // ---- the wizard

    /** Picks MEGA, types the account's e-mail and the password and taps the sign-in card. */
    private CloudWizardActivity wizard(String password) throws Exception {
        CloudWizardActivity wizard = Robolectric.buildActivity(CloudWizardActivity.class).setup().get();
        choose(wizard, "MEGA");
        next(wizard);
        ((TextView) wizard.findViewById(R.id.username)).setText(EMAIL);
        ((TextView) wizard.findViewById(R.id.password)).setText(password);
        next(wizard);
        wizard.findViewById(R.id.card).performClick();
        for (int i = 0; i < 300 && !text(wizard, R.id.cloud_setup_title).matches("Connected|Retry"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return wizard;
    }

    private static void next(CloudWizardActivity wizard) {
        wizard.findViewById(R.id.next_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(CloudWizardActivity wizard, int id) {
        return ((TextView) wizard.findViewById(id)).getText().toString();
    }

    private static void choose(CloudWizardActivity wizard, String choice) {
        ListView list = find(wizard.getWindow().getDecorView(), ListView.class);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (choice.equals(adapter.getItem(i))) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // ---- the browser

    /** Signs in through the wizard, saves the account and opens it from the drawer. */
    private void signIn() throws Exception {
        CloudWizardActivity wizard = wizard("pass1");
        next(wizard);
        next(wizard);
        openMega();
    }

    private void openMega() throws Exception {
        controller.pause().resume();
        activity.drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(activity, SType.MEGA_CLOUD));
        fragment = (FileBrowserFragment) activity.getCurrentFragment();
        Screens.waitForList(fragment);
    }

    private void openLocal() throws Exception {
        fragment = activity.drawerController.createFileSystemFragment(StorageTabs.getOrCreateTab(
                new UniqueStorageDevice(SType.INTERNAL, local.getPath(), null)));
        Screens.waitForList(fragment);
    }

    /** Writes the local file (unless text is null), copies it and pastes it into the MEGA root. */
    private void pasteIn(String name, String text) throws Exception {
        if (text != null) {
            Files.write(new File(local, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        openLocal();
        fragment.startCopy(new ArrayList<>(List.of(file(name))), false);
        openMega();
        paste(name);
    }

    /** Pastes into the folder shown and waits until its list shows the file. */
    private void paste(String name) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.paste_option));
        for (int i = 0; i < 300 && shadowOf(activity.getApplication()).peekNextStartedService() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Screens.runStartedServices();
        waitFor(name);
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (SFile f : fragment.files) {
            names.add(f.getName());
        }
        return names;
    }

    private SFile file(String name) {
        return fragment.files.get(names().indexOf(name));
    }

    /** Creates a folder or file from the toolbar, answering the name dialog. */
    private void toolbar(int id, String name) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
        answer(name);
    }

    /** Types the name into the dialog shown, confirms and waits until the list shows it. */
    private void answer(String name) throws Exception {
        MaterialDialog dialog = dialog();
        View field = dialog.findViewById(R.id.filename) != null
                ? dialog.findViewById(R.id.filename) : dialog.findViewById(R.id.input);
        ((EditText) field).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(name);
    }

    private void waitFor(String name) throws Exception {
        for (int i = 0; i < 500 && !names().contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Screens.layOut(fragment.getView());
    }

    private MaterialDialog dialog() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()) {
                return (MaterialDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    /** Taps the row's menu button, then the sheet's item with the title. */
    private void rowMenu(String name, int title) {
        Screens.layOut(fragment.getView());
        Screens.row(fragment, name).findViewById(R.id.properties).performClick();
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((View) text(root, activity.getString(title)).getParent()).performClick();
    }

    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
