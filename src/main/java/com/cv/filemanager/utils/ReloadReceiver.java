/*
 * Keeps the main activity's views in step with changes outside them. A media receiver registered
 * in the constructor refreshes the home screen's device list when storage is mounted or unmounted.
 * This only happens while mainFragment is non-null, and unregister() must be called once to
 * release the receiver. updatePath writes a query and the browser's current folder into the
 * browser's search criteria, and loads results only when the query is non-empty. reloadCurrentPath
 * runs updatePath again with the query that is already stored.
 */
package com.cv.filemanager.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.cv.filemanager.activities.MainActivity;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.search.SearchCriteria;

import java.io.File;

import com.cv.filemanager.R;

public class ReloadReceiver {

    private MainActivity mainActivity;
    /** Refreshes the home screen's storages when a medium is mounted or unmounted. */
    private final BroadcastReceiver mediaReceiver;

    /**
     * Registers the media receiver on the activity; {@link #unregister()} releases it.
     */
    public ReloadReceiver(MainActivity mainActivity) {

        // The callback reads mainActivity through the outer field. Registration comes only after
        // that field is set, so a delivered broadcast finds it assigned.
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Only the home screen shows the storages.
                if (intent != null && ReloadReceiver.this.mainActivity.mainFragment != null) {

                    if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        FileManagerUtils.showMessage(ReloadReceiver.this.mainActivity, context.getString(R.string.media_reloaded));
                        String path = intent.getData().getPath();

                        if (path != null && path.trim().length() != 0 && (new File(path)).exists() && (new File(path)).canExecute()) {
                            ReloadReceiver.this.mainActivity.mainFragment.refreshDevices();
                        } else {
                            ReloadReceiver.this.mainActivity.mainFragment.refreshDevices();
                        }


                    } else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                        ReloadReceiver.this.mainActivity.mainFragment.refreshDevices();
                    }
                }

            }
        };

        this.mainActivity = mainActivity;

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: URI, and without this scheme the filter would not
        // match them.
        filter.addDataScheme("file");
        // From API 33 the exported flag is passed explicitly, and older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= 33) {
            mainActivity.registerReceiver(mediaReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mainActivity.registerReceiver(mediaReceiver, filter);
        }
    }

    /**
     * Android throws IllegalArgumentException if the receiver is not registered, so a second call
     * fails.
     */
    public void unregister() {
        mainActivity.unregisterReceiver(mediaReceiver);
    }


    /**
     * Does nothing when there is no browser fragment or no stored criteria, since there is no
     * query to reload then.
     */
    public void reloadCurrentPath() {
        FileBrowserFragment fileBrowserFragment = this.mainActivity.getFileBrowserFragment();
        if (fileBrowserFragment == null) {
            return;
        }

        SearchCriteria criteria = fileBrowserFragment.getCurrentState().searchCriteria;
        if (criteria != null) {
            updatePath(criteria.getQuery());
        }

    }

    /**
     * The criteria are created and attached to the state when none exist. Otherwise the existing
     * object is updated in place, so later reads of the state see the new query.
     */
    public void updatePath(String query) {
        try {
            FileBrowserFragment fileBrowserFragment = this.mainActivity.getFileBrowserFragment();
            if (fileBrowserFragment == null) {
                return;
            }
            SearchCriteria criteria = fileBrowserFragment.getCurrentState().searchCriteria;

            if (criteria == null) {

                criteria = new SearchCriteria(query);
                fileBrowserFragment.getCurrentState().searchCriteria = criteria;
            } else {
                criteria.setQuery(query);
            }
            SFile file = fileBrowserFragment.getHistory().getCurrentFile();
            fileBrowserFragment.showingResults = false;
            criteria.setLocation(file);
            criteria.setDirectory(file.getPath());
            criteria.setMediaType(criteria.getMediaType());

            // A null or "" query still updates the location and directory above, but loads
            // nothing.
            if (TextUtils.isEmpty(query))
                return;

            fileBrowserFragment.loadFolderWithCallback(criteria, file);


        } catch (Exception e) {
            Crashlytics.logException(e);
            Toast.makeText(this.mainActivity, ResourceUtils.getString(R.string.error_has), Toast.LENGTH_SHORT).show();
        }

    }
}
