/*
 * The single activity. onCreate builds the toolbar, database, receivers and DrawerController, then
 * on a fresh start shows the home fragment and handles the launching intent. The drawer, toolbar
 * and back button pass their actions to DrawerController. The fragments read and write the shared
 * state through the public fields, such as the pending copy, the search flags and the pick mode.
 * The toolbar menu is rebuilt from browserMode and the shown fragment, the search field drives
 * SearchCriteria on the current browser, and the folder chooser's result is routed by the dialog
 * tag.
 */
package com.cv.filemanager.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.folderselector.FolderChooserDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.proApp.PurchaseChecker;
import com.cv.filemanager.browser.FileActions;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.browser.FtpFragment;
import com.cv.filemanager.browser.HomeFragment;
import com.cv.filemanager.database.Bookmarks;
import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.files.FileOpener;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.BookmarkManager;
import com.cv.filemanager.filemanager.LocaleChangedEvent;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.filemanager.UriPathResolver;
import com.cv.filemanager.filemanager.zip.ZipStorage;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.ArchiveExtractIntentService;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.smb.DrawerController;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.ReloadReceiver;
import com.cv.filemanager.view.ExitDialog;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/**
 * The app's only screen: a toolbar above content_frame, which shows the home screen, a file
 * browser or another tool, and the navigation drawer (DrawerController) that switches between
 * them. The fragments and dialogs reach the shared state through the public fields.
 */
public class MainActivity extends BaseActivity implements FolderChooserDialog.FolderCallback {

    /**
     * Sent by the home-screen shortcut of a file or folder, with the bookmark as JSON in
     * {@link #EXTRA_SHORTCUT}.
     */
    public static final String ACTION_SHORTCUT = "FILE_SYSTEM_SORTCUT_ACTION";
    /**
     * Extra holding the bookmark as JSON; parsed with BookmarkManager.fromJson in handleIntent.
     */
    public static final String EXTRA_SHORTCUT = "FILE_SYSTEM_SORTCUT";

    /**
     * Files copied or cut in a browser, waiting for the toolbar's paste.
     */
    public static CopyIntentService.CopyRequest pendingCopy;

    /**
     * Created in onCreate; back presses, toolbar items, drawer navigation, root-shell handling and
     * USB events are passed on to it.
     */
    public DrawerController drawerController;
    /**
     * The app's database. {@link #database} and {@link #dbHelper} are the same object.
     */
    public DatabaseHandler databaseHandler;
    public DatabaseHandler database;
    public DatabaseHandler dbHelper;
    /**
     * The default shared preferences, the same store BaseActivity reads "rootmode" from.
     */
    public SharedPreferences preferences;
    public ReloadReceiver reloadReceiver;
    /**
     * Created in onCreate with this activity.
     */
    public ToolbarActions fileActions;
    public Toolbar toolbar;
    /**
     * The home screen while it is attached, else null.
     */
    public HomeFragment mainFragment;
    /**
     * A fragment switch not committed yet (DrawerController commits it).
     */
    public FragmentTransaction pendingTransaction;
    public AbstractFileSystem currentState;
    /**
     * Back was pressed once on the home screen; a second press within 2 s quits.
     */
    public boolean exitPending;
    /**
     * What the exit dialog shows to users who did not buy the app.
     */
    public ExitDialogConfig exitDialogConfig;
    /**
     * The hidden-items menu check mirrors this flag each time the menu is prepared.
     */
    public boolean showHidden;
    /**
     * The toolbar's search also walks the subfolders (its "Search subfolders" item).
     */
    public boolean deepSearch;
    public boolean useListView;
    /**
     * The activity was started to open a file: {@link #pendingFilePath} is opened once the first
     * browser is created.
     */
    public boolean openedWithFile;
    public String pendingFilePath;
    /**
     * Files opened in this session, oldest first (the toolbar's "recently opened").
     */
    public ArrayList<SFile> recentFiles = new ArrayList<>();
    /**
     * Started by another app to pick a file: a tapped file is returned to it.
     */
    public boolean pickMode;
    public boolean pickerActive;
    /**
     * The calling app accepts several files (the selection's "create link" action).
     */
    public boolean createLinkEnabled;
    /**
     * Filled in by readPickRequest.
     */
    public IntentInfo intentInfo = new IntentInfo();
    /**
     * Set before the folder chooser opens with COMPRESS_FILE_TAG; onFolderSelection uses it and
     * then clears it.
     */
    public FileActions.ArchiveRequest pendingArchiveRequest;

    /**
     * Set through setBrowserMode; onPrepareOptionsMenu shows the folder actions only while it is
     * true and a browser is shown.
     */
    private boolean browserMode;
    /**
     * The fragment that locked the drawer; the back-stack listener unlocks the drawer once another
     * fragment is shown.
     */
    private Fragment drawerDisabledBy;

    /**
     * What the exit dialog shows (ExitDialog.loadConfig).
     */
    public static class ExitDialogConfig {
        public String content;

        public String getContent() {
            return content;
        }
    }

    /**
     * How the activity was started for picking.
     */
    public static class IntentInfo {
        /**
         * True when the activity was started with RingtoneManager.ACTION_RINGTONE_PICKER.
         */
        public boolean ringtonePicker;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate sets the theme before setContentView inflates the layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_screen);
        toolbar = findViewById(R.id.toolbar);
        // The toolbar is coloured before it becomes the action bar.
        toolbar.setBackgroundColor(FileManagerUtils.getPrimaryColor());
        setSupportActionBar(toolbar);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // One handler is shared under three field names, so all three always refer to the same
        // object.
        databaseHandler = new DatabaseHandler(this);
        database = databaseHandler;
        dbHelper = databaseHandler;
        reloadReceiver = new ReloadReceiver(this);
        fileActions = new ToolbarActions(this);
        exitDialogConfig = ExitDialog.loadConfig(this);

        // The order matters: preferences are loaded before the drawer is built, and the items are
        // filled only after setupDrawer has made it.
        drawerController = new DrawerController(this);
        drawerController.loadPreferences();
        drawerController.setupDrawer(savedInstanceState, toolbar);
        drawerController.refreshDrawerItems();
        // Called after super.onCreate, so rootModeEnabled has already been read from the
        // preferences.
        DrawerController.initRootShell();
        // the store's record of purchases decides the premium state
        new PurchaseChecker(this).connect();

        IntentFilter usbFilter = new IntentFilter();
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        usbFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33 the platform expects an export flag on registered receivers;
        // RECEIVER_EXPORTED lets the system's USB broadcasts reach this one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(drawerController.usbReceiver, usbFilter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(drawerController.usbReceiver, usbFilter);
        }

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Unlocks the drawer once the fragment that locked it is no longer the one shown,
                // e.g. after back leaves it.
                if (drawerDisabledBy != null && getCurrentFragment() != drawerDisabledBy) {
                    setDrawerEnabled(true);
                }
            }
        });

        // Runs on every creation, because the pick flags are plain fields that a recreate does not
        // restore.
        readPickRequest(getIntent());
        // savedInstanceState is null only on a fresh start; after a recreate the fragment manager
        // brings back the shown fragment, and the intent was already handled, so neither is
        // repeated.
        if (savedInstanceState == null) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            // Home is shown first, so an intent that opens a browser or bookmark lands on top of
            // it.
            drawerController.showHomeFragment();
            handleIntent(getIntent());
        }
    }

    /**
     * Built again after the language or the theme was changed in the settings; the drawer shows
     * the storages added meanwhile (cloud wizard).
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so storages added on another screen appear without
        // restarting.
        drawerController.refreshDrawerItems();
    }

    @Override
    protected boolean needsRebuild() {
        // removeStickyEvent returns the event it removed or null, and it runs before the theme
        // check, so a pending language change is always used up and rebuilds the activity only
        // once.
        return EventBus.getDefault().removeStickyEvent(LocaleChangedEvent.class) != null
                || super.needsRebuild();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which restart reuses.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        // Pairs the registerReceiver in onCreate; the root shell is also released here.
        unregisterReceiver(drawerController.usbReceiver);
        reloadReceiver.unregister();
        drawerController.releaseRootShell();
        super.onDestroy();
    }

    /**
     * A file to open (ACTION_VIEW) opens internal storage and then the file; a shortcut opens its
     * bookmark.
     */
    private void handleIntent(Intent intent) {
        // A launch without an action, for example after a recreate, does nothing.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        if (ACTION_SHORTCUT.equals(intent.getAction())) {
            String json = intent.getStringExtra(EXTRA_SHORTCUT);
            // A missing or empty extra gives a null bookmark, which is passed on to openBookmark
            // as is.
            Bookmarks bookmark = TextUtils.isEmpty(json) ? null : BookmarkManager.fromJson(json);
            drawerController.openBookmark(bookmark);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            Uri uri = intent.getData();
            // a content uri of a file on the storage takes the file's route (a zip is browsed)
            String path = UriPathResolver.getPathFromUri(this, uri);
            // && binds tighter than ||: a file uri, a uri with no scheme, or one resolving to an
            // existing path takes the browser route. A content uri for an existing zip on the
            // storage is browsed, while a content uri with no resolvable path goes to
            // FileOpener.openUri.
            if ("file".equals(uri.getScheme()) || uri.getScheme() == null || path != null && new File(path).exists()) {
                openedWithFile = true;
                pendingFilePath = path;
                // The browser that is opened will open pendingFilePath once it is created, as
                // openedWithFile says.
                drawerController.openInternalStorage();
            } else {
                FileOpener.openUri(uri, this);
            }
        }
    }

    private void readPickRequest(Intent intent) {
        // A null intent is treated as having no action.
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action)
                || RingtoneManager.ACTION_RINGTONE_PICKER.equals(action)) {
            pickMode = true;
            pickerActive = true;
            // pickMode and pickerActive are never reset here; they stay set as long as this
            // instance lives.
            intentInfo.ringtonePicker = RingtoneManager.ACTION_RINGTONE_PICKER.equals(action);
            // EXTRA_ALLOW_MULTIPLE tells whether the calling app accepts several files.
            createLinkEnabled = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }
    }

    @Override
    public void onBackPressed() {
        // While the drawer is open, back only closes it; the screen is left untouched.
        if (drawerController.drawer != null && drawerController.drawer.isDrawerOpen()) {
            drawerController.drawer.closeDrawer();
            return;
        }
        drawerController.handleBack();
    }

    /**
     * Goes back one screen; with no screen left to go back to, the app closes.
     */
    public void popBackStack() {
        FragmentManager fm = getSupportFragmentManager();
        // A screen is popped only while more than one entry is stacked: with 3 entries back gives
        // 2, and at 1 the activity finishes.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    /**
     * The fragment shown in content_frame.
     */
    public Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The file browser when it is the fragment shown, else null.
     */
    public FileBrowserFragment getFileBrowserFragment() {
        Fragment fragment = getCurrentFragment();
        // instanceof is false for null, so no fragment in content_frame also gives null.
        return fragment instanceof FileBrowserFragment ? (FileBrowserFragment) fragment : null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_toolbar, menu);
        // Called on every inflation, so a rebuilt menu gets fresh listeners.
        wireSearch(menu.findItem(R.id.search));
        return true;
    }

    /**
     * The toolbar's search field: a submitted name is searched below the folder shown; closing the
     * field (or a rebuilt menu) ends the search.
     */
    private void wireSearch(MenuItem item) {
        ((SearchView) item.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Searches only on submit; returning true stops the SearchView's default handling.
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                // Typing does not search; false leaves the text change to the SearchView's default
                // handling.
                return false;
            }
        });
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // true lets the field expand.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the field clears the criteria and refreshes the list; true lets the
                // collapse go ahead.
                closeSearch();
                return true;
            }
        });
    }

    /**
     * Searches the browser's folder for a name, in its subfolders too while deepSearch is on.
     */
    public void search(String query) {
        FileBrowserFragment browser = getFileBrowserFragment();
        if (browser == null) {
            return;
        }
        // Criteria are created only when none exist yet; existing criteria are kept and only their
        // recursive flag is updated.
        if (browser.getCurrentState().searchCriteria == null) {
            browser.getCurrentState().searchCriteria = new SearchCriteria(query);
        }
        browser.getCurrentState().searchCriteria.setRecursive(deepSearch);
        // Called after the criteria are set, so they are in place when the query is handed on.
        reloadReceiver.updatePath(query);
    }

    /**
     * The folder actions show only while a browser is shown; paste only while files wait for it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Both are needed: the mode flag and a browser that is actually shown in content_frame.
        boolean browsing = browserMode && getFileBrowserFragment() != null;
        // Every item is hidden or shown first; the specific items below then override that.
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(browsing);
        }
        MenuItem hidden = menu.findItem(R.id.hiddenitems);
        if (hidden != null) {
            hidden.setChecked(showHidden);
        }
        menu.findItem(R.id.deepSearch).setChecked(deepSearch);
        // extract acts on the zip browsed inside
        menu.findItem(R.id.extract).setVisible(browsing
                && getFileBrowserFragment().getCurrentState() instanceof ZipStorage);
        // Outside a browser, paste stays hidden by the loop above; inside one, DrawerController
        // decides.
        MenuItem paste = menu.findItem(R.id.paste_option);
        if (paste != null && browsing) {
            drawerController.updatePasteVisibility(paste);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled here and not in DrawerController, since the flag lives in this activity.
        if (item.getItemId() == R.id.deepSearch) {
            // a search shown runs again with the new setting
            deepSearch = !deepSearch;
            item.setChecked(deepSearch);
            FileBrowserFragment browser = getFileBrowserFragment();
            if (browser != null && browser.hasSearch()) {
                search(browser.getCurrentState().searchCriteria.getQuery());
            }
            return true;
        }
        // Every other item goes to DrawerController, which can fall back to handleMenuItem.
        return drawerController.handleToolbarAction(item);
    }

    /**
     * The default handling of a toolbar item DrawerController does not act on.
     */
    public boolean handleMenuItem(MenuItem item) {
        // Gives DrawerController access to the superclass handling, which only this class can call
        // through super.
        return super.onOptionsItemSelected(item);
    }

    public void setToolbarTitle(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /**
     * Same as setToolbarTitle.
     */
    public void setTitleText(String title) {
        setToolbarTitle(title);
    }

    public void setSubtitleText(String subtitle) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setSubtitle(subtitle);
        }
    }

    /**
     * Whether the toolbar offers the folder actions.
     */
    public void setBrowserMode(boolean browserMode) {
        this.browserMode = browserMode;
        // The menu is rebuilt, so onPrepareOptionsMenu runs again with the new mode.
        supportInvalidateOptionsMenu();
    }

    /**
     * Same as setBrowserMode.
     */
    public void setToolbarOption(boolean browserMode) {
        setBrowserMode(browserMode);
    }

    /**
     * Locks the drawer closed while the current screen wants it off; it unlocks again when that
     * screen is left.
     */
    public void setDrawerEnabled(boolean enabled) {
        // Disabling records the current fragment and enabling clears it, so the back-stack
        // listener knows which screen to wait for.
        drawerDisabledBy = enabled ? null : getCurrentFragment();
        // Without a built drawer layout, only the record above is kept.
        DrawerLayout layout = drawerController.drawer == null ? null : drawerController.drawer.getDrawerLayout();
        if (layout != null) {
            layout.setDrawerLockMode(enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * Ends the search in the browser and shows the folder again.
     */
    public void closeSearch() {
        FileBrowserFragment browser = getFileBrowserFragment();
        if (browser != null) {
            // The criteria are cleared first, so the refresh shows the folder's contents instead
            // of search results.
            browser.getCurrentState().searchCriteria = null;
            browser.refreshList(false, true);
        }
    }

    /**
     * Opens a local file with its viewer.
     */
    public void openFile(String path) {
        FileOpener.openFile(new File(path), this);
    }

    /**
     * The folder chooser's result, by the chooser's tag: the FTP screen's shared folder, the folder
     * the kept compression (COMPRESS_FILE_TAG) writes its zip to, or, for an archive's uri
     * (FileDialogs.showExtractFolderChooser), the folder the archive is extracted to.
     */
    @Override
    public void onFolderSelection(FolderChooserDialog dialog, File folder) {
        // The dialog's tag selects the case, and any tag other than the two names is read as an
        // archive uri.
        if ("FTP_SHARE_FILE_TAG".equals(dialog.getTag())) {
            Fragment fragment = getCurrentFragment();
            if (fragment instanceof FtpFragment) {
                ((FtpFragment) fragment).setFtpRoot(folder);
            }
        } else if ("COMPRESS_FILE_TAG".equals(dialog.getTag())) {
            FileBrowserFragment browser = getFileBrowserFragment();
            // The request is used only while a browser is shown; it is then compressed into the
            // chosen folder.
            if (pendingArchiveRequest != null && browser != null) {
                FileActions.startArchiveService(browser, pendingArchiveRequest.files, pendingArchiveRequest.title,
                        pendingArchiveRequest.targetFolder, ArchiveExtractIntentService.localFile(folder));
            }
            // Cleared in every case, so a later chooser does not reuse a stale request.
            pendingArchiveRequest = null;
        } else {
            // Null when the tag does not resolve to an archive on the device's storage.
            SFile archive = ArchiveExtractIntentService.archiveFromUri(dialog.getTag());
            // not on the device's storage: a document of the USB stick shown, read from the stick
            FileBrowserFragment browser = getFileBrowserFragment();
            // The document lookup runs only when no archive was found and a browser is shown, and
            // it is resolved against that browser's current storage.
            SFile document = archive != null || browser == null ? null
                    : ArchiveExtractIntentService.documentFromUri(dialog.getTag(), browser.getCurrentState());
            if (archive != null) {
                // A local archive is extracted with the default tab as its storage.
                drawerController.extractArchive(archive, ArchiveExtractIntentService.localFile(folder),
                        StorageTabs.defaultTab());
            } else if (document != null) {
                // The document is read through the browser's current storage.
                drawerController.extractArchive(document, ArchiveExtractIntentService.localFile(folder),
                        browser.getCurrentState());
            }
        }
    }

    /**
     * Dismissing the chooser does nothing, so pendingArchiveRequest stays set until the next
     * selection.
     */
    @Override
    public void onFolderChooserDismissed(FolderChooserDialog dialog) {
    }
}
