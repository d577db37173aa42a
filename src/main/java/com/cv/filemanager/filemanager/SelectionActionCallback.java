/*
 * Drives the contextual action bar shown while files are selected in a FileBrowserFragment.
 * Creation inflates the menu and hides the items that depend on the selection. Each prepare pass
 * recolours the bar, retitles it with the selection count, and shows or hides share, open-with and
 * create-link according to what is selected. Clicks map the selected adapter positions to entries
 * of fragment.files and hand them to the fragment, its FileActions or dialogs, and destroying the
 * mode clears the fragment's selection state. Positions and files are read from the fragment on
 * every call, so they must stay in step with the adapter.
 */
package com.cv.filemanager.filemanager;

import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.ActionMode;

import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.Toaster.Icon;
import com.cv.filemanager.browser.FileActions;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.properties.TaskFactory;
import com.cv.filemanager.utils.FileManagerUtils;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.cv.filemanager.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Action mode callback that shows the actions available for the selected files.
 */
public class SelectionActionCallback implements ActionMode.Callback {
    public SelectionActionCallback(FileBrowserFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * The fragment whose adapter, files list and activity every callback reads and updates.
     */
    private FileBrowserFragment fragment;

    /**
     * The id must exist in the menu inflated from menu_actionmode, because findItem gives null for
     * an absent id and the next line would then throw.
     */
    private void hideMenuItem(int id, Menu menu) {
        MenuItem item = menu.findItem(id);
        item.setVisible(false);
    }

    private void showMenuItem(int id, Menu menu) {
        MenuItem item = menu.findItem(id);
        item.setVisible(true);
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // share and open_with start hidden because they depend on the selection, which
        // onPrepareActionMode inspects; create_link appears here only when the activity enables
        // it.
        mode.getMenuInflater().inflate(R.menu.menu_actionmode, menu);
        menu.findItem(R.id.action_copy)
                .setIcon(Icon.getCommonIcon(CommunityMaterial.Icon.cmd_content_copy));
        menu.findItem(R.id.action_cut)
                .setIcon(Icon.getCommonIcon(CommunityMaterial.Icon.cmd_content_cut));
        hideMenuItem(R.id.share, menu);
        hideMenuItem(R.id.open_with, menu);
        if (fragment.getMainActivity().createLinkEnabled) showMenuItem(R.id.create_link, menu);
        mode.setTitle(fragment.getMainActivity().getString(R.string.select_items));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // This runs again on each invalidate, so the colour, the title count and item visibility
        // follow every change to the selection.
        setActionBarColor(mode, FileManagerUtils.getAccentColor());
        ArrayList<Integer> selected = fragment.adapter.getSelectedPositions();
        mode.setTitle(selected.size() + " " + fragment.getString(R.string.selected));
        // create_link is hidden first and shown again only when enabled and on API 16 or later, so
        // each pass starts from the same state before the selection rules below can hide it.
        hideMenuItem(R.id.create_link, menu);
        if (fragment.getMainActivity().createLinkEnabled && Build.VERSION.SDK_INT >= 16)
            showMenuItem(R.id.create_link, menu);
        // With one item selected, a directory hides open_with, share and create_link, while a file
        // keeps open_with and share and shows create_link under the same conditions as above.
        if (selected.size() == 1) {
            showMenuItem(R.id.open_with, menu);
            showMenuItem(R.id.share, menu);
            if (fragment.files.get(fragment.adapter.getSelectedPositions().get(0)).isDirectory()) {
                hideMenuItem(R.id.open_with, menu);
                hideMenuItem(R.id.share, menu);
                hideMenuItem(R.id.create_link, menu);
            } else if (fragment.getMainActivity().createLinkEnabled && Build.VERSION.SDK_INT >= 16)
                showMenuItem(R.id.create_link, menu);
        } else {
            // With zero or several items selected, share and create_link are shown and then hidden
            // if any selected entry is a directory, and open_with stays hidden. For example, with
            // three selections of which one is a folder, share and create_link end up hidden.
            try {
                showMenuItem(R.id.share, menu);
                if (fragment.getMainActivity().createLinkEnabled && Build.VERSION.SDK_INT >= 16)
                    showMenuItem(R.id.create_link, menu);
                for (int i : fragment.adapter.getSelectedPositions()) {
                    if (fragment.files.get(i).isDirectory()) {
                        hideMenuItem(R.id.share, menu);
                        hideMenuItem(R.id.create_link, menu);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            hideMenuItem(R.id.open_with, menu);
        }
        return true;
    }

    /**
     * Tints the contextual bar by writing a ColorDrawable into the private mContextView of the
     * appcompat mode class through reflection. Two attempts are made because the mode may be
     * either a StandaloneActionMode or a WindowDecorActionBar.ActionModeImpl. The cast that does
     * not match throws and its catch drops it, so at most one attempt sets the colour. Below API
     * 16 nothing changes, since View.setBackground needs that level.
     */
    public static void setActionBarColor(ActionMode actionMode, int color) {
        try {
            if (Build.VERSION.SDK_INT >= 16) {
                androidx.appcompat.view.StandaloneActionMode toolbarActionMode =
                        (androidx.appcompat.view.StandaloneActionMode) actionMode;
                Field actionBarViewField =
                        androidx.appcompat.view.StandaloneActionMode.class.getDeclaredField("mContextView");
                actionBarViewField.setAccessible(true);
                View actionBarView = (View) actionBarViewField.get(toolbarActionMode);
                actionBarView.setBackground(
                        new ColorDrawable(color)); // Set action mode toolbar background color
            }
        } catch (Throwable e) {
        }

        try {
            if (Build.VERSION.SDK_INT >= 16) {
                androidx.appcompat.app.WindowDecorActionBar.ActionModeImpl actionModeImpl =
                        (androidx.appcompat.app.WindowDecorActionBar.ActionModeImpl) actionMode;
                // The context view belongs to the action bar that made the mode.
                Field actionBarField = actionModeImpl.getClass().getDeclaredField("this$0");
                actionBarField.setAccessible(true);
                // this$0 is the synthetic field through which the inner ActionModeImpl reaches its
                // enclosing WindowDecorActionBar, and mContextView is then read from that
                // instance.
                Field actionBarViewField =
                        androidx.appcompat.app.WindowDecorActionBar.class.getDeclaredField("mContextView");
                actionBarViewField.setAccessible(true);
                View actionBarView = (View) actionBarViewField.get(actionBarField.get(actionModeImpl));
                actionBarView.setBackground(
                        new ColorDrawable(color)); // Set action mode toolbar background color
            }
        } catch (Throwable e) {
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The scroll position is saved before any action runs, whichever branch is taken.
        fragment.saveScrollPosition();
        final ArrayList<Integer> selected = fragment.adapter.getSelectedPositions();

        try {
            switch(item.getItemId()) {
                case R.id.rename:
                    break;
                case R.id.properties:
                    // The list is built from the selected positions in order; a position past the
                    // end of fragment.files throws IndexOutOfBoundsException, which the first
                    // catch below reports.
                    ArrayList<SFile> sFiles = new ArrayList<>();
                    for(int i :selected) {
                        sFiles.add(fragment.files.get(i));
                    }
                    TaskFactory.showSelectionInfo(fragment.getMainActivity(),
                            fragment.getCurrentState(),sFiles);
                    // Unlike compress, settings, copy and cut, this branch returns without calling
                    // mode.finish().
                    return true ;
                case R.id.action_compress:
                    final ArrayList<SFile> files = new ArrayList<>();
                    for (int i = 0; i < selected.size(); i++) {
                        files.add(fragment.files.get(selected.get(i)));
                    }
                    FileActions.showCompressDialog(fragment,files);
                    mode.finish();
                    return true;
                case R.id.action_settings:
                    fragment.fileDialogUtils.open(fragment.files,fragment, selected);
                    mode.finish();
                    return true;
                // Copy and cut differ only in the second startCopy argument, where true means cut.
                // The options menu is rebuilt after the copy starts, and finishing the mode runs
                // onDestroyActionMode.
                case R.id.action_copy:
                    ArrayList<SFile> copied = new ArrayList<>();
                    for (int i : selected) {
                        copied.add(fragment.files.get(i));
                    }
                    fragment.startCopy(copied, false);
                    fragment.mainActivity.supportInvalidateOptionsMenu();
                    mode.finish();
                    return true;
                case R.id.action_cut:
                    ArrayList<SFile> cut = new ArrayList<>();
                    for (int i : selected) {
                        cut.add(fragment.files.get(i));
                    }
                    fragment.startCopy(cut, true);
                    fragment.mainActivity.supportInvalidateOptionsMenu();
                    mode.finish();
                    return true;
                case R.id.share:
                    ArrayList<SFile> shared = new ArrayList<>();
                    for (int i:
                            selected) {
                        shared.add(fragment.files.get(i));
                    }
                    // More than 100 items shows the single-share limit message instead of sharing,
                    // so 100 files are shared but 101 are not; the mode stays open in both cases.
                    if(shared.size() > 100){
                        FileManagerUtils
                                .showMessage(fragment.getMainActivity(), fragment.getString(R.string.single_share_limit_toast));
                    } else {
                        fragment.fileActions.shareFiles(shared);
                    }
                    return true;
                case R.id.open_with:

                    // Only the first selected position is used; onPrepareActionMode shows this
                    // item only when exactly one file is selected.
                    if (selected.size() > 0) {
                        SFile file = fragment.files.get(selected.get(0));
                        fragment.fileActions.openFileWith(file);
                    }
                    return true;
                case R.id.create_link:
                    ArrayList<SFile> picked = new ArrayList<>();
                    for(int i: selected) {
                        picked.add(fragment.files.get(i));
                    }
                    // create_link uses the same 100-item limit and message as share, and passes
                    // the list to pickFiles.
                    if(picked.size() > 100){
                        FileManagerUtils
                                .showMessage(fragment.getMainActivity(), fragment.getString(R.string.single_share_limit_toast));
                    } else {
                        fragment.fileActions.pickFiles(picked);
                    }
                    return true;

                case R.id.action_status:
                    return true;

                case R.id.all:
                    // Toggles between all and none; mode.invalidate() reruns onPrepareActionMode
                    // so the title count and item visibility match the new selection.
                    if (fragment.adapter.isAllSelected()) {
                        fragment.adapter.setAllSelected(false);

                    } else {
                        fragment.adapter.setAllSelected(true);

                    }
                    mode.invalidate();
                    return true;
                default:
                    return false;
            }
        }catch (IndexOutOfBoundsException e) {
            // A selected position that no longer fits fragment.files lands here with the error's
            // message, and any other failure shows the permission-denied text. Both are logged to
            // Crashlytics, and the click still counts as handled.
            StorageDialogs.showInfoSnackbar(fragment.getMainActivity(), ErrorReporter.getErrorMessage(e), ResourceUtils.getString(R.string.ok));
            Crashlytics.logException(e);
        } catch (Exception e) {
            StorageDialogs.showInfoSnackbar(fragment.getMainActivity(), ResourceUtils.getString(R.string.permission_symantics_custom_permission_denied), ResourceUtils.getString(R.string.ok));
            Crashlytics.logException(e);
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clears the fragment's mode reference and selection flag so it knows no mode is active;
        // the selection is cleared whether or not search results are showing.
        fragment.actionMode = null;
        fragment.selectionMode = false;
        if (!fragment.showingResults){
            fragment.adapter.setAllSelected(false);

        }
        else
            fragment.adapter.setAllSelected(false);


    }
}
