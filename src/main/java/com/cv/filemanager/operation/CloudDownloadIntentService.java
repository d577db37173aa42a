/*
 * Downloads remote files into a fresh cache folder on a background IntentService and then hands
 * them to another app. A caller parks a DownloadRequest in REQUESTS; onHandleIntent takes it out,
 * registers it with TaskManager and runs execute. execute copies each file through StreamCopier
 * with a CloudDownloadCallback, which feeds the request's progress and reports its cancel flag.
 * After a successful download startAction builds a view, chooser or share intent from the local
 * files, and a sticky DownloadFinishedEvent is posted in every case. The request's volatile fields
 * are the state shared between this worker and the screen showing progress.
 */
package com.cv.filemanager.operation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StreamCopier;
import com.cv.filemanager.files.FileProviderUtils;
import com.cv.filemanager.utils.FileManagerUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files of a remote storage (cloud, network) into the app's cache, so they can be
 * opened, shared or handed to the calling app. CloudDownloadLauncher registers a
 * {@link DownloadRequest} under an id in {@link #getRequests()} and starts the service with the
 * extras "DOWNLOAD_ID" and "ACTION". When the files are in, the open, open-with and share actions
 * are started from here; every download ends with a sticky {@link DownloadFinishedEvent} carrying
 * the local files and the action, for the actions the screen carries out itself.
 */
public class CloudDownloadIntentService extends IntentService {

    public static final String EXTRA_ID = "DOWNLOAD_ID";
    public static final String EXTRA_ACTION = "ACTION";

    /**
     * Callers add requests while the worker thread removes them, so the map is concurrent.
     */
    private static final Map<Integer, DownloadRequest> REQUESTS = new ConcurrentHashMap<>();

    public CloudDownloadIntentService() {
        super("CloudDownloadIntentService");
    }

    public static Map<Integer, DownloadRequest> getRequests() {
        return REQUESTS;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        int id = intent.getIntExtra(EXTRA_ID, -1);
        // The request is removed, so each id runs at most once; from here on it is reachable
        // through TaskManager.
        DownloadRequest request = REQUESTS.remove(id);
        if (request == null) {
            return;
        }
        // The action comes from the intent, not from the request, and it picks startAction's
        // branch.
        request.action = intent.getStringExtra(EXTRA_ACTION);
        TaskManager.register(id, request);
        execute(this, request);
        // Each file's path is dropped from CloudDownloadLauncher.downloadIds once the download is
        // over, whatever its outcome.
        for (SFile f : request.files) {
            CloudDownloadLauncher.downloadIds.remove(f.getPath());
        }
        if (request.success) {
            startAction(this, request);
        }
        // Sticky, so a subscriber that registers after the download ended still receives it.
        EventBus.getDefault().postSticky(new DownloadFinishedEvent(id, request));
    }

    /**
     * Downloads the request's files one after the other into the cache folder "downloads" (a
     * folder per download, so equal names of different folders don't meet). A cancel or a failure
     * removes the partial file and stops.
     */
    public static boolean execute(Context context, DownloadRequest request) {
        try {
            // nanoTime gives every download its own folder under cache/downloads, so files with
            // the same name don't overwrite each other.
            File dir = new File(new File(context.getCacheDir(), "downloads"),
                    String.valueOf(System.nanoTime()));
            // isDirectory is tested first, so an existing folder is not taken for a failed mkdirs.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new Exception(ResourceUtils.getString(R.string.download_failed));
            }
            for (SFile f : request.files) {
                // A cancel between files stops before the next stream is opened.
                if (request.cancelled) {
                    break;
                }
                request.currentName = f.getName();
                File target = new File(dir, f.getName());
                InputStream in = request.fileSystem.openStream(f);
                try {
                    // Each new callback resets currentBytes to 0 for this file and lets the copier
                    // see the cancel flag.
                    StreamCopier.copyStream(in, new BufferedOutputStream(new FileOutputStream(target)),
                            new CloudDownloadCallback(request, f.getSize()));
                } finally {
                    // The stream goes back to the storage's close even when the copy throws.
                    request.fileSystem.close(in);
                }
                // A cancel during the copy leaves a partial file, which is deleted and never added
                // to localFiles.
                if (request.cancelled) {
                    target.delete();
                    break;
                }
                // doneBytes grows by the listed size, not by the bytes written, the same measure
                // totalBytes was summed from.
                request.doneBytes += f.getSize();
                request.localFiles.add(target);
            }
            // A run with no files and no cancel counts as a success.
            request.success = !request.cancelled;
        } catch (Exception e) {
            // Any failure, including the folder one, ends the loop; files already in localFiles
            // stay on disk.
            request.errorMessage = ErrorReporter.getErrorMessage(e);
            request.success = false;
        } finally {
            // Set in finally, so the progress display sees the end in every case.
            request.finished = true;
        }
        return request.success;
    }

    /**
     * Opens, offers to open with, or shares the downloaded files; other actions are left to the
     * screen (DownloadFinishedEvent).
     */
    private static void startAction(Context context, DownloadRequest request) {
        // With no local files or no action there is nothing to start, and the event's receiver
        // decides what to do.
        if (request.localFiles.isEmpty() || request.action == null) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        for (File f : request.localFiles) {
            uris.add(FileProviderUtils.getUriForPath(f.getPath(), context));
        }
        String mime = FileManagerUtils.getMimeTypeOrDefault(request.localFiles.get(0).getName());
        Intent intent;
        switch (request.action) {
            case "FILE_OPEN_ACTION":
                intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uris.get(0), mime);
                break;
            case "FILE_OPEN_WITH_ACTION":
                intent = Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW).setDataAndType(uris.get(0), mime)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        ResourceUtils.getString(R.string.row_open_with));
                break;
            case "FILE_SHARE_ACTION":
                Intent send;
                // One file goes out as ACTION_SEND with a single stream; several go out as
                // ACTION_SEND_MULTIPLE with the whole list.
                if (uris.size() == 1) {
                    send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris.get(0));
                } else {
                    send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                }
                send.setType(uris.size() == 1 ? mime : "*/*");
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent = Intent.createChooser(send, ResourceUtils.getString(R.string.share_via));
                break;
            // Any other action string is left to the DownloadFinishedEvent receiver.
            default:
                return;
        }
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, and the
        // read grant lets the receiving app open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // A failed start keeps the message but leaves success true, so the files still count
            // as downloaded.
            request.errorMessage = ErrorReporter.getErrorMessage(e);
        }
    }

    /**
     * One download: files of a storage, the folder they were chosen in, and the progress.
     */
    public static class DownloadRequest extends TaskManager.BaseTask {
        public final AbstractFileSystem fileSystem;
        public final ArrayList<SFile> files;
        public final SFile folder;
        public final ArrayList<File> localFiles = new ArrayList<>();
        public final long totalBytes;

        public volatile String action;
        public volatile long doneBytes;
        public volatile long currentBytes;

        public DownloadRequest(AbstractFileSystem fileSystem, ArrayList<SFile> files, SFile folder) {
            this.fileSystem = fileSystem;
            // The request keeps its own copy of the list, empty for null, so later changes to the
            // caller's list don't alter the download.
            this.files = files == null ? new ArrayList<SFile>() : new ArrayList<>(files);
            this.folder = folder;
            long total = 0;
            for (SFile f : this.files) {
                // Negative sizes count as 0 toward the total.
                total += Math.max(0, f.getSize());
            }
            totalBytes = total;
        }

        @Override
        public String getTitle() {
            return ResourceUtils.getString(R.string.downloading_title);
        }

        @Override
        public int getProgress() {
            if (totalBytes <= 0) {
                return 0;
            }
            // Finished files plus the bytes of the current file. Example: total 1000, done 400 and
            // current 150 give 55. The result is capped at 100 for sizes reported too low.
            return (int) Math.min(100, (doneBytes + currentBytes) * 100 / totalBytes);
        }
    }

    /**
     * Progress of the file being downloaded, in bytes (storages that report raw byte counts call
     * {@link #updateProgress(long)} directly); it reads the request's cancel.
     */
    public static class CloudDownloadCallback extends ProgressListener {
        private final DownloadRequest request;
        private final long size;

        public CloudDownloadCallback(DownloadRequest request, long size) {
            this.request = request;
            this.size = size;
            request.currentBytes = 0;
        }

        @Override
        public void onProgress(double progress) {
            // progress is a fraction from 0 to 1, so 0.25 on a 4000-byte file sets 1000.
            request.currentBytes = (long) (progress * size);
        }

        @Override
        public void updateProgress(long transferredBytes) {
            request.currentBytes = transferredBytes;
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public boolean isCancelled() {
            // The copier reads this, so a cancel on the request stops the stream copy.
            return request.cancelled;
        }
    }

    /**
     * Posted (sticky) when a download ends: its id, and the request with the local files and the
     * action.
     */
    public static class DownloadFinishedEvent {
        public final int id;
        public final DownloadRequest request;

        public DownloadFinishedEvent(int id, DownloadRequest request) {
            this.id = id;
            this.request = request;
        }
    }
}
