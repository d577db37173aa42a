/*
 * Shows one folder of a storage tab as a list or grid, and handles navigation, selection, search,
 * breadcrumbs and the events that change the listing. A stack of file-system states holds the
 * current tab on top, and each tab carries its own history, listing cache and optional search
 * criteria. Navigation goes through loadFolder or loadFolderWithCallback, which cancel any running
 * FileListLoader and start a new one. showFileList takes a loaded list, records history, rebuilds
 * the layout manager, adapter and decorations, and restores the scroll position saved for that
 * path. EventBus events arrive only between onStart and onStop, and the "loadlist" broadcast only
 * between onResume and onPause.
 */
package com.cv.filemanager.browser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.cv.filemanager.R;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.adapter.FileListAdapter;
import com.cv.filemanager.adapter.FolderScope;
import com.cv.filemanager.smb.DrawerController;
import com.cv.filemanager.smb.MimeTypes;
import com.cv.filemanager.database.BrowserHistory;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SMBConnection;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.exceptions.SAFPermissionException;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.BackNavigationEvent;
import com.cv.filemanager.filemanager.BookmarkManager;
import com.cv.filemanager.filemanager.DeviceStack;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.FileEvent;
import com.cv.filemanager.filemanager.FileListLoader;
import com.cv.filemanager.filemanager.FileTasks;
import com.cv.filemanager.filemanager.MediaScanFinishedEvent;
import com.cv.filemanager.filemanager.OptionFlags;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.ScrollToFileEvent;
import com.cv.filemanager.filemanager.SelectionActionCallback;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.filemanager.ViewModeBehaviorHelper;
import com.cv.filemanager.filemanager.media.MediaStoreDevice;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.filemanager.root.RootFileSystem;
import com.cv.filemanager.operation.ArchiveExtractIntentService;
import com.cv.filemanager.operation.CloudDownloadIntentService;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.DocumentFileManager;
import com.cv.filemanager.startup.AppInitializer;
import com.cv.filemanager.startup.AppStartup;
import com.cv.filemanager.utils.FileDialogUtils;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.view.DividerDecoration;
import com.cv.filemanager.view.FastScroller;
import com.cv.filemanager.view.SmbConnectionDialog;
import com.cv.filemanager.view.thumbnail.ThumbnailAdapter;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FileBrowserFragment extends Fragment implements SmbConnectionDialog.ConnectionListener {

    static {
        // Runs once, when the class is first loaded, before any instance is built.
        AppInitializer.init();
    }

    /**
     * The listing now on screen; the FileListAdapter built in showFileList gets this same list
     * object, and scroll-to-file and refreshChangedFiles search it.
     */
    public ArrayList<SFile> files;
    /**
     * Counts shown in the subtitle by updateStatus; they are saved and restored across recreation,
     * and nothing in this class recomputes them.
     */
    public int fileCount;
    public int folderCount;
    public boolean showLastModified;
    public HorizontalScrollView breadcrumbScrollView, toolbarScrollView;
    public MainActivity mainActivity;
    public BitmapDrawable folderIcon;
    public BitmapDrawable fileIcon;
    public SwipeRefreshLayout refreshLayout;
    public LinearLayout breadcrumbLayout, breadcrumbContainer;
    public boolean showDividers;
    public Resources resources;
    public FileListAdapter adapter;
    /**
     * Saved under "DASHBOARD_AS_BACK_FRAG" and read back in restoreFromBundle.
     */
    public boolean dashboardAsBack = false;
    public FileActions fileActions;
    /**
     * Filled lazily by the isXxxLayout checks on first use and kept after that, so a view-mode
     * change takes effect only if this is reset to null.
     */
    public ViewModeBehaviorHelper.ViewMode viewMode;
    StickyRecyclerHeadersDecoration stickyHeadersDecoration;
    public FileDialogUtils fileDialogUtils;
    public int selectionTint;
    public boolean showFullName;
    public ActionMode actionMode;
    public ActionMode.Callback actionModeCallback;
    private FastScroller fastScroller;
    int accentColor;
    LinearLayoutManager linearLayoutManager;
    GridLayoutManager gridLayoutManager;
    /**
     * True while the sticky-header and divider decorations have been removed and not yet added
     * again; grid layouts leave it true so the next list layout adds them.
     */
    boolean decorationsPending;
    /**
     * True after each new list is shown, until the first touch on the list or scroller handle
     * clears item animations once.
     */
    boolean scrollPending;
    FileBrowserFragment self;
    /**
     * Scroll positions keyed by folder path, each a Bundle with "index" (first visible item) and
     * "top" (that row's pixel offset).
     */
    HashMap<String, Bundle> scrollPositions;
    /**
     * The folder load in progress; loadFolder and loadFolderWithCallback cancel it before starting
     * the next one, so only the newest load is left running.
     */
    FileListLoader loadTask;
    /**
     * When true, an empty result still shows the list instead of the empty view.
     */
    public boolean showingResults = false;
    /**
     * Open tabs; the top entry is the current state, and an empty stack makes getCurrentState fall
     * back to a new internal-storage state.
     */
    DeviceStack stateStack;
    DividerDecoration dividerItemDecoration;
    View emptyView;
    DisplayMetrics displayMetrics;
    /**
     * Read from the "columns" preference; -1 or 0 means the column count comes from
     * FileManagerUtils.getGridColumnCount.
     */
    public int columnCount;
    public boolean selectionMode;
    public boolean showHidden;
    public ThumbnailAdapter rowAdapter;
    public RecyclerView recyclerView;
    public SharedPreferences prefs;
    private Bitmap placeholderBitmap;
    public boolean circularImages;
    public boolean showThumbs;
    private BroadcastReceiver reloadReceiver;
    public boolean showFileSize = true;
    public boolean showFolderSize = false;
    private View rootView;

    /**
     * Carries a request code and a path as one EventBus event; the handler below uses index as the
     * activity request code.
     */
    public static class IndexedPath {

        public String path;
        public int index;

        public IndexedPath(int i, String pathString) {
            index = i;
            path = pathString;
        }
    }


    /**
     * Builds the state that must exist before onCreate: an empty scroll-position map, an empty tab
     * stack, and a receiver that reloads the folder when a "loadlist" broadcast arrives.
     */
    public FileBrowserFragment() {
        new ArrayList<SFile>();
        scrollPositions = new HashMap<>();
        self = this;
        decorationsPending = false;
        scrollPending = true;
        reloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                reloadView();
            }
        };
        stateStack = new DeviceStack();
    }

    /**
     * Refreshes the subtitle with the current folder and file counts and redraws the breadcrumbs
     * for the current tab.
     */
    private void updateStatus() {

        showFolderStatus(getCurrentState(), isAtSearchLocation(), folderCount, fileCount);

    }

    /**
     * Each of these three layout methods makes a new ThumbnailAdapter, sets the cached layout
     * manager without resetting it, and clears adapter so showFileList builds a fresh one.
     */
    void applyGridLayout() {
        rowAdapter = new ThumbnailAdapter(getActivity(), showThumbs, !isListLayout());
        recyclerView.setLayoutManager(getGridLayoutManager(false));
        adapter = null;
    }

    void rebuildGridAdapter() {
        rowAdapter = new ThumbnailAdapter(getActivity(), showThumbs, !isListLayout());
        recyclerView.setLayoutManager(getGridLayoutManager(false));
        adapter = null;
    }

    /**
     * Uses the cached LinearLayoutManager, which showFileList then needs for restoring the scroll
     * position.
     */
    void applyListLayout() {
        rowAdapter = new ThumbnailAdapter(getActivity(), showThumbs, !isListLayout());
        recyclerView.setLayoutManager(getLinearLayoutManager(false));
        adapter = null;
    }

    /**
     * The scroll position is saved before the reload so showFileList can put the list back where
     * it was, and cached thumbnails are dropped so changed files draw anew.
     */
    public void reloadView() {

        saveScrollPosition();

        rowAdapter.clearCache();
        reloadList(true);
    }

    /**
     * Picks the state from the saved bundle first, then from the fragment arguments, then a new
     * internal-storage state; whichever wins is moved to the top of the tab stack.
     */
    public AbstractFileSystem restoreState(Bundle savedInstanceState) {

        AbstractFileSystem state = null;

        if (savedInstanceState != null) {
            state = savedInstanceState.getParcelable("FILE_SYSTEM_STATE");
        } else if (getArguments() != null) {
            state = getArguments().getParcelable("FILE_SYSTEM_STATE");
        }

        if (state == null) {
            state = createDefaultState();
        }
        replaceState(state);
        return state;
    }

    /**
     * Sticky, so flags posted before registration are still delivered. Preferences are reread only
     * if hidden, sizes or dividers is set, and the folder then reloads without a new history
     * entry.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void applyChanges(OptionFlags flags) {

        // Removing the sticky event means a later re-registration in onStart does not apply the
        // same flags again.
        EventBus.getDefault().removeStickyEvent(flags);

        if (flags.hidden || flags.sizes || flags.dividers) {

            showHidden = prefs.getBoolean("showHidden", false);

            showFileSize = prefs.getBoolean("showFileSize", true);
            showFolderSize = prefs.getBoolean("showFolderSize", false);

            showFullName = prefs.getBoolean("show_full_name", false);


            showDividers = prefs.getBoolean("showDividers", true);

            // The cached listing of the current folder is dropped so the loader reads it again
            // with the new settings.
            getCurrentState().cache.remove(getHistory().getCurrentFile());
            refreshList(false, true);
        }

    }

    /**
     * A file reached through a link shows and matches by its linked path; an empty linked path
     * falls back to the plain path.
     */
    public String getDisplayPath(SFile file) {
        String displayPath = file.getLinkedPath();
        if (TextUtils.isEmpty(displayPath)) {
            displayPath = file.getPath();
        }
        return displayPath;
    }


    /**
     * Makes the state current on the stack and then loads the folder at the head of its history.
     */
    public void setCurrentState(AbstractFileSystem state) {
        replaceState(state);
        loadState(state);
    }

    /**
     * Asks for a new name, prefilled with the current one, and renames through FileTasks; an empty
     * field shows an error on the input layout but does not block the positive button.
     */
    public void showRenameDialog(final SFile file) {

        LayoutInflater inflater = (LayoutInflater) mainActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_input, null);

        MaterialStyledDialog.Builder dialog = new MaterialStyledDialog.Builder(mainActivity);

        String title = file.getName();
        dialog.setTitle(R.string.rename);
        dialog.setIcon(Integer.valueOf(R.drawable.edit_property));

        dialog.withIconAnimation(true);
        dialog.setCustomView(v);
        dialog.setHeaderDrawable(Integer.valueOf(R.drawable.rename_header));
        dialog.setPositiveText(R.string.create);
        dialog.setNegativeText(R.string.cancel);

        final TextInputLayout til = v.findViewById(R.id.t);

        AppCompatEditText et = v.findViewById(R.id.input);
        et.setText(title);

        final AppCompatEditText finalEt = et;
        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {


            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (finalEt.getText().toString().length() == 0) {

                    til.setError("Error");

                } else {

                    til.setError("");
                }

            }
        });

        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {

                     @Override
                     public void onClick(MaterialDialog dialog,
                                         DialogAction which) {


                         String newName = finalEt.getText().toString();

                         // Only the name is set on the target SFile; renameAsync gets the original
                         // file and this name carrier.
                         SFile sFile = new SFile();
                         sFile.setName(newName);


                         // The continuation runs on the UI thread, so dialogs and the toast can be
                         // shown directly from it.
                         FileTasks.renameAsync(getCurrentState(), file, sFile).continueWith(new Continuation<Boolean, Object>() {

                             @Override
                             public Object then(Task<Boolean> task) throws Exception {

                                 // A faulted task with an exception goes to ErrorReporter with the
                                 // current state; one with no exception only shows a generic
                                 // failure dialog.
                                 if (task.isFaulted()) {

                                     Exception exception = task.getError();

                                     if (exception != null) {

                                         ErrorReporter.showError(mainActivity, exception, getCurrentState());


                                     } else {

                                         FileManagerUtils.showSimpleDialog(mainActivity,
                                                 ResourceUtils.getString(R.string.failed));
                                     }


                                     return null;
                                 }

                                 Toast.makeText(mainActivity,
                                         ResourceUtils.getString(R.string.renamed) + ", " + ResourceUtils.getString(R.string.to) + " " + ResourceUtils.getString(R.string.refresh),
                                         Toast.LENGTH_SHORT).show();

                                 return null;
                             }
                         }, Task.UI_THREAD_EXECUTOR);


                     }
                 }

        );

        dialog.build().show();

    }

    /**
     * Loads whatever file is current in the state's history, using that file's own addToBackStack
     * flag.
     */
    public void loadState(AbstractFileSystem state) {

        loadFolder(state, state.history.getCurrentFile());
    }

    /**
     * Stores the first visible row and its top offset under the current path. An empty list gives
     * no child, so top becomes 0; when getCurrentPath fails, the key is the empty string.
     */
    public void saveScrollPosition() {
        View v = recyclerView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        int index = isListLayout() ? getLinearLayoutManager(false).findFirstVisibleItemPosition() : getGridLayoutManager(false).findFirstVisibleItemPosition();
        Bundle b = new Bundle();
        b.putInt("index", index);
        b.putInt("top", top);

        scrollPositions.put(getCurrentPath(), b);

    }

    public void showCreateFolderDialog() {
        // listEmpty is true when files is null or empty.
        boolean listEmpty = files == null || files.isEmpty();
        fileActions.showCreateFolderDialog(getCurrentState(), getHistory().getCurrentFile(), listEmpty);
    }

    public void showCreateFileDialog() {
        // Unlike showCreateFolderDialog, listEmpty is false when files is null.
        boolean listEmpty = files != null && files.isEmpty();
        fileActions.showCreateFileDialog(getCurrentState(), getHistory().getCurrentFile(), listEmpty);
    }

    /**
     * Falls back to the field set in onAttach or onCreate when the fragment is not attached and
     * getActivity returns null.
     */
    public MainActivity getMainActivity() {
        MainActivity a = (MainActivity) getActivity();
        if (a == null) {
            a = mainActivity;
        }
        return a;
    }

    /**
     * With a single back-stack entry the drawer selection is moved to position 1 (any failure
     * there is ignored); otherwise the activity's back stack is popped.
     */
    public void navigateBack() {
        if (mainActivity.getSupportFragmentManager().getBackStackEntryCount() == 1) {
            try {
                mainActivity.drawerController.drawer.setSelectionAtPosition(1, true);
            } catch (Exception e) {
            }
        } else {
            mainActivity.popBackStack();
        }
    }


    /**
     * Any failure while reading history, such as a missing current file, yields an empty string
     * instead of an exception.
     */
    public String getCurrentPath() {
        try {
            return getHistory().getCurrentFile().getPath();
        } catch (Exception e) {
        }

        return "";

    }

    /**
     * Builds an internal-storage device at the drawer's default path, named with the
     * internal_memory string, and returns its tab from StorageTabs.
     */
    public AbstractFileSystem createDefaultState() {
        String defaultPath;
        defaultPath = mainActivity.drawerController.getDefaultPath();
        String title = SFMApp.getInstance().getString(R.string.internal_memory);
        UniqueStorageDevice internal = new UniqueStorageDevice(SType.INTERNAL,
                defaultPath, null);
        internal.setName(title);
        return StorageTabs.getOrCreateTab(internal);
    }

    /**
     * The fallback state is created on each call while the stack is empty and is not pushed onto
     * it.
     */
    public AbstractFileSystem getCurrentState() {

        AbstractFileSystem current = stateStack.peek();
        return current == null ? createDefaultState() : current;

    }

    public BrowserHistory getHistory() {
        return getCurrentState().history;
    }

    /**
     * Back is handled in priority order: clear the selection, then step out of a search, then step
     * back in the tab's history or leave the tab.
     */
    public void handleBack() {

        if (selectionMode) {

            adapter.setAllSelected(false);

        } else if (hasSearch()) {
            // At the search's own location back closes the search; deeper inside it, one history
            // step is popped, and landing back on the search location reruns the search instead of
            // listing the plain folder.
            if (isAtSearchLocation()) {
                mainActivity.closeSearch();
            } else {
                SFile backLoc = getHistory().popHistory();
                if (getCurrentState().searchCriteria.getLocation().equals(getHistory().getCurrentFile())) {
                    rerunSearch();
                } else {
                    navigateTo(backLoc);
                }
            }
        } else {
            // The storage's root stays in its tab's history, so the storage opens at it again.
            navigateTo(getHistory().getStateSize() > 1 ? getHistory().popHistory() : null);
        }
    }

    /**
     * Runs after onCreate and onCreateView, so prefs, resources, recyclerView and refreshLayout
     * are already set; it builds fresh layout managers and either restores the saved listing or
     * loads the current state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(false);

        findEmptyView();


        showHidden = prefs.getBoolean("showHidden", false);
        showFullName = prefs.getBoolean("show_full_name", false);
        prefs.getBoolean("coloriseIcons", true);

        placeholderBitmap = BitmapFactory.decodeResource(resources, R.drawable.folder);
        new BitmapDrawable(resources, placeholderBitmap);
        fileIcon = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.file));
        new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.imagefile));


        rowAdapter = new ThumbnailAdapter(getActivity(), showThumbs, !isListLayout());
        recyclerView.setHasFixedSize(true);

        // Example: the default "-1" means automatic columns in getGridLayoutManager, and "3" gives
        // three columns.
        columnCount = Integer.parseInt(prefs.getString("columns", "-1"));

        // Only list layouts get the divider decoration here; showFileList later replaces it
        // together with the sticky headers.
        if (!isListLayout()) {
            recyclerView.setLayoutManager(getGridLayoutManager(true));
        } else {
            recyclerView.setLayoutManager(getLinearLayoutManager(true));

            dividerItemDecoration = new DividerDecoration(getActivity(), DividerDecoration.VERTICAL, false, showDividers);

            recyclerView.addItemDecoration(dividerItemDecoration);

        }
        getActivity().getLayoutInflater().inflate(R.layout.progress_dialog, null);
        refreshLayout.setColorSchemeColors(accentColor);

        RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);

        if (savedInstanceState != null) {
            restoreFromBundle(savedInstanceState);
        } else {
            loadState(getCurrentState());
        }

    }

    /**
     * The hosting context is cast to MainActivity, so attaching to another activity type throws
     * ClassCastException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mainActivity = (MainActivity) context;
        mainActivity.setBrowserMode(true);


    }

    /**
     * Reads the preferences the list needs, creates the helpers for file actions and selection
     * mode, and, only on a fresh start, builds the initial tab from the arguments or the default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainActivity = (MainActivity) getActivity();


        fileActions = new FileActions(this);
        actionModeCallback = new SelectionActionCallback(this);

        fileDialogUtils = SFMApp.getInstance().getFileDialogUtils();


        // A retained instance keeps files, the tab stack and scroll positions across configuration
        // changes; restoreFromBundle relies on files surviving to redraw without reloading.
        setRetainInstance(true);


        accentColor = FileManagerUtils.getAccentColor();

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        prefs.getInt("hidemode", 0);

        prefs.getBoolean("showPermissions", false);

        showFileSize = prefs.getBoolean("showFileSize", true);
        showFolderSize = prefs.getBoolean("showFolderSize", false);
        showDividers = prefs.getBoolean("showDividers", true);
        circularImages = prefs.getBoolean("circularimages", true);
        showLastModified = prefs.getBoolean("showLastModified", true);


        if (savedInstanceState == null) {
            restoreState(null);
        }

        AppStartup.start();

    }


    /**
     * Inflates the layout and binds the views through initViews; prefs is read again when null
     * because the thumbnail setting is needed before onActivityCreated builds the
     * ThumbnailAdapter.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_main, container, false);


        mainActivity = (MainActivity) getActivity();


        fileActions = new FileActions(this);


        fileDialogUtils = SFMApp.getInstance().getFileDialogUtils();

        initViews(rootView);


        setRetainInstance(true);

        if (prefs == null) {
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        }

        showThumbs = prefs.getBoolean("showThumbs", true);

        resources = getResources();
        resources.getString(R.string.folder);
        folderIcon = new BitmapDrawable(resources, BitmapFactory.decodeResource(resources, R.drawable.folder));


        getMainActivity().setBrowserMode(true);
        return rootView;


    }

    /**
     * Clears Glide's memory cache and empties the tab stack when the fragment is finally
     * destroyed.
     */
    @Override
    public void onDestroy() {
        Glide.get(getActivity()).clearMemory();
        super.onDestroy();

        DeviceStack sm = stateStack;
        if (sm != null) {
            sm.clear();

        }


    }


    @Override
    public void onDetach() {
        Glide.get(getActivity()).clearMemory();
        super.onDetach();

    }


    /**
     * A finished media scan drops the cached listing and reloads the current folder without adding
     * history.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MediaScanFinishedEvent event) {
        getCurrentState().cache.remove(getHistory().getCurrentFile());
        refreshList(false, true);
    }

    /**
     * Sticky so a back request posted while the fragment was stopped is still handled; it is
     * removed so it pops only once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onNewEvent(final BackNavigationEvent message) {
        EventBus.getDefault().removeStickyEvent(message);

        try {
            mainActivity.popBackStack();
        } catch (Exception e) {

        }

    }

    /**
     * The new device's tab is pushed on top of the stack and becomes the current state, but
     * nothing is loaded here.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNewStorageDeviceAdded(final StorageDialogs.StorageDeviceHolder message) {

        EventBus.getDefault().removeStickyEvent(message);
        try {
            stateStack.push(StorageTabs.getOrCreateTab(message.device));
        } catch (Exception e) {

        }
    }

    /**
     * Unregistering here matches the registration in onResume, so the reload receiver is active
     * only while the fragment is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();

        getActivity().unregisterReceiver(reloadReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        // From Android 14 a receiver of the app's own broadcasts must say it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(reloadReceiver, new IntentFilter(
                    "loadlist"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(reloadReceiver, new IntentFilter(
                    "loadlist"));
        }

        {
            // The drawer, when present, marks the entry that belongs to the current tab.
            DrawerController drawerController = mainActivity.drawerController;
            if (drawerController != null) {

                drawerController.highlightCurrentItem(getCurrentState());
            }
        }


    }

    /**
     * Saves the scroll position, counts, current state, selection and flags only when the list
     * view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (recyclerView != null) {

            // If the layout manager lookup throws, for example because it is still null, the saved
            // index stays 1 and top 0.
            int index = 1;
            View v = null;

            try {


                if (isListLayout()) {
                    index = linearLayoutManager.findFirstVisibleItemPosition();
                    v = recyclerView.getChildAt(0);
                } else {
                    index = gridLayoutManager.findFirstVisibleItemPosition();
                    v = recyclerView.getChildAt(0);
                }


            } catch (Exception e) {

            }

            int top = (v == null) ? 0 : v.getTop();
            outState.putInt("index", index);
            outState.putInt("top", top);

            outState.putInt("folder_count", folderCount);
            outState.putInt("file_count", fileCount);
            outState.putParcelable("FILE_SYSTEM_STATE", getCurrentState());

            if (selectionMode) {
                ArrayList<Integer> selPos = adapter.getSelectedPositions();
                // Selections of 1000 or more items are not written; "selection" is saved as false
                // so restore leaves selection mode off.
                if (selPos.size() < 1000) {
                    outState.putIntegerArrayList("position", selPos);
                    outState.putBoolean("selection", selectionMode);
                } else {
                    outState.putBoolean("selection", false);
                }

            }

            outState.putBoolean("results", showingResults);
            outState.putBoolean("DASHBOARD_AS_BACK_FRAG", dashboardAsBack);

        }
    }

    /**
     * Registering in onStart and unregistering in onStop means sticky events posted while stopped
     * arrive at the next onStart.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A storage needs a document-tree grant (42: write access to the SD card at path; 421: the
     * tree of the USB device in SFMApp.pendingUsbDeviceId): the system's folder picker is shown,
     * and its answer goes to DrawerController.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(IndexedPath grantRequest) {
        EventBus.getDefault().removeStickyEvent(grantRequest);
        if (grantRequest.index == 42) {
            // The path is kept in SFMApp.pendingWriteTarget before the picker opens, since only
            // the request code comes back with the result.
            SFMApp.pendingWriteTarget = grantRequest.path;
        }
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), grantRequest.index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for any other request code go to the superclass so other handlers still receive
        // them.
        if (requestCode == 42) {
            DrawerController.onWriteAccessResult(getActivity(), data, resultCode);
        } else if (requestCode == 421) {
            DrawerController.onUsbTreeResult(getActivity(), data, resultCode);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    void findEmptyView() {
        emptyView = rootView.findViewById(R.id.emptyv);
    }

    /**
     * The three layout checks share the same lazily cached viewMode, so exactly the mode
     * ViewModeBehaviorHelper returned is tested.
     */
    public boolean isSmallGridLayout() {
        if (viewMode == null)
            viewMode = ViewModeBehaviorHelper.getViewMode(this);
        return ViewModeBehaviorHelper.isGalleryMode(viewMode);
    }

    public boolean isLargeGridLayout() {
        if (viewMode == null)
            viewMode = ViewModeBehaviorHelper.getViewMode(this);
        return ViewModeBehaviorHelper.isGridMode(viewMode);
    }

    public boolean isListLayout() {
        if (viewMode == null)
            viewMode = ViewModeBehaviorHelper.getViewMode(this);
        return ViewModeBehaviorHelper.isListMode(viewMode);
    }

    /**
     * Media-store and root tabs are recognised by class; FileEvent handling reloads these instead
     * of patching the adapter.
     */
    public boolean isMediaStoreState() {
        return (getCurrentState() instanceof MediaStoreDevice);
    }

    public boolean isRootState() {
        return (getCurrentState() instanceof RootFileSystem);
    }

    public boolean hasSearch() {
        return (getCurrentState().searchCriteria != null);
    }

    /**
     * True only when a search exists and the history's current file equals the search's location.
     */
    public boolean isAtSearchLocation() {
        boolean isAtLoc = hasSearch() && getCurrentState().searchCriteria.getLocation().equals(getHistory().getCurrentFile());
        return isAtLoc;
    }

    /**
     * Lists the search location again with the stored criteria, so the results replace the plain
     * folder listing.
     */
    public void rerunSearch() {

        self.loadFolderWithCallback(getCurrentState().searchCriteria, getCurrentState().searchCriteria.getLocation());
    }

    /**
     * An empty tab title shows the app name instead.
     */
    public void updateTitle() {
        String title = getCurrentState().getTitle();

        if (TextUtils.isEmpty(title)) {
            mainActivity.setTitleText(getString(R.string.app_name));
        } else {
            mainActivity.setTitleText(title);
        }
    }

    /**
     * Item animations are cleared at most once per lock; afterwards animationsLocked stays true
     * and the loop is skipped.
     */
    public void clearItemAnimations() {
        if (!adapter.animationsLocked) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                View view = recyclerView.getChildAt(i);
                if (view != null)
                    view.clearAnimation();
            }
        }

        adapter.animationsLocked = true;
    }

    /**
     * Remote files downloaded to be picked go back to the app that asked for them; those
     * downloaded to be compressed go on to the compress dialog as the local copies.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(CloudDownloadIntentService.DownloadFinishedEvent event) {
        // Only the first local file is returned to the calling app. Events for other actions, or
        // failed ones, stay sticky.
        if ("FILE_RETURN_INTENT_ACTION".equals(event.request.action) && event.request.isSuccess()) {
            EventBus.getDefault().removeStickyEvent(event);
            FileActions.setPickedFile(mainActivity, event.request.localFiles.get(0));
        } else if ("FILE_COMPRESS_ACTION".equals(event.request.action) && event.request.isSuccess()) {
            EventBus.getDefault().removeStickyEvent(event);
            ArrayList<SFile> local = new ArrayList<>();
            for (File f : event.request.localFiles) {
                local.add(ArchiveExtractIntentService.localFile(f));
            }
            FileActions.showCompressDialog(this, local);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FileEvent fileEvent) {


        // Events that arrive before any adapter exists are dropped.
        if (adapter != null && fileEvent != null) {

            // In root and media-store tabs, changes trigger a full reload; in other tabs, changed,
            // deleted and created files are patched into the adapter one by one.
            if (fileEvent.getType() == FileEvent.FileEventType.MODIFIED) {
                if (isRootState() || isMediaStoreState()) {
                    refreshList(false, true);

                } else
                    adapter.replaceFile(fileEvent.getFile(), fileEvent.getDestination());


            } else if (fileEvent.getType() == FileEvent.FileEventType.DELETED) {
                // Deletions are removed from the adapter directly in every kind of tab.
                adapter.removeFile(fileEvent.getFile());


            } else if (fileEvent.getType() == FileEvent.FileEventType.CREATED) {
                if (isRootState() || isMediaStoreState()) {
                    refreshList(false, true);
                } else {
                    adapter.addFile(fileEvent.getFile());
                }

            }


        }

    }

    /**
     * Runs on a background thread, so the cache removal and reload are posted to the UI thread;
     * the sticky event is removed only after a 600 ms pause.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(CopyIntentService.CopyFinishedEvent event) {
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getCurrentState().cache.remove(getHistory().getCurrentFile());
                reloadList(false);
            }
        });
        FileManagerUtils.sleepMillis(600);
        EventBus.getDefault().removeStickyEvent(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ScrollToFileEvent event) {
        try {
            if (event.file != null && files.indexOf(event.file) >= 0) {
                // Sticky headers are decorations, not rows, so the file's index is its position.
                recyclerView.smoothScrollToPosition(files.indexOf(event.file));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Always reloads the current tab's current folder through loadState.
     */
    public void reloadList(boolean hideCurrentDialog) {

        loadState(getCurrentState());
    }

    /**
     * The scroll position is saved first; addToBackStack is written onto the current history file
     * before it loads, so false reloads without a new history entry.
     */
    public void refreshList(boolean addToBackStack, boolean forced) {
        saveScrollPosition();
        navigateState(getCurrentState(), addToBackStack);
    }

    /**
     * Clears the list, if one is showing, and shows zero counts while a new load runs; any
     * exception here is ignored.
     */
    public void resetListView(AbstractFileSystem state) {
        updateTitle();
        try {
            if (files != null && !files.isEmpty() && adapter != null) {
                files.clear();
                adapter.notifyDataSetChanged();
            }
            showFolderStatus(getCurrentState(), isAtSearchLocation(), 0, 0);
        } catch (Exception e) {
        }
    }

    /**
     * The manager is cached; passing true forces a new one, which onActivityCreated does on each
     * view creation.
     */
    public LinearLayoutManager getLinearLayoutManager(boolean requiresReset) {
        if (requiresReset || linearLayoutManager == null) {
            linearLayoutManager = new LinearLayoutManager(getActivity());
        }

        return linearLayoutManager;
    }

    /**
     * Column count example: columnCount 4 gives four columns, while -1 or 0 asks FileManagerUtils
     * for a count that suits the screen.
     */
    public GridLayoutManager getGridLayoutManager(boolean requiresReset) {
        if (requiresReset || gridLayoutManager == null) {
            int columns = this.columnCount;
            if (columns != -1 && columns != 0) {
                gridLayoutManager = new GridLayoutManager(getActivity(), this.columnCount);
            } else {
                gridLayoutManager = new GridLayoutManager(getActivity(), FileManagerUtils.getGridColumnCount(getActivity()));
            }
        }
        return gridLayoutManager;
    }


    /**
     * A non-null argument only selects this branch: the history's current file is what loads, with
     * addToBackStack false so showFileList adds no entry.
     */
    public void navigateTo(SFile file) {
        if (file != null) {
            SFile theFile = getHistory().getCurrentFile();
            theFile.addToBackStack = false;
            loadFolder(getCurrentState(), theFile);
        } else {
            // A null argument leaves the tab: it is popped and the next tab's current file is
            // loaded, or, with no tab or file left, the fragment navigates back.
            stateStack.pop();
            if (stateStack.peek() != null) {
                SFile theFile = getHistory().getCurrentFile();
                if (theFile != null) {
                    theFile.addToBackStack = false;
                    loadFolder(getCurrentState(), theFile);
                } else navigateBack();
            } else {


                navigateBack();
            }

        }
    }

    /**
     * Moves the state to the top of the stack; an entry matched by find is removed first, so the
     * tab appears only once.
     */
    public AbstractFileSystem replaceState(AbstractFileSystem fs) {

        AbstractFileSystem state = stateStack.find(fs);

        if (state == null) {
            stateStack.push(fs);
        } else {
            stateStack.remove(state);
            stateStack.push(fs);
        }

        return fs;
    }

    /**
     * Restores the scroll position under the current path, the counts and the results flag, then
     * redraws the surviving list or loads the saved state when there is none.
     */
    void restoreFromBundle(Bundle savedInstanceState) {

        Bundle state = new Bundle();

        state.putInt("index", savedInstanceState.getInt("index"));
        state.putInt("top", savedInstanceState.getInt("top"));


        scrollPositions.put(getCurrentPath(), state);
        folderCount = savedInstanceState.getInt("folder_count", 0);
        fileCount = savedInstanceState.getInt("file_count", 0);
        showingResults = savedInstanceState.getBoolean("results");

        ArrayList<SFile> current = files;
        if (current != null) {
            showFileList(current, getHistory().getCurrentFile());
        } else {

            loadState(restoreState(savedInstanceState));
        }

        // Selection is restored only when an adapter exists and the saved flag and a non-empty
        // position list are present; otherwise selection mode is turned off.
        selectionMode = savedInstanceState.getBoolean("selection");
        ArrayList<Integer> positions = savedInstanceState.getIntegerArrayList("position");

        if (adapter != null && savedInstanceState.getBoolean("selection") && positions != null && positions.size() > 0) {
            adapter.selectItems(positions);
        } else {
            selectionMode = false;

        }

        dashboardAsBack = savedInstanceState.getBoolean("DASHBOARD_AS_BACK_FRAG", false);


    }

    /**
     * Resolve the file system state appropriate to the location of the file
     * provided.
     *
     * @param file The file to resolve a state for
     * @return The state corresponding to the given file, else the current state if none
     */
    public AbstractFileSystem resolveStateForFile(SFile file) {
        AbstractFileSystem currentState = getCurrentState();


        // Only root tabs are remapped: a file under a known storage volume switches to that
        // volume's tab, which becomes current on the stack.
        if (currentState instanceof RootFileSystem) {


            UniqueStorageDevice device = null;

            for (FolderScope volume : MimeTypes.getStorageVolumes(SFMApp.getInstance())) {

                // Example: in a root tab, a file at /storage/emulated/0/Download matches a volume
                // at /storage/emulated/0, and the first matching volume wins.
                if (getDisplayPath(file).startsWith(volume.getPath())) {
                    device = StorageTabs.deviceFromVolume(volume);
                    break;
                }

            }

            if (device != null) {
                currentState = StorageTabs.getOrCreateTab(device);

                replaceState(currentState);

            }


        }

        return currentState;

    }

    /**
     * The order matters: the action mode ends and the older load is cancelled before the new one
     * starts, so a slower stale load is not left running alongside it.
     */
    public void loadFolder(AbstractFileSystem state, SFile file) {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (loadTask != null) {
            loadTask.cancelLoad(true);
        }

        loadTask = new FileListLoader(this, state, file, null);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        DrawerController drawerController = mainActivity.drawerController;
        if (drawerController != null) {
            drawerController.highlightCurrentItem(state);
        }
        // The old list is cleared right away so stale rows are not shown while the loader works.
        resetListView(state);
    }

    /**
     * In selection mode a tap toggles the row; otherwise folders open with a new history entry and
     * files are returned, shown in a web viewer or opened.
     */
    public void openFile(SFile file, ImageView thumbnail, int position) {
        if (selectionMode) {
            adapter.toggleSelection(position, thumbnail);
        } else {

            file.addToBackStack = true;

            if (file.isDirectory()) {

                // The scroll position of the folder being left is saved so returning to it
                // restores the view.
                saveScrollPosition();

                loadFolder(resolveStateForFile(file), file);

            } else {

                // In pick mode the file goes back to the calling app instead of being opened.
                if (mainActivity.pickMode) {
                    fileActions.returnFile(file);

                } else {


                    if (FileManagerUtils.isGoogleAppsMimeType(file.getMimeType())) {

                        try {

                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // Files of these MIME types are opened as a web document addressed by
                            // the file's identity.
                            intent.setData(Uri.parse("https://docs.google.com/document/d/" + file.getIdentity()));

                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                            getActivity().startActivity(intent);


                        } catch (Exception e) {

                            e.printStackTrace();

                        }


                    } else {

                        fileActions.openFile(file);


                    }

                }

                // Every file tapped outside selection mode is added to the recent files, in pick
                // mode too.
                getMainActivity().recentFiles.add(file);

            }
        }
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Saving an SMB connection reloads the current folder so the change shows.
     */
    @Override
    public void onSave(SMBConnection smbConnection) {
        reloadList(true);
    }

    @Override
    public void onDelete(SMBConnection smbConnection) {

    }

    public void onRefreshNeeded(boolean force) {

    }

    /**
     * Rebuilds the breadcrumb bar from the tab's history; a null state or empty history leaves the
     * bar empty, and any exception is ignored.
     */
    public void renderBreadcrumbs(final AbstractFileSystem state) {
        try {
            breadcrumbLayout.removeAllViews();

            breadcrumbLayout.setMinimumHeight(breadcrumbContainer.getHeight());

            Drawable arrow = ContextCompat.getDrawable(getMainActivity(), R.drawable.ic_chevron_right_black_18dp);

            if (!(state != null && state.history != null && state.history.getStateSize() != 0)) {
                return;
            }
            LinkedList<SFile> backHistory = state.history.getAllHistory();

            final List<SFile> crumbs = new ArrayList<>();

            // The history list is reversed before the crumbs are laid out.
            for (int i = backHistory.size() - 1; i >= 0; --i) {
                crumbs.add(backHistory.get(i));
            }

            // A spacer as wide as the toolbar's left content inset lines the first crumb up with
            // the toolbar content.
            View view = new View(getMainActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(getMainActivity().toolbar.getContentInsetLeft(), ViewGroup.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(lp);
            breadcrumbLayout.addView(view);

            for (int i = 0; i < crumbs.size(); i++) {

                ImageView icon = new ImageView(getMainActivity());
                icon.setImageDrawable(arrow);

                LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lparams.gravity = Gravity.CENTER_VERTICAL;

                icon.setLayoutParams(lparams);

                AppCompatButton llbtn = new AppCompatButton(getMainActivity());

                // Names of 25 characters or more are cut to 25 and get "..." added.
                llbtn.setText(truncateName(crumbs.get(i).getName(), 25));

                llbtn.setTextColor(ContextCompat.getColor(getMainActivity(), R.color.white));
                llbtn.setTextSize(12);
                llbtn.setLayoutParams(lparams);
                llbtn.setBackgroundResource(getSelectableBackground(getMainActivity()));

                llbtn.setPadding(dpToPxByDensity(10), 0, dpToPxByDensity(10), 0);
                final int position = i;
                llbtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Tapping a crumb trims the history back to that entry, and the reload
                            // then lists it as the current folder.
                            state.history.removeUpToPath(crumbs.get(position));
                            FileBrowserFragment.this.reloadList(true);
                        } catch (Exception e) {
                        }
                    }
                });

                llbtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            // A long press copies the crumb's full path to the clipboard and
                            // confirms with a message.
                            FileBrowserFragment.this.getMainActivity().drawerController.copyToClipboard(
                                    FileBrowserFragment.this.getMainActivity(), crumbs.get(position).getPath());
                            StorageDialogs.showMessage(FileBrowserFragment.this.getActivity(),
                                    FileBrowserFragment.this.getResources().
                                            getString(R.string.copied_clipboard), null);

                        } catch (Exception e) {
                        }

                        // consumed: the click does not follow
                        return true;
                    }
                });


                breadcrumbLayout.addView(llbtn);
                // A chevron follows every crumb except the last; with three crumbs, chevrons
                // follow the first and second.
                if (crumbs.size() - i != 1) {
                    breadcrumbLayout.addView(icon);
                }
            }

            // Posted so the scroll to the end runs after the new crumbs are laid out and the
            // newest one is visible.
            breadcrumbScrollView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileBrowserFragment.this.getMainActivity().
                                drawerController.scrollToEnd(breadcrumbScrollView);
                    } catch (Exception e) {
                    }
                }
            });


        } catch (Exception e) {

        }


    }

    /**
     * Writes the flag onto the history's current file first, because showFileList reads it to
     * decide whether to add a history entry.
     */
    public void navigateState(AbstractFileSystem state, boolean shouldAddToStateStack) {

        state.history.getCurrentFile().addToBackStack = shouldAddToStateStack;

        loadFolder(state, state.history.getCurrentFile());

    }

    /**
     * Like loadFolder but passes search criteria and always uses the current tab; it neither
     * highlights the drawer nor clears the old list.
     */
    public void loadFolderWithCallback(SearchCriteria searchCriteria, SFile file) {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (loadTask != null) {
            loadTask.cancelLoad(true);
        }

        loadTask = new FileListLoader(this, getCurrentState(), file, searchCriteria);
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * A null list does nothing; otherwise history, visibility, adapter, decorations, scroll and
     * scroller are set up, and any exception is ignored.
     */
    public void showFileList(ArrayList<SFile> loadedFiles, SFile file) {

        if (loadedFiles != null) {
            try {

                // Only navigation that set addToBackStack adds the folder to history; back and
                // refresh loads set it false.
                if (file.addToBackStack) {
                    getHistory().addState(file);

                }


                // An empty folder shows the empty view and disables pull-to-refresh, unless search
                // results are showing, where the empty list stays visible.
                if (loadedFiles.size() == 0) {
                    if (!showingResults) {

                        emptyView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                        refreshLayout.setEnabled(false);
                    } else {
                        refreshLayout.setEnabled(true);

                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    refreshLayout.setEnabled(true);

                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

                files = loadedFiles;

                if (isLargeGridLayout()) {
                    rebuildGridAdapter();

                } else if (isSmallGridLayout()) {
                    applyGridLayout();

                } else {
                    applyListLayout();
                }

                // Every layout branch above sets adapter to null, so a new FileListAdapter over
                // loadedFiles is built on each call.
                if (adapter == null) {
                    adapter = new FileListAdapter(self, loadedFiles, Glide.with(this));

                } else {
                    adapter.updateFiles(files);

                }

                scrollPending = true;

                recyclerView.setAdapter(adapter);


                // The first call after decorations were added removes both, so they are never
                // added twice.
                if (!decorationsPending) {
                    recyclerView.removeItemDecoration(stickyHeadersDecoration);
                    recyclerView.removeItemDecoration(dividerItemDecoration);
                    decorationsPending = true;
                }

                // Decorations are rebuilt for list layouts only, with the sticky headers bound to
                // the new adapter; grid layouts keep them off.
                if (decorationsPending && isListLayout()) {

                    dividerItemDecoration = new DividerDecoration(getActivity(), DividerDecoration.VERTICAL, true, showDividers);

                    recyclerView.addItemDecoration(dividerItemDecoration);

                    stickyHeadersDecoration = new StickyRecyclerHeadersDecoration(adapter);
                    recyclerView.addItemDecoration(stickyHeadersDecoration);

                    decorationsPending = false;
                }

                if (showingResults == false) {
                    showingResults = false;
                }


                // The saved position is restored only when this load added no history entry, such
                // as a back step or refresh, and one was saved for this path.
                if (!file.addToBackStack && scrollPositions.containsKey(getCurrentPath())) {

                    Bundle state = scrollPositions.get(getCurrentPath());

                    if (isListLayout()) {

                        linearLayoutManager.scrollToPositionWithOffset(state.getInt("index"),
                                state.getInt("top"));

                    } else {
                        gridLayoutManager.scrollToPositionWithOffset(state.getInt("index"),
                                state.getInt("top"));
                    }
                }

                recyclerView.stopScroll();

                // The span passed is 1 for list layouts and the grid's own column count otherwise.
                fastScroller.setRecyclerView(recyclerView, isListLayout() ? 1 : getGridLayoutManager(false).getSpanCount());

                fastScroller.setOnHandleTouchedListener(new FastScroller.HandleTouchListener() {
                    @Override
                    public void onHandleTouched() {

                        if (scrollPending) {
                            if (adapter != null) {
                                clearItemAnimations();
                                scrollPending = false;

                            }
                        }

                    }
                });


                updateStatus();
            } catch (Exception e) {

            }


        }

    }

    /**
     * Converts with the screen's horizontal dpi over 160; example: xdpi 320 turns 10 dp into 20
     * px.
     */
    public int dpToPx(int dp) {
        if (displayMetrics == null) {
            displayMetrics = getResources().getDisplayMetrics();
        }
        return Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Converts with the display density, rounding half up; example: density 1.5 turns 10 dp into
     * 15 px.
     */
    public int dpToPxByDensity(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }


    /**
     * Builds a launcher shortcut that reopens the file through MainActivity; a missing state,
     * history or file, or a bookmark that gives no JSON, shows an error instead.
     */
    public void createShortcut(AbstractFileSystem state, SFile f) {
        if (state == null || state.history == null || f == null) {
            StorageDialogs.showError(mainActivity, getString(R.string.not_allowed), null);


            return;
        }

        String json = BookmarkManager.toJson(BookmarkManager.bookmarkFromFile(state, f));

        if (json == null) {
            StorageDialogs.showError(mainActivity, getString(R.string.not_allowed), null);


            return;
        }

        Intent shortcutIntent = new Intent(getActivity().getApplicationContext(),
                MainActivity.class);
        // The bookmark JSON and the action are what MainActivity reads when the shortcut starts
        // it.
        shortcutIntent.putExtra("FILE_SYSTEM_SORTCUT",
                json);
        shortcutIntent.setAction("FILE_SYSTEM_SORTCUT_ACTION");
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, f.getName());
        Parcelable icon = Intent.ShortcutIconResource.fromContext(
                getActivity(),
                R.mipmap.ic_launcher);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // The shortcut goes to the launcher as a broadcast, carrying the launch intent, the file
        // name and the app icon.
        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        getActivity().sendBroadcast(intent);
        StorageDialogs.showMessage(mainActivity, getString(R.string.shortcut_created),
                null);

    }

    /**
     * A full refresh happens on the first changed file still in the current listing; no match does
     * nothing.
     */
    public void refreshChangedFiles(ArrayList<SFile> files) {

        try {

            if (adapter != null && files != null && this.files != null) {

                for (SFile file : files) {
                    if (this.files.indexOf(file) >= 0) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }

            }


        } catch (Exception e) {
        }

    }

    /**
     * Records a pending copy or move on MainActivity for a later paste; it starts no transfer
     * itself.
     */
    public void startCopy(ArrayList<SFile> filesToCopy, boolean move) {

        if (filesToCopy.size() == 0) {
            StorageDialogs.showError(getMainActivity(),
                    ResourceUtils.getString(R.string.not_allowed), null);

            return;
        }


        if (move) {
            // Moves out of a fallback (document-based) tab first resolve the first file's
            // document; a SAFPermissionException cancels the move, while other errors are ignored.
            if (TextUtils.equals(getCurrentState().getClass().getName(),
                    FallbackFileSystem.class.getName())) {
                try {
                    DocumentFileManager.getInstance().resolveFromPath(filesToCopy.get(0).getPath());
                } catch (SAFPermissionException e) {

                    return;
                } catch (Exception e) {
                }

            } else if (getCurrentState() instanceof MediaStoreDevice) {
                StorageDialogs.showError(getMainActivity(),
                        ResourceUtils.getString(R.string.cannot_move_here), null);
                return;
            }
        }


        // The request keeps the source tab, the files and the move flag; a new call replaces any
        // earlier pending copy.
        MainActivity.pendingCopy = new CopyIntentService.CopyRequest();

        MainActivity.pendingCopy.source = getCurrentState();
        MainActivity.pendingCopy.files = filesToCopy;
        MainActivity.pendingCopy.move = move;

    }


    /**
     * Binds the list, scroller, refresh layout and breadcrumb views; it runs from onCreateView, so
     * these fields are set before onActivityCreated.
     */
    void initViews(View view) {

        view.findViewById(R.id.deepSearch);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);


        // Returning false lets the touch reach the list as usual; the first touch after a new list
        // clears item animations once.
        recyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (adapter != null) {
                    if (scrollPending) {
                        clearItemAnimations();
                        scrollPending = false;
                    }

                }

                return false;
            }

        });

        fastScroller = (FastScroller) view.findViewById(R.id.fast_scroller);

        fastScroller.setPressedHandleColor(accentColor);

        refreshLayout = view.findViewById(R.id.mSwipeRefreshLayout);
        // The pull distance is 400 px, and a refresh drops the current folder's cached listing
        // before reloading it.
        refreshLayout
                .setDistanceToTriggerSync(400);
        refreshLayout
                .setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {

                        try {

                            getCurrentState().cache.remove(getHistory()
                                    .getCurrentFile());
                        } catch (Exception e) {
                            FileManagerUtils.logDebug(e.getMessage());
                        }

                        reloadList(true);

                    }
                });


        breadcrumbLayout = view
                .findViewById(R.id.pathScroller);

        TextView breadcrumbPadder = view.findViewById(R.id.breadcrumbpadder);
        TextView toolBarPadder = view.findViewById(R.id.searchpadder);
        AppBarLayout appBarLayout = (AppBarLayout) view.findViewById(R.id.appbar);
        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.path_bar);

        breadcrumbContainer = view.findViewById(R.id.pathlayout);

        breadcrumbScrollView = view
                .findViewById(R.id.scroll);
        toolbarScrollView = view
                .findViewById(R.id.toolbar_scroll);
        breadcrumbScrollView.setSmoothScrollingEnabled(true);
        toolbarScrollView.setSmoothScrollingEnabled(true);
    }

    /**
     * The subtitle uses the format_file_summary string with the folder count first, then the file
     * count.
     */
    public void showFolderStatus(AbstractFileSystem currentState, final boolean atSearchLocation, int folderCount, int fileCount) {


        getMainActivity().setSubtitleText(getMainActivity().getResources()
                .getString(R.string.format_file_summary, folderCount, fileCount));

        renderBreadcrumbs(currentState);

    }

    /**
     * Resolves the theme's selectable background to a resource id, 0 if the attribute is missing;
     * the TypedArray is recycled after reading.
     */
    public int getSelectableBackground(Context context) {

        TypedArray outValue = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackground});
        int backgroundResource = outValue.getResourceId(0, 0);
        outValue.recycle();
        return backgroundResource;
    }


    /**
     * Empty or null names give an empty string. Example with limit 25: a 30-character name becomes
     * its first 25 characters plus "...", and a name of exactly 25 characters also gets the
     * ellipsis.
     */
    public String truncateName(String longName, int limit) {

        if (TextUtils.isEmpty(longName)) {
            return "";
        }

        if (longName.length() >= limit) {
            longName = longName.substring(0, limit) + "...";

        }


        return longName;
    }


}
