package com.cv.filemanager.filemanager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Scans files and folders into media providers.
 */
public class MediaScanner {

    /**
     * Created lazily under the class lock, so concurrent callers share one instance.
     */
    private static MediaScanner instance;

    /**
     * singleton factory
     *
     * @return a static instance of MediaScanner
     */
    public static MediaScanner getInstance() {
        synchronized (MediaScanner.class) {
            if (instance == null) {
                instance = new MediaScanner();
            }
            return instance;
        }
    }

    /**
     * Replaced by a new thread once the previous one has stopped running.
     */
    private MediaScanThread scanThread;

    /**
     * Only a directory scanned recursively is marked with "scanContent". A plain file, or a
     * directory without recursion, is scanned as its single path.
     */
    public void scanFileWithContent(SFile file, boolean recursive) {

        if (file.isDirectory() && recursive) {
            file.putExtra("scanContent", "y");
        }

        queueScan(file);
    }

    /**
     * Queues a file or folder for scanning
     *
     * @param file the SFile representing a local file or folder
     */
    public void queueScan(final SFile file) {
        // Non-local files are ignored entirely.
        if (file.isLocal()) {
            if (file.isDirectory()) {
                // insert and delete a dummy image entry inside the folder
                insertMediaImage(file);
            }

            // The thread must exist before enqueue. A thread that stopped after idling is replaced
            // here.
            ensureScanThreadRunning();
            scanThread.enqueue(file);
        }
    }


    /**
     * Thread that actually performs the scan using the Android MediaScanner
     */
    private class MediaScanThread extends Thread implements MediaScannerConnection.MediaScannerConnectionClient {

        /**
         * After 20000 ms with an empty queue the thread exits. A later queueScan then starts a new
         * one.
         */
        private final int idleTimeoutMs = 20000;
        private final LinkedBlockingQueue<SFile> pendingQueue = new LinkedBlockingQueue<SFile>();
        private FileTypeResolver typeResolver = FileTypeResolver.getInstance();
        private MediaScannerConnection scanner;
        boolean running;

        /**
         * The thread starts only once the scanner connects, so files queued earlier wait in the
         * queue. running is set here so no second thread is created during connection.
         */
        MediaScanThread(MediaScanner mediaScanner) {
            scanner = new MediaScannerConnection(SFMApp.getAppContext(), this);
            scanner.connect();
            running = true;
        }

        /**
         * notify must be called while holding the queue's lock. It wakes run() from its timed
         * wait.
         */
        public void enqueue(SFile file) {
            synchronized (pendingQueue) {
                pendingQueue.add(file);
                pendingQueue.notify();
            }
        }

        /**
         * Scans the root path and then every file beneath it. Subfolders themselves are not passed
         * to the scanner.
         */
        void scanWithContent(SFile file) {
            scanner.scanFile(file.getPath(), null);
            File f = new File(file.getPath());
            scanDirectoryRecursive(f);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {

        }

        @Override
        public void onMediaScannerConnected() {
            // Start processing pendingQueue only after MediaScanner is finished with connecting
            if (getState().equals(Thread.State.NEW)) {
                start();
            }
        }

        @Override
        public void run() {
            do {
                try {
                    // Emptiness is re-checked after the wait because the wait may end by timeout
                    // or a spurious wakeup.
                    if (pendingQueue.isEmpty()) {
                        // pendingQueue is empty wait for new files to appear
                        synchronized (pendingQueue) {
                            pendingQueue.wait(idleTimeoutMs);
                        }
                    }
                    if (pendingQueue.isEmpty()) {
                        // We waited for new items to appear in pendingQueue, but still it's empty. Break the loop.
                        break;
                    }
                    SFile file;
                    synchronized (pendingQueue) {
                        file = pendingQueue.poll();
                    }
                    if (file != null) {
                        if (file.getExtra("scanContent", null) != null) {
                            scanWithContent(file);
                        } else {
                            String mimeType = typeResolver.getMimeType(file);
                            scanner.scanFile(file.getPath(), mimeType);
                        }
                    }
                } catch (Exception e) {
                    // Per-item failures are swallowed so one bad file does not end the loop.
                    FileManagerUtils.logDebug(e.getMessage());
                }
            } while (!isInterrupted());
            release();
        }

        /**
         * Clearing running lets ensureScanThreadRunning start a fresh thread.
         */
        private void release() {
            scanner.disconnect();
            running = false;
        }

        /**
         * listFiles may return null for an unreadable folder. The resulting exception is caught,
         * so that folder is skipped.
         */
        void scanDirectoryRecursive(File file) {
            if (file == null) {
                return;
            }
            File folder = new File(file.getPath());
            if (folder.isDirectory()) {
                try {
                    File[] files = folder.listFiles();
                    for (File child : files) {
                        scanDirectoryRecursive(child);
                    }
                } catch (Exception e) {

                }
            } else {
                scanner.scanFile(folder.getAbsolutePath(), null);
            }

        }

        boolean isRunning() {
            return running;
        }
    }

    /**
     * Inserts a dummy image entry for the folder into the MediaStore, removes it again
     * and deletes the dummy file. A file of the dummy's name in the folder is the user's: then
     * nothing is done.
     */
    private void insertMediaImage(SFile file) {
        // get fake file
        File fakeFile = new File(file.getPath(), "a.jpg");
        if (fakeFile.exists()) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, fakeFile.getAbsolutePath());
            ContentResolver resolver = SFMApp.getAppContext().getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            resolver.delete(uri, null, null);
        } catch (Exception ignored) {

        } finally {
            fakeFile.delete();
        }
    }


    private void ensureScanThreadRunning() {
        if (scanThread == null || !scanThread.isRunning()) {
            scanThread = new MediaScanThread(this);
        }
    }
}
