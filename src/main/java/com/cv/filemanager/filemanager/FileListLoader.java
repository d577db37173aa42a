/*
 * Loads the entries a FileBrowserFragment shows, on an AsyncTask background thread: search results
 * when a SearchCriteria is given, otherwise the listing of one folder. onPreExecute schedules the
 * refresh spinner to appear after a second. doInBackground fetches and sorts the entries, then
 * drops hidden ones while counting folders and files into the fragment. onPostExecute hands the
 * list to the fragment and stops the spinner. On any failure the error is stored, the task cancels
 * itself and onCancelled reports it. The fragment, its counters and its refreshLayout are shared
 * with the UI.
 */
package com.cv.filemanager.filemanager;

import android.os.AsyncTask;
import android.os.Handler;

import com.cv.filemanager.R;
import com.cv.filemanager.browser.FileBrowserFragment;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.utils.SortComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileListLoader extends AsyncTask<String, String, ArrayList<SFile>> {
    FileBrowserFragment fragment;
    SFile path;
    AbstractFileSystem source;
    /**
     * new Handler() binds to the looper of the constructing thread. The loader must therefore be
     * created on a looper thread, normally the UI thread, for the delayed spinner to run there.
     */
    private Handler handler = new Handler();
    /**
     * Written on the background thread when loading fails, and read in onCancelled to decide
     * whether to report.
     */
    private Exception error = null;
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (fragment != null && fragment.refreshLayout != null)
                fragment.refreshLayout.setRefreshing(true);
        }
    };
    SearchCriteria filter;

    public FileListLoader(FileBrowserFragment fragment, AbstractFileSystem source, SFile path,
                          SearchCriteria filter) {
        this.fragment = fragment;
        this.path = path;
        this.source = source;
        this.filter = filter;
    }

    /**
     * Rebuilds the fragment's folder and file counts from scratch and returns only the entries to
     * show. Hidden entries are skipped, and not counted, unless showHidden is set. Example: 3
     * folders and 2 files, one file hidden, with showHidden false, give folderCount 3, fileCount 1
     * and four entries. Runs on the background thread.
     */
    private ArrayList<SFile> countAndFilter(ArrayList<SFile> sFiles) {
        final ArrayList<SFile> files = new ArrayList<>();
        fragment.folderCount = 0;
        fragment.fileCount = 0;
        for (SFile file : sFiles) {
            if (fragment.showHidden || !file.isHidden()) {
                if (file.isDirectory())
                    fragment.folderCount++;
                else
                    fragment.fileCount++;
                files.add(file);
            }
        }
        return files;
    }

    @Override
    protected ArrayList<SFile> doInBackground(String... unused) {

        ArrayList<SFile> files = new ArrayList<>();
        try {
            Thread.currentThread().setName("LIST_LOADER_THREAD");
            // A search filter takes priority over the path.
            if (filter != null)
                files = source.searchFiles(filter);
            else if (path != null) {
                // The cache is tried first. An empty cached list counts as a miss, so empty
                // folders are always listed from the source.
                files = source.getCachedFiles(path);
                if (files == null || files.size() == 0)
                    files = source.listFiles(path);
            } else {
                // A missing path in folder mode becomes an SFMException with the general-failure
                // message; the inner exception carries the current stack trace.
                Exception e = new Exception("path found null in list loader do in background");
                e.setStackTrace(Thread.currentThread().getStackTrace());
                throw SFMException.create(ResourceUtils.getString(R.string.error_general_failure),
                        e, false);
            }
            sortFiles(path, files);
            return countAndFilter(files);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
            cancel(true);
            return null;
        }
    }

    @Override
    public void onProgressUpdate(String... args) {

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Skips all UI work if the fragment is gone, detached or removing, or its activity is
        // finishing.
        if (fragment == null || !fragment.isAdded() || fragment.isRemoving()
                || fragment.getActivity().isFinishing())
            return;
        if (fragment.refreshLayout != null)
            fragment.refreshLayout.setRefreshing(false);
        // Drops the pending spinner runnable so it cannot switch the spinner on after the load has
        // ended.
        handler.removeCallbacksAndMessages(null);
        if (error != null)
            ErrorReporter.showErrorForFile(fragment.getActivity(), error, source, path);
    }

    @Override
    protected void onPreExecute() {
        // Clears any spinner and pending runnable from an earlier load before scheduling a new
        // one, so loads that finish within a second never show it.
        if (fragment != null && fragment.refreshLayout != null)
            fragment.refreshLayout.setRefreshing(false);
        handler.removeCallbacksAndMessages(null);
        // wait a second and invoke fetching progress bar
        handler.postDelayed(progressRunnable, 1000);
    }

    @Override
    protected void onPostExecute(ArrayList<SFile> result) {

        if (isCancelled()) {
            return;
        }
        if (fragment == null || !fragment.isAdded() || fragment.isRemoving()
                || fragment.getActivity().isFinishing())
            return;

        fragment.viewMode = null;
        fragment.showFileList(result, path);

        handler.removeCallbacksAndMessages(null);
        fragment.refreshLayout.setRefreshing(false);
    }

    /**
     * Cancels the task and also calls reset on the file-system source, if there is one.
     */
    public void cancelLoad(boolean mayInterruptIfRunning) {
        this.cancel(mayInterruptIfRunning);
        if (this.source != null)
            this.source.reset();
    }

    /**
     * Sorts files in place, using the sort setting that SortBehaviorHelper returns for path;
     * static, so it needs no loader instance.
     */
    public static void sortFiles(SFile path, List<SFile> files) {
        SortBehaviorHelper.SortSetting setting = SortBehaviorHelper.getSortSetting(path);
        Collections.sort(files, new SortComparator(0, setting.value,
                setting.attr));
    }

}
