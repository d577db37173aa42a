/*
 * Builds a ZIP archive from chosen files on a background IntentService. A caller puts an
 * ArchiveTask into the static TASKS map and starts the service with its id. onHandleIntent looks
 * the task up, runs it, and marks it finished whatever happens. ArchiveTask.run sums the sizes
 * first, then opens the output either as a plain file or through the fallback storage, and add
 * walks folders recursively into zip entries. While it writes, add updates the volatile progress
 * fields that the display reads on another thread, and it polls the cancel flag between files and
 * between buffer reads.
 */
package com.cv.filemanager.operation;

import android.app.IntentService;
import android.content.Intent;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.MediaScanFinishedEvent;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Compresses files to a ZIP archive in the background. The caller registers an {@link ArchiveTask}
 * in {@link #getTasks()} under an id and starts the service with that id as the int extra
 * "COMPRESS_ID"; the task's progress fields are updated while the archive is written
 * (ArchiveProgressDialog shows them). When it is done the open file lists reload.
 */
public class ArchiveIntentService extends IntentService {

    public static final String EXTRA_ID = "COMPRESS_ID";

    /**
     * Callers add tasks from their own thread while the worker reads them, so the map is
     * concurrent. Tasks are only looked up, never removed here, so a task stays readable after it
     * ends.
     */
    private static final Map<Integer, ArchiveTask> TASKS = new ConcurrentHashMap<>();

    public ArchiveIntentService() {
        super("ArchiveIntentService");
    }

    public static Map<Integer, ArchiveTask> getTasks() {
        return TASKS;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra yields -1, which finds a task only if one was stored under -1.
        ArchiveTask task = TASKS.get(intent.getIntExtra(EXTRA_ID, -1));
        if (task == null) {
            return;
        }
        try {
            task.run();
        } catch (Exception e) {
            // The exception is kept on the task for the progress display rather than rethrown, so
            // the service thread goes on to the next intent.
            task.error = e;
        } finally {
            // Set in finally so a failed or cancelled run still reads as finished, and the reload
            // event is posted in every case.
            task.finished = true;
            EventBus.getDefault().post(new MediaScanFinishedEvent());
        }
    }

    /**
     * One compression: the files (of the source storage) go into the archive "title" in the
     * folder "location"; inside the archive they are put under "targetFolder" when one is given.
     * A location the app can't write to directly is written through the target (SD-card) storage.
     */
    public static class ArchiveTask {
        public final ArrayList<SFile> files;
        public final LocalFileSystem source;
        public final FallbackFileSystem target;
        public final SFile location;
        public final String targetFolder;
        public final String title;

        /**
         * These are written by the service thread and read by the progress display on another
         * thread, hence volatile.
         */
        public volatile long totalBytes;
        public volatile long doneBytes;
        public volatile String currentFile;
        public volatile boolean finished;
        public volatile boolean cancelled;
        public volatile Exception error;

        public ArchiveTask(ArrayList<SFile> files, LocalFileSystem source, FallbackFileSystem target,
                           SFile location, String targetFolder, String title) {
            this.files = files;
            this.source = source;
            this.target = target;
            this.location = location;
            this.targetFolder = targetFolder;
            this.title = title;
        }

        /**
         * Done percentage, 0 to 100.
         */
        public int getProgress() {
            // With no known size it shows 0 until finished, then 100. Example: totalBytes 2000 and
            // doneBytes 500 give 500*100/2000 = 25.
            return totalBytes <= 0 ? (finished ? 100 : 0) : (int) (doneBytes * 100 / totalBytes);
        }

        void run() throws Exception {
            // Sizes are summed before anything is written, so getProgress has its denominator from
            // the first byte.
            ArrayList<File> sources = new ArrayList<>();
            for (SFile file : files) {
                File f = source.toJavaFile(file);
                sources.add(f);
                totalBytes += size(f);
            }
            // Strips surrounding spaces and leading or trailing slashes, then adds a single slash.
            // For example " /docs/old/ " becomes "docs/old/", giving entries such as
            // "docs/old/report.pdf". A null or blank folder gives no prefix.
            String prefix = targetFolder == null ? "" : targetFolder.trim().replaceAll("^/+|/+$", "");
            if (!prefix.isEmpty()) {
                prefix = prefix + "/";
            }
            File archive = new File(location.getPath(), title);
            OutputStream out;
            // A folder the app can write to gets a direct file stream; otherwise the fallback
            // storage builds the file and opens the stream.
            if (archive.getParentFile() != null && archive.getParentFile().canWrite()) {
                out = new FileOutputStream(archive);
            } else {
                AbstractFileSystem writer = target;
                out = writer.openOutputStream(writer.buildFile(location, title));
            }
            // written turns true only when every source went through add without an exception.
            boolean written = false;
            // try-with-resources closes the zip, and with it out, before the finally below runs,
            // so the delete acts on a closed file.
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (File f : sources) {
                    add(zip, f, prefix + f.getName());
                }
                written = true;
            } finally {
                // a cancelled or failed archive is not left half written
                if (cancelled || !written) {
                    archive.delete();
                }
            }
        }

        /**
         * A folder's size is the sum of its files, and a folder whose listFiles returns null
         * counts as 0.
         */
        private long size(File f) {
            if (f.isDirectory()) {
                long sum = 0;
                File[] children = f.listFiles();
                if (children != null) {
                    for (File child : children) {
                        sum += size(child);
                    }
                }
                return sum;
            }
            return f.length();
        }

        private void add(ZipOutputStream zip, File f, String name) throws IOException {
            // Checked on entry, so after a cancel the remaining files and folders are skipped.
            if (cancelled) {
                return;
            }
            currentFile = f.getName();
            if (f.isDirectory()) {
                // The trailing slash marks a folder entry in a ZIP. It holds no data, so it is
                // closed at once, and the children are named under it.
                zip.putNextEntry(new ZipEntry(name + "/"));
                zip.closeEntry();
                File[] children = f.listFiles();
                if (children != null) {
                    for (File child : children) {
                        add(zip, child, name + "/" + child.getName());
                    }
                }
                return;
            }
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(f.lastModified());
            zip.putNextEntry(entry);
            byte[] buffer = new byte[16384];
            try (InputStream in = new FileInputStream(f)) {
                int n;
                // A cancel stops the copy between 16 KB reads and leaves the entry short; run then
                // deletes the archive. read returns -1 at end of file, which ends the loop.
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    zip.write(buffer, 0, n);
                    // Counts bytes read from the source, not compressed bytes, so the figure
                    // matches totalBytes.
                    doneBytes += n;
                }
            }
            zip.closeEntry();
        }
    }
}
