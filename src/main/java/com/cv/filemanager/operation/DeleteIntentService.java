/*
 * Deletes files of one storage, folders with all their contents, on a background IntentService.
 * start wraps the storage and files in a DeleteRequest, stores it in REQUESTS and TaskManager, and
 * starts the service; onHandleIntent removes it and calls execute. execute walks the top-level
 * files in order and posts a DeleteEvent before each one. deleteRecursively then removes a
 * folder's contents depth-first before the folder itself through the storage's deleteFile. The
 * request's volatile fields and its cancelled flag are shared with the progress display on another
 * thread.
 */
package com.cv.filemanager.operation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.utils.FileManagerUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Deletes files of one storage in the background, folders with everything in them. The caller
 * registers a {@link DeleteRequest} under an id ({@link #start(Context, AbstractFileSystem,
 * ArrayList)} does it and starts the service with the id as the int extra "DELETE_ID"). Each
 * deleted top-level file posts a DELETED FileEvent (the open list drops its row) and a
 * {@link DeleteEvent} with the progress.
 */
public class DeleteIntentService extends IntentService {

    public static final String EXTRA_ID = "DELETE_ID";

    private static final Map<Integer, DeleteRequest> REQUESTS = new ConcurrentHashMap<>();

    public DeleteIntentService() {
        super("DeleteIntentService");
    }

    public static Map<Integer, DeleteRequest> getRequests() {
        return REQUESTS;
    }

    /**
     * Registers a delete of the files under a new id and starts the service for it. Returns the id.
     */
    public static int start(Context context, AbstractFileSystem fileSystem, ArrayList<SFile> files) {
        int id = FileManagerUtils.generateUniqueId();
        DeleteRequest request = new DeleteRequest(fileSystem, files);
        REQUESTS.put(id, request);
        TaskManager.register(id, request);
        Intent intent = new Intent(context, DeleteIntentService.class);
        intent.putExtra(EXTRA_ID, id);
        context.startService(intent);
        return id;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int id = intent.getIntExtra(EXTRA_ID, -1);
        // The request is removed, so each id runs at most once.
        DeleteRequest request = REQUESTS.remove(id);
        if (request != null) {
            execute(request);
        }
    }

    /**
     * Deletes the request's files one after the other on the calling thread. Stops at the first
     * failure (its message is kept in the request) or at a cancel; files deleted so far stay deleted.
     */
    public static boolean execute(DeleteRequest request) {
        try {
            int total = request.files.size();
            // The cancel flag is checked before each top-level file. An empty list skips the loop
            // and ends at 100 with success.
            for (int i = 0; i < total && !request.cancelled; i++) {
                SFile file = request.files.get(i);
                request.currentName = file.getName();
                // This is the share done before this file: with 3 files the events carry 0, 33 and
                // 66, then 100 is set at the end.
                request.progress = i * 100 / total;
                // Posted before the delete, so receivers hear of a file that is about to go.
                EventBus.getDefault().post(new DeleteEvent(request.progress, file.getName(),
                        file));
                deleteRecursively(request, file, true);
                // Counted after deleteRecursively returns; an exception skips the count and ends
                // the loop.
                request.deletedCount++;
            }
            request.progress = 100;
            // After a cancel, success is false, but the files deleted so far stay deleted.
            request.success = !request.cancelled;
        } catch (Exception e) {
            request.errorMessage = ErrorReporter.getErrorMessage(e);
            request.success = false;
        } finally {
            request.finished = true;
        }
        return request.success;
    }

    /**
     * Children go before their folder; a link is deleted without following it. Only the top-level
     * file is announced, its contents go quietly.
     */
    private static void deleteRecursively(DeleteRequest request, SFile file, boolean notify)
            throws Exception {
        AbstractFileSystem fs = request.fileSystem;
        // A link to a folder is not descended into, so only the link itself is removed.
        if (file.isDirectory() && !file.isLink()) {
            List<SFile> children = fs.listFiles(file);
            if (children != null) {
                // The loop runs over its own copy of the listing while the entries in it are
                // deleted.
                for (SFile child : new ArrayList<>(children)) {
                    // Cancel is checked before each child and again before the folder itself, so a
                    // cancelled folder keeps whatever is left in it.
                    if (request.cancelled) {
                        return;
                    }
                    deleteRecursively(request, child, false);
                }
            }
        }
        if (request.cancelled) {
            return;
        }
        // notify is true only for the top-level call, so only that file is announced.
        fs.deleteFile(file, notify, true);
    }

    /**
     * One delete: files of a storage, with its progress.
     */
    public static class DeleteRequest extends TaskManager.BaseTask {
        public final AbstractFileSystem fileSystem;
        public final ArrayList<SFile> files;

        public volatile int progress;
        public volatile int deletedCount;

        public DeleteRequest(AbstractFileSystem fileSystem, ArrayList<SFile> files) {
            this.fileSystem = fileSystem;
            // The request keeps its own copy of the list, empty for null, so the caller's later
            // changes don't affect the delete.
            this.files = files == null ? new ArrayList<SFile>() : new ArrayList<>(files);
        }

        @Override
        public String getTitle() {
            return ResourceUtils.getString(R.string.deleting_title);
        }

        @Override
        public int getProgress() {
            return progress;
        }
    }

    /**
     * A file about to be deleted: the done part in percent, its name and the file (a media
     * category posts it with its root).
     */
    public static class DeleteEvent {
        public final int progress;
        public final String fileName;
        public final SFile file;

        public DeleteEvent(int progress, String fileName, SFile file) {
            this.progress = progress;
            this.fileName = fileName;
            this.file = file;
        }
    }
}
