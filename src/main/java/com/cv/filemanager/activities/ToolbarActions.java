/*
 * Carries out the main activity's toolbar menu commands on the browser fragment it is given. Each
 * action reads the current setting and then either flips it directly or lets the user change it in
 * a MaterialDialog. The new value is saved through a preference or a helper class, and the browser
 * is made to redraw. Hidden-file changes go out as a sticky EventBus event instead, so a browser
 * that subscribes later still receives them.
 */
package com.cv.filemanager.activities;

import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.cv.filemanager.R;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.files.FileOpener;
import com.cv.filemanager.filemanager.OptionFlags;
import com.cv.filemanager.filemanager.SortBehaviorHelper;
import com.cv.filemanager.filemanager.StorageDialogs;
import com.cv.filemanager.filemanager.ViewModeBehaviorHelper;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The toolbar menu actions on the folder shown in a file browser (MainActivity.fileActions,
 * dispatched by DrawerController.handleToolbarAction): hidden files, recently opened files, view
 * mode and sort order.
 */
public class ToolbarActions {

    /**
     * The owning activity, whose preferences, recent-file list and options menu these actions read
     * and change.
     */
    private final MainActivity activity;

    public ToolbarActions(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Flips the "showHidden" preference (the same one the settings switch writes) and lets the
     * browser reload its list with the sticky OptionFlags event.
     */
    public void toggleHiddenFiles(FileBrowserFragment browser) {
        // The stored preference, not the activity field, supplies the current value; both are then
        // set to the flipped value so they agree.
        boolean show = !activity.preferences.getBoolean("showHidden", false);
        activity.preferences.edit().putBoolean("showHidden", show).apply();
        activity.showHidden = show;
        OptionFlags flags = new OptionFlags();
        flags.hidden = true;
        EventBus.getDefault().postSticky(flags);
        // Makes the activity rebuild its options menu after the change.
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Lists the files opened in this session, newest first; a tap opens a local file again.
     */
    public void showRecentFiles(FileBrowserFragment browser) {
        // The list is copied before reversing, so the activity's own list keeps its order. Dialog
        // positions index this reversed copy: with three files, the newest is at position 0.
        final List<SFile> files = new ArrayList<>(activity.recentFiles);
        Collections.reverse(files);
        if (files.isEmpty()) {
            StorageDialogs.showMessage(activity, activity.getString(R.string.no_recent_files), null);
            return;
        }
        List<String> names = new ArrayList<>();
        for (SFile file : files) {
            names.add(file.getName());
        }
        new MaterialDialog.Builder(activity)
                .title(R.string.menu_history)
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // position is the tapped row of the names list, which was built in the
                        // same order as files.
                        SFile file = files.get(position);
                        if (file.isLocal()) {
                            FileOpener.openFile(new File(file.getPath()), activity);
                        } else {
                            StorageDialogs.showMessage(activity, activity.getString(R.string.recent_file_not_local), null);
                        }
                    }
                })
                .show();
    }

    /**
     * List, grid or gallery, remembered for the folder shown.
     */
    public void chooseViewMode(final FileBrowserFragment browser) {
        ViewModeBehaviorHelper.ViewMode current = ViewModeBehaviorHelper.getViewMode(browser);
        new MaterialDialog.Builder(activity)
                .title(R.string.menu_view)
                .items(R.array.view_modes)
                .itemsCallbackSingleChoice(current.ordinal(), new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        // which is the dialog row and is used directly as the enum ordinal, so the
                        // view_modes array must list the modes in the enum's order.
                        ViewModeBehaviorHelper.saveViewMode(browser, ViewModeBehaviorHelper.ViewMode.values()[which], true);
                        browser.viewMode = null;
                        browser.reloadView();
                        return true;
                    }
                })
                .show();
    }

    /**
     * Name, date, size or type (the SortComparator keys), each ascending or descending; remembered
     * for the folder shown.
     */
    public void chooseSortOrder(final FileBrowserFragment browser) {
        SortBehaviorHelper.SortSetting current =
                SortBehaviorHelper.getSortSetting(browser.getHistory().getCurrentFile());
        // Each key takes two rows, ascending then descending, so the row is value * 2 plus 1 for a
        // negative attr. For example, value 2 descending gives row 5.
        int selected = current.value * 2 + (current.attr < 0 ? 1 : 0);
        new MaterialDialog.Builder(activity)
                .title(R.string.menu_sort_by)
                .items(R.array.sort_orders)
                .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        SortBehaviorHelper.SortSetting setting =
                                new SortBehaviorHelper.SortSetting(which / 2, which % 2 == 0 ? 1 : -1);
                        SortBehaviorHelper.saveSortSetting(browser, setting, true);
                        browser.refreshList(false, true);
                        return true;
                    }
                })
                .show();
    }
}
