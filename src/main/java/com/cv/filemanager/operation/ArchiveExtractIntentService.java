/*
 * Runs archive extractions on the IntentService worker thread, one intent at a time. A caller
 * builds an ExtractOperation and hands it to start, which puts it in the shared static map under a
 * new id. onHandleIntent finds it by that id, picks an extractor from the archive name and lets it
 * write into the operation's ExtractProgress. Results are never returned directly: the service
 * fills the operation's volatile error and finished fields for other threads to read. Password
 * failures become a RequestPwdException, so the run can be started again with a password.
 */
package com.cv.filemanager.operation;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.MediaScanFinishedEvent;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.UriPathResolver;
import com.cv.filemanager.filemanager.archive.ArchiveExtractor;
import com.cv.filemanager.filemanager.archive.ArchiveExtractor2;
import com.cv.filemanager.filemanager.archive.SevenZExtractor;
import com.cv.filemanager.filemanager.archive.TarExtractor;
import com.cv.filemanager.filemanager.archive.ZipExtractor;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.usb.UsbFileSystem;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;

import org.apache.commons.compress.PasswordRequiredException;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extracts an archive in the background. The caller registers an {@link ExtractOperation} in
 * {@link #getOperations()} under an id and starts the service with that id as the int extra
 * "EXTRACT_ID" (ExtractProgressDialog follows the same id). The extractor is chosen by the
 * archive's name: zip (also jar, apk), rar, tar, tar.gz and 7z. When the archive needs a password
 * the operation ends with a {@link SFMException.RequestPwdException}; the dialog then asks for it
 * and starts the operation again. When it is done the open file lists reload.
 */
public class ArchiveExtractIntentService extends IntentService {

    public static final String EXTRA_ID = "EXTRACT_ID";

    /**
     * Shared between the callers and the worker thread, hence concurrent; onHandleIntent only
     * reads it, so an entry stays here after its run ends.
     */
    private static final Map<Integer, ExtractOperation> OPERATIONS = new ConcurrentHashMap<>();

    public ArchiveExtractIntentService() {
        super("ArchiveExtractIntentService");
    }

    public static Map<Integer, ExtractOperation> getOperations() {
        return OPERATIONS;
    }

    /**
     * Registers the operation under a new id, with a fresh progress, and starts the service.
     *
     * @return the id, for the progress dialog
     */
    public static int start(Context context, ExtractOperation op) {
        // reset runs before the operation is put in the map and startService runs after, so the
        // service and the dialog never see an old run's progress or error under the new id.
        int id = FileManagerUtils.generateUniqueId();
        op.reset();
        OPERATIONS.put(id, op);
        context.startService(new Intent(context, ArchiveExtractIntentService.class).putExtra(EXTRA_ID, id));
        return id;
    }

    /**
     * The item of a local file or folder, as an extraction or a compression takes it.
     */
    public static SFile localFile(File file) {
        SFile sFile = new SFile();
        // Filled as internal storage, whatever volume the file is on.
        LocalFileSystem.populateSFile(file, SType.INTERNAL, sFile);
        return sFile;
    }

    /**
     * The archive a uri points to (FileDialogs.showExtractFolderChooser tags the folder chooser
     * with it): a file uri, or a content uri with a path on the device (as UriPathResolver finds
     * it); null for another uri or a file that is not there.
     */
    public static SFile archiveFromUri(String uri) {
        Uri parsed = uri == null ? null : Uri.parse(uri);
        // A uri that resolves to no path on the device ends here with null.
        String path = parsed == null ? null : UriPathResolver.getPathFromUri(SFMApp.getAppContext(), parsed);
        if (path == null) {
            return null;
        }
        File file = new File(path);
        // A folder or a missing file gives null rather than an item.
        return file.isFile() ? localFile(file) : null;
    }

    /**
     * The archive a document uri of the USB stick shown points to (FileActions.openFileUri tags
     * the folder chooser with it), to be read from the stick; null for another storage or uri.
     */
    public static SFile documentFromUri(String uri, AbstractFileSystem storage) {
        // Only a content uri while the shown storage is a UsbFileSystem qualifies; a file uri or
        // another storage gives null.
        if (!(storage instanceof UsbFileSystem) || uri == null || !uri.startsWith("content:")) {
            return null;
        }
        DocumentFile document = DocumentFile.fromSingleUri(SFMApp.getAppContext(), Uri.parse(uri));
        if (document == null || !document.isFile()) {
            return null;
        }
        SFile file = new SFile();
        ((UsbFileSystem) storage).fillFromDocument(document, file);
        return file;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // A missing extra reads as -1; an id with no registered operation ends the intent without
        // any change.
        ExtractOperation op = OPERATIONS.get(intent.getIntExtra(EXTRA_ID, -1));
        if (op == null) {
            return;
        }
        try {
            ArchiveExtractor extractor = createExtractor(op);
            if (extractor == null) {
                throw SFMException.notSupported();
            }
            extractor.extractAll(op.progress);
        } catch (Throwable e) {
            op.error = toPasswordRequest(e, op);
        } finally {
            // Set and posted on every path, success or failure, so anyone reading finished sees
            // the run end, and the lists reload even after an error.
            op.finished = true;
            EventBus.getDefault().post(new MediaScanFinishedEvent());
        }
    }

    /**
     * The extractor for the archive's name, or null for a kind that can't be extracted.
     */
    static ArchiveExtractor createExtractor(ExtractOperation op) {
        // The name is lowercased, so "Photos.ZIP" matches ".zip"; a null name becomes empty,
        // matches nothing and gives null.
        String name = op.archive.getName() == null ? "" : op.archive.getName().toLowerCase();
        // Only the end of the name is tested and the archive's content is never inspected; the
        // first matching group picks the extractor.
        if (name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".apk") || name.endsWith(".cbz")) {
            return new ArchiveExtractor2(op);
        }
        if (name.endsWith(".rar") || name.endsWith(".cbr")) {
            return new ZipExtractor(op);
        }
        if (name.endsWith(".tar") || name.endsWith(".tar.gz") || name.endsWith(".tgz")) {
            return new TarExtractor(op);
        }
        if (name.endsWith(".7z")) {
            return new SevenZExtractor(op);
        }
        return null;
    }

    /**
     * A missing or wrong password, as the libraries tell it, becomes a RequestPwdException: with no
     * message when a password is needed, with the "wrong password" text when the one given failed.
     * Any other failure is kept as it is.
     */
    private static Throwable toPasswordRequest(Throwable e, ExtractOperation op) {
        if (e instanceof SFMException.RequestPwdException) {
            return e;
        }
        // commons-compress throws PasswordRequiredException when the archive needs a key and none
        // was given.
        if (e instanceof PasswordRequiredException) {
            return new SFMException.RequestPwdException(null);
        }
        // zip4j signals a wrong key with its WRONG_PASSWORD code; other failures are matched by
        // their message, ignoring case.
        boolean wrongPassword = (e instanceof ZipException
                && ((ZipException) e).getCode() == ZipExceptionConstants.WRONG_PASSWORD)
                || FileManagerUtils.containsIgnoreCase(e.getMessage(), "Wrong Password");
        // A 7z read with a wrong key yields garbage, which the decoder reports as a corrupt or
        // unverifiable stream.
        if (!wrongPassword && op.password != null && op.password.length() > 0
                && op.archive.getName() != null && op.archive.getName().toLowerCase().endsWith(".7z")
                && e instanceof java.io.IOException && !(e instanceof SFMException)) {
            // This applies only when a non-empty password was given for a .7z name and the failure
            // is an IOException that is not an SFMException. For example, a 7z opened with the key
            // "abc" that fails while decoding asks for the password again.
            wrongPassword = true;
        }
        if (wrongPassword) {
            return new SFMException.RequestPwdException(ResourceUtils.getString(R.string.wrong_pwd_msg));
        }
        return e;
    }

    /**
     * One extraction: the archive (of the source storage) goes into a folder inside
     * destinationDirectory of the destination storage, named folderName when one is given, else
     * after the archive without its extension.
     */
    public static class ExtractOperation {
        /**
         * Plain fields, set by the caller before start and then read by the worker thread;
         * folderName is not set by the constructor and stays null unless the caller sets it.
         */
        public SFile archive;
        public SFile destinationDirectory;
        public AbstractFileSystem sourceFileSystem;
        public AbstractFileSystem destinationFileSystem;
        public String password;
        public String folderName;

        /**
         * volatile because the worker thread writes these while another thread reads them; reset
         * replaces progress rather than clearing it.
         */
        public volatile ExtractProgress progress = new ExtractProgress();
        public volatile boolean finished;
        public volatile Throwable error;

        public ExtractOperation(SFile archive, SFile destinationDirectory, AbstractFileSystem sourceFileSystem,
                                AbstractFileSystem destinationFileSystem, String password) {
            this.archive = archive;
            this.destinationDirectory = destinationDirectory;
            this.sourceFileSystem = sourceFileSystem;
            this.destinationFileSystem = destinationFileSystem;
            this.password = password;
        }

        /**
         * Readies the operation for a new run (after a password was entered).
         */
        void reset() {
            // A new ExtractProgress object, so a reader still holding the old one keeps the old
            // run's numbers.
            progress = new ExtractProgress();
            finished = false;
            error = null;
        }

        /**
         * True when the run ended because a password is needed or the one given was wrong.
         */
        public boolean needsPassword() {
            return error instanceof SFMException.RequestPwdException;
        }

        /**
         * A description for error logs (the password is not included).
         */
        public JSONObject getLogInfo() {
            JSONObject json = new JSONObject();
            try {
                json.put("archive", archive == null ? null : archive.getLogInfo());
                json.put("destination", destinationDirectory == null ? null : destinationDirectory.getLogInfo());
                json.put("source_file_system", sourceFileSystem == null ? null : sourceFileSystem.getClass().getSimpleName());
                json.put("destination_file_system", destinationFileSystem == null ? null : destinationFileSystem.getClass().getSimpleName());
                json.put("folder_name", folderName);
                // True only for a non-null, non-empty password.
                json.put("has_password", password != null && password.length() > 0);
            } catch (Exception e) {
                // a partial object is still useful
            }
            return json;
        }
    }

    /**
     * The progress of one extraction. The extractors give the total (setTotal/setTotalSize), the
     * entry being extracted (setCurrentName/setCurrentFile), and the bytes written: either per
     * entry, through the file systems' stream copy ({@link #updateProgress(long)} with the bytes
     * of the current entry so far), or as chunks ({@link #addProgress(int)}).
     */
    public static class ExtractProgress extends ProgressListener {
        /**
         * done holds the bytes of finished entries and of chunks, current the bytes of the entry
         * in progress; their sum is the total written so far.
         */
        private volatile long total;
        private volatile long done;
        private volatile long current;
        private volatile String currentName;
        private volatile boolean cancelled;

        /**
         * False while the stream path of the zip extractor still has entries to read.
         */
        public volatile boolean completed = true;
        /**
         * True while the 7z extractor works through the entries.
         */
        public volatile boolean running;

        public void setTotal(long total) {
            this.total = total;
        }

        public void setTotalSize(long total) {
            setTotal(total);
        }

        /**
         * A new entry starts: the bytes of the previous one count as done.
         */
        public void setCurrentName(String name) {
            // For example, after an entry of 300 bytes (current 300, done 1000), the next name
            // makes done 1300 and current 0.
            done += current;
            current = 0;
            currentName = name;
        }

        public void setCurrentFile(String name) {
            setCurrentName(name);
        }

        public String getCurrentName() {
            return currentName;
        }

        public void addProgress(int bytes) {
            // Chunk callers never set current, so their bytes go straight into done.
            done += bytes;
        }

        @Override
        public void updateProgress(long transferredBytes) {
            // Replaces rather than adds, because transferredBytes is the running count for the
            // current entry.
            current = transferredBytes;
        }

        @Override
        public void onProgress(double progress) {
            // progress is a fraction of the whole total: with total 1000, a progress of 0.25 sets
            // current to 250.
            current = (long) (progress * total);
        }

        @Override
        public long getSize() {
            return total;
        }

        public long getDoneBytes() {
            return done + current;
        }

        /**
         * Done percentage, 0 to 100 (a total known only roughly never shows more than 100).
         */
        public int getPercent() {
            if (total <= 0) {
                return 0;
            }
            // For example, total 200, done 150 and current 90 give 240*100/200 = 120, which is
            // capped at 100; a total of 0 or less gives 0 and avoids a division by zero.
            return (int) Math.min(100, getDoneBytes() * 100 / total);
        }

        public void cancel() {
            // Only sets the flag that isCancelled returns; nothing here stops the worker.
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
