package com.cv.filemanager.filemanager.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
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
import com.cv.filemanager.stubs.DriveServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Google Drive through the wizard and the browser, against the loopback Drive replacement
 * (DriveServer): the test plays the device (Play services, the Google account) and the account
 * picker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GoogleDriveTest.PlayServices.class)
public class GoogleDriveTest {

    private static final String ACCOUNT = "ann@example.com";
    private static final String PICK = "com.google.android.gms.common.account.CHOOSE_ACCOUNT";

    /** Play services' check as the device answers it: available when its package is installed. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            try {
                context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
                return ConnectionResult.SUCCESS;
            } catch (PackageManager.NameNotFoundException e) {
                return ConnectionResult.SERVICE_MISSING;
            }
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private DriveServer server;
    private File drive;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private FileBrowserFragment fragment;
    private AbstractFileSystem gdrive;

    @Before
    public void signIn() throws Exception {
        server = new DriveServer(tmp.newFolder("drive"));
        System.setProperty("googledrive.root", server.url() + "/");
        drive = new File(tmp.getRoot(), "drive/" + ACCOUNT);
        write(drive, "a.txt", "hello");
        new File(drive, "docs").mkdirs();
        BufferedImage picture = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(picture, "png", new File(drive, "pic.png"));

        Application app = RuntimeEnvironment.getApplication();
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.drawerController.openCloudWizard();
        CloudWizardActivity wizard = Robolectric.buildActivity(CloudWizardActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        controller.pause().stop();
        choose(wizard, "Google Drive");
        wizard.findViewById(R.id.next_button).performClick();
        idle();
        wizard.findViewById(R.id.card).performClick();
        // the host's account picker answers request 1000 with the account chosen
        ShadowActivity.IntentForResult picker = null;
        for (int i = 0; i < 300 && (picker == null || !PICK.equals(picker.intent.getAction())); i++) {
            Thread.sleep(20);
            idle();
            picker = shadowOf(wizard).getNextStartedActivityForResult();
        }
        shadowOf(wizard).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        TextView title = wizard.findViewById(R.id.cloud_setup_title);
        until(() -> title.getText().toString().matches("Connected|Retry"));
        assertEquals("Connected", title.getText().toString());
        wizard.findViewById(R.id.next_button).performClick();
        idle();
        wizard.findViewById(R.id.next_button).performClick();
        idle();
        controller.restart().resume();
        activity.drawerController.onDrawerItemClick(null, 0, Screens.drawerItem(activity, SType.GOOGLE_DRIVE));
        fragment = activity.getFileBrowserFragment();
        Screens.waitForList(fragment);
        gdrive = fragment.getCurrentState();
    }

    @After
    public void tearDown() {
        MainActivity.pendingCopy = null;
        System.clearProperty("googledrive.root");
        server.stop();
    }

    @Test
    public void theWizardSavesTheAccountAndItsStorageOpensOnTheRoot() throws Exception {
        DatabaseHandler database = new DatabaseHandler(activity);
        List<UniqueStorageDevice> saved = database.getAllCloudConnections();
        database.close();
        assertEquals(1, saved.size());
        assertEquals(SType.GOOGLE_DRIVE, saved.get(0).getType());
        assertEquals(ACCOUNT, saved.get(0).getAccountName());
        assertEquals("root", fragment.getHistory().getCurrentFile().getIdentity());
        assertEquals(List.of("docs", "a.txt", "pic.png"), names());
    }

    @Test
    public void aFolderListsAllItsPages() throws Exception {
        for (int i = 0; i < 130; i++) {
            write(drive, "docs/f" + i + ".txt", "x");
        }
        open("docs");
        assertEquals(130, fragment.files.size());
    }

    @Test
    public void createsAFolderAndAFile() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.folder));
        type("new dir");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.file));
        type("note.txt");
        until(() -> names().containsAll(List.of("new dir", "note.txt")));
        assertTrue(names().containsAll(List.of("new dir", "note.txt")));
        assertTrue(new File(drive, "new dir").isDirectory());
        assertEquals(0, new File(drive, "note.txt").length());
    }

    @Test
    public void renamesAFile() throws Exception {
        rowMenu("a.txt", R.string.rename);
        type("b.txt");
        until(new File(drive, "b.txt")::exists);
        assertEquals("hello", read(new File(drive, "b.txt")));
        assertFalse(new File(drive, "a.txt").exists());
    }

    @Test
    public void aFileGoneFromTheServerIsReportedNotFound() throws Exception {
        new File(drive, "a.txt").delete();
        rowMenu("a.txt", R.string.rename);
        type("b.txt");
        until(() -> notFound() != null);
        assertNotNull(notFound());
        assertFalse(new File(drive, "b.txt").exists());
    }

    @Test
    public void deleteMovesToTheTrash() throws Exception {
        rowMenu("a.txt", R.string.row_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Screens.runStartedServices();
        assertFalse(new File(drive, "a.txt").exists());
        File[] trashed = new File(tmp.getRoot(), "drive/" + ACCOUNT + ".trash").listFiles();
        assertEquals("hello", read(new File(trashed[0], "a.txt")));
    }

    @Test
    public void pastesALocalFileInAndCopiesOneOut() throws Exception {
        File local = new File(Environment.getExternalStorageDirectory(), "gdrive-" + System.nanoTime());
        byte[] big = new byte[600 * 1024];
        big[big.length - 1] = 7;
        local.mkdirs();
        Files.write(new File(local, "big.bin").toPath(), big);
        FileBrowserFragment localBrowser = activity.drawerController.createFileSystemFragment(
                StorageTabs.getOrCreateTab(new UniqueStorageDevice(SType.INTERNAL, local.getPath(), null)));
        Screens.waitForList(localBrowser);
        localBrowser.startCopy(files(localBrowser, "big.bin"), false);
        fragment = activity.drawerController.createFileSystemFragment(gdrive);
        Screens.waitForList(fragment);
        paste();
        assertArrayEquals(big, Files.readAllBytes(new File(drive, "big.bin").toPath()));

        fragment.startCopy(files(fragment, "a.txt"), false);
        localBrowser = activity.drawerController.createFileSystemFragment(StorageTabs.getOrCreateTab(
                new UniqueStorageDevice(SType.INTERNAL, local.getPath(), null)));
        Screens.waitForList(localBrowser);
        paste();
        assertEquals("hello", read(new File(local, "a.txt")));
    }

    @Test
    public void copiesWithinTheAccount() throws Exception {
        fragment.startCopy(files(fragment, "a.txt"), false);
        open("docs");
        paste();
        assertEquals("hello", read(new File(drive, "docs/a.txt")));
        assertEquals("hello", read(new File(drive, "a.txt")));
    }

    @Test
    public void opensAFileOnceDownloaded() throws Exception {
        Screens.row(fragment, "a.txt").performClick();
        Screens.runStartedServices();
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals("hello", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void imagesShowTheirThumbnail() throws Exception {
        ImageView icon = Screens.row(fragment, "pic.png").findViewById(R.id.picture_icon);
        for (int i = 0; i < 300 && !(icon.getDrawable() instanceof RoundedBitmapDrawable); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(icon.getDrawable() instanceof RoundedBitmapDrawable);
    }

    private static void write(File folder, String name, String text) throws Exception {
        File file = new File(folder, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(10);
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (SFile file : fragment.files) {
            names.add(file.getName());
        }
        return names;
    }

    private static ArrayList<SFile> files(FileBrowserFragment browser, String name) {
        ArrayList<SFile> found = new ArrayList<>();
        for (SFile file : browser.files) {
            if (name.equals(file.getName())) {
                found.add(file);
            }
        }
        return found;
    }

    private void open(String folder) throws Exception {
        fragment.openFile(files(fragment, folder).get(0), null, 0);
        Screens.waitForList(fragment);
    }

    /** Pastes into the browser's folder from the toolbar and runs the copy. */
    private void paste() throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.paste_option));
        until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Screens.runStartedServices();
    }

    /** The newest dialog, once shown. */
    private static MaterialDialog dialog() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            idle();
            if (ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()) {
                return (MaterialDialog) ShadowDialog.getLatestDialog();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog");
    }

    /** Types the name into the dialog's field and confirms. */
    private static void type(String name) throws InterruptedException {
        MaterialDialog dialog = dialog();
        View field = dialog.findViewById(R.id.filename);
        ((EditText) (field != null ? field : dialog.findViewById(R.id.input))).setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /** Taps the row's menu button, then the item of the bottom sheet with the title. */
    private void rowMenu(String name, int title) {
        Screens.layOut(fragment.getView());
        Screens.row(fragment, name).findViewById(R.id.properties).performClick();
        ((View) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(title)).getParent()).performClick();
    }

    /** The "File not found" message of the newest dialog, or null. */
    private View notFound() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), activity.getString(R.string.file_not_found));
    }

    /** Taps the wizard's choice of that name. */
    private static void choose(Activity wizard, String choice) {
        ListView list = (ListView) find(wizard.getWindow().getDecorView(), null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (choice.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    /** The view showing the text, or with text null the first list. */
    private static View find(View view, String text) {
        if (text == null ? view instanceof ListView : view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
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
}
