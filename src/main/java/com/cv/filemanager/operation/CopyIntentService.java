/*
 * Runs a copy or move between two storages on the worker thread of a service built on
 * BaseCopyService. That base class provides copyFiles and the counters (totalBytes, copiedCount
 * and the rest) that execute resets and reads. start stores a CopyRequest under a fresh id in
 * REQUESTS and TaskManager and starts the service; onHandleIntent removes it and calls execute.
 * While copyFiles runs, updateProgress mirrors the counters into the request and picks up its
 * cancel flag. At the end, execute writes the result into the request and posts a sticky
 * CopyFinishedEvent.
 */
package com.cv.filemanager.operation;

import android.content.Context;
import android.content.Intent;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.utils.FileManagerUtils;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Copies or moves files between two storages in the background (the paste of a copy or a cut).
 * The caller registers a {@link CopyRequest} under an id in {@link #getRequests()} and starts the
 * service with that id as the int extra "COPY_ID" ({@link #start(Context, CopyRequest)} does
 * both). The request's progress fields are updated while it runs (ProgressDialogFragment shows
 * them, and its cancel button sets {@link CopyRequest#cancelled}). When it is done a sticky
 * {@link CopyFinishedEvent} is posted, so the open file lists reload.
 */
public class CopyIntentService extends BaseCopyService {

    public static final String EXTRA_ID = "COPY_ID";

    private static final Map<Integer, CopyRequest> REQUESTS = new ConcurrentHashMap<>();

    /** The request being worked on, read by updateProgress for its cancel flag. */
    private CopyRequest current;

    public CopyIntentService() {
        super("CopyIntentService");
    }

    public static Map<Integer, CopyRequest> getRequests() {
        return REQUESTS;
    }

    /**
     * Registers the request under a new id and starts the service for it. Returns the id.
     */
    public static int start(Context context, CopyRequest request) {
        // The id is written into the request before it is stored, so both maps and the request
        // agree on it.
        int id = FileManagerUtils.generateUniqueId();
        request.id = id;
        REQUESTS.put(id, request);
        TaskManager.register(id, request);
        Intent intent = new Intent(context, CopyIntentService.class);
        intent.putExtra(EXTRA_ID, id);
        context.startService(intent);
        return id;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The request is removed, so each id runs at most once.
        CopyRequest request = REQUESTS.remove(intent.getIntExtra(EXTRA_ID, -1));
        if (request == null) {
            return;
        }
        execute(request);
    }

    /**
     * Runs the copy of the request on the calling thread: every file of request.files goes into
     * request.targetFolder of request.destination. Sets the request's result fields and posts a
     * sticky CopyFinishedEvent at the end.
     */
    public boolean execute(CopyRequest request) {
        // current lets updateProgress reach this request while copyFiles runs; the finally clears
        // it again.
        current = request;
        errorMessage = null;
        // The service-level counters are reset for every request, since one service instance
        // handles many. A cancel made before the start is carried in.
        cancelled = request.cancelled;
        totalBytes = 0;
        totalCount = 0;
        copiedCount = 0;
        copiedBytes = 0;
        boolean success = false;
        try {
            if (request.destination == null) {
                // A paste that set only targetState gets it as the destination.
                request.destination = request.targetState;
            }
            if (request.files != null) {
                for (SFile f : request.files) {
                    // Sizes and the count cover only the top-level entries of files.
                    totalBytes += f.getSize();
                    totalCount++;
                }
            }
            // The files, the target folder and replaceList go to copyFiles, and its boolean says
            // whether the copy worked.
            success = copyFiles(request, request.files, request.targetFolder, request.replaceList);
        } catch (Exception e) {
            errorMessage = ErrorReporter.getErrorMessage(e);
        } finally {
            request.copiedCount = copiedCount;
            // A cancel seen either in the request or in the service makes the result unsuccessful.
            request.success = success && !cancelled;
            request.cancelled = request.cancelled || cancelled;
            // A successful run clears any message; a failed one keeps the message set by the copy
            // or by the catch.
            request.errorMessage = success ? null : errorMessage;
            request.finished = true;
            current = null;
            // Posted whatever the outcome, and sticky, so a list that subscribes later still sees
            // the finished copy.
            EventBus.getDefault().postSticky(new CopyFinishedEvent(request));
        }
        return request.success;
    }

    /**
     * Reports the file being copied and its part done; the request's cancel flag is taken over
     * here, so a cancel stops the copy at the next progress report.
     */
    @Override
    public void updateProgress(String fileName, double progress, long totalSize) {
        // current is read once into a local, so clearing it at the end of execute can't make it
        // null halfway through this method.
        CopyRequest request = current;
        if (request == null) {
            return;
        }
        // The flag is only ever set here, never cleared, so a cancel seen once holds for the rest
        // of the run.
        if (request.cancelled) {
            cancelled = true;
        }
        request.currentName = fileName;
        request.currentProgress = progress;
        request.copiedCount = copiedCount;
        request.totalCount = totalCount;
    }

    /**
     * A root file system on either side failed: the copy counts as failed with the root message.
     */
    @Override
    protected boolean handleFailure(CopyRequest request) {
        // Returning false reports the failure to the BaseCopyService caller, and execute later
        // moves this message into the request.
        errorMessage = ResourceUtils.getString(R.string.root_copy_failed);
        return false;
    }

    /**
     * One copy or move: the files of the source storage go into the target folder of the
     * destination storage. A request is parked in MainActivity.pendingCopy by copy/cut, and the
     * paste fills in the target (targetState and targetFolder) before it is run.
     */
    public static class CopyRequest extends TaskManager.BaseTask {
        /** Storage the files come from. */
        public AbstractFileSystem source;
        /** Storage the files go to (the paste's targetState). */
        public AbstractFileSystem destination;
        /** Storage the paste targets, set by the toolbar's paste; taken as destination. */
        public AbstractFileSystem targetState;
        /** Folder of the destination the files go into. */
        public SFile targetFolder;
        /** Files to copy or move. */
        public ArrayList<SFile> files;
        /** True for a cut: each source is deleted once it is copied. */
        public boolean move;
        /** Existing entries of the target folder the copies replace (the user chose Replace). */
        public ArrayList<SFile> replaceList;

        public int id;
        public volatile double currentProgress;
        public volatile int copiedCount;
        public volatile int totalCount;

        public CopyRequest() {
        }

        /**
         * Done part of the whole request in percent: finished files plus the part of the current
         * one, over the number of top-level files.
         */
        @Override
        public int getProgress() {
            // Only top-level files count, so a folder of many files is a single step.
            int total = files == null ? 0 : files.size();
            if (total == 0) {
                return 0;
            }
            // copiedCount is capped at the file count and currentProgress is clamped to 0..1.
            // Example: 4 files, copiedCount 1 and currentProgress 0.5 give done 1.5, then
            // 1.5*100/4 = 37.5, rounded to 38.
            double done = Math.min(copiedCount, total) + Math.max(0, Math.min(1, currentProgress));
            return (int) Math.min(100, Math.round(done * 100 / total));
        }

        @Override
        public String getTitle() {
            return ResourceUtils.getString(move ? R.string.moving_title : R.string.copying_title);
        }

        /** The log info, for error reports. */
        @Override
        public String toString() {
            return getLogInfo().toString();
        }

        /**
         * The request for error reports: sides, target, move flag and the files.
         */
        public JSONObject getLogInfo() {
            // Each part is added only when it is set, so a half-filled request can still be
            // logged.
            JSONObject obj = new JSONObject();
            try {
                obj.put("move", move);
                if (source != null) obj.put("source", source.toLogJson());
                if (destination != null) obj.put("destination", destination.toLogJson());
                if (targetFolder != null) obj.put("target_folder", targetFolder.getLogInfo());
                if (files != null) {
                    JSONArray array = new JSONArray();
                    for (SFile f : files) {
                        array.put(f.getLogInfo());
                    }
                    obj.put("files", array);
                }
            } catch (Exception e) {
                // an incomplete log is enough
            }
            return obj;
        }
    }

    /**
     * Posted (sticky) when a copy request ends, whatever the outcome.
     */
    public static class CopyFinishedEvent {
        public final CopyRequest request;

        public CopyFinishedEvent(CopyRequest request) {
            this.request = request;
        }
    }
}
