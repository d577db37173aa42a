/*
 * Copies or moves a list of files and folders from the request's source file system to its
 * destination, going through folders recursively and reporting progress through the abstract
 * updateProgress. Each copied item gets a free name in the target from uniqueName, checked against
 * a listing of the target taken once per folder. When a replace list is given, the same-named old
 * entry is deleted and the new copy is then renamed onto its name. A move is a copy followed by
 * deleting the source. The shared cancelled flag is read by the loop, after each file and by
 * CopyProgress, and failures end in errorMessage or in the subclass's handleFailure.
 */
package com.cv.filemanager.operation;

import android.app.IntentService;
import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.mega.MegaCloudStorage;
import com.cv.filemanager.filemanager.root.RootFileSystem;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

abstract public class BaseCopyService extends IntentService {
    /**
     * Stays null until a failed copy that does not involve RootFileSystem sets it from
     * ErrorReporter in copyFiles.
     */
    String errorMessage = null;

    protected long totalBytes = 0;
    protected int totalCount = 0;
    /**
     * Incremented by copyFiles once for each regular file that finishes its copy, replaced ones
     * included; folders and items skipped during a move are not counted.
     */
    protected int copiedCount = 0;
    protected long copiedBytes = 0;

    /**
     * Read before each folder, before each item, after each file copy and by CopyProgress; once it
     * is set, copyFiles returns false and CopyProgress closes its source stream instead of
     * reporting.
     */
    protected boolean cancelled = false;

    public BaseCopyService(String name) {
        super(name);
        errorMessage = null;
    }

    /**
     * Returns true when every item of sourceFiles was handled, and false on cancellation, on a
     * failed subfolder or on an exception. Recursion passes a null replace list, so replacement
     * applies only to the top-level items of a call. For example, with "a.txt" in target and in
     * replaceList, the copy is first written as "a 2.txt", then "a.txt" is deleted and "a 2.txt"
     * is renamed to "a.txt".
     */
    protected boolean copyFiles(CopyIntentService.CopyRequest request,
                                ArrayList<SFile> sourceFiles, SFile target, ArrayList<SFile> replaceList) {
        try {
            // A cancel that is already set returns false before the target is listed or touched.
            if (cancelled) return false;
            // Listed once and not refreshed, so it shows the target as it was before this loop;
            // both the move-skip test and uniqueName use it.
            final ArrayList<SFile> existingFiles = request.destination.listFiles(target);
            int i = 0;

            while (i < sourceFiles.size() && !cancelled) {
                final SFile f = sourceFiles.get(i);
                updateProgress(f.getName(), 0, f.getSize());
                // when moving, skip files that already exist in the target
                if (request.move && existingFiles.contains(f)) {
                    // do nothing
                } else if (f.isDirectory()) {
                    // Generate a unique name for this copy
                    String dirName = uniqueName(f, existingFiles);
                    // A null result skips the folder without an error: its contents are not copied
                    // and, when moving, the source folder is kept.
                    SFile created = request.destination.createDirectory(target, dirName, false);
                    if (created != null) {
                        // Children are listed on the source file system and written into the new
                        // folder; a false result at any depth stops the whole copy.
                        if (!copyFiles(request, request.source.listFiles(f), created, null))
                            return false;

                        // replace an existing directory of the same name
                        if (replaceList != null && replaceList.size() > 0) {
                            final String nameToReplace = f.getName();
                            for (final SFile file : replaceList) {
                                if (file.getName().equals(nameToReplace)) {
                                    // The old folder and everything under it are removed first, so
                                    // its name is free for the rename on the next lines.
                                    deleteRecursively(request.destination, file, 0);
                                    SFile targetIn = request.destination.buildFile(target, nameToReplace);
                                    request.destination.rename(created, targetIn.setName(nameToReplace), false, false);
                                    break;
                                }
                            }
                        }

                        if (request.move) {
                            // Reached only after the recursive copy returned true, so a cancelled
                            // or failed subtree keeps its source.
                            request.source.deleteFile(f, false, true);
                        }
                    }
                } else {
                    // Generate a unique name for this file
                    String fileName = uniqueName(f, existingFiles);
                    SFile targetFile = request.destination.buildFile(target, fileName);

                    SFile copy;
                    InputStream inputStream = null;
                    // When either side is MegaCloudStorage, its static copyFile does the copy and
                    // no stream is opened here, so CopyProgress gets a null stream.
                    if (request.source instanceof MegaCloudStorage ||
                            request.destination instanceof MegaCloudStorage) {
                        copy = MegaCloudStorage.copyFile(
                                request, f,
                                targetFile,
                                new CopyProgress(inputStream, fileName, f));
                    } else {
                        inputStream = request.source.openStream(f);
                        // The finally block closes the stream whether copyFileWithProgress returns
                        // or throws.
                        try {
                            copy = request.destination.copyFileWithProgress(
                                    request, inputStream, f,
                                    targetFile,
                                    new CopyProgress(inputStream, fileName, f));
                        } finally {
                            inputStream.close();
                        }
                    }
                    // Marks the file as done by reporting a progress of 1 under the target name.
                    updateProgress(fileName, 1, f.getSize());

                    // If cancel came during the copy, any copy that was made is deleted before
                    // false is returned.
                    if (cancelled) {
                        // if cancelled, we delete possible leftovers
                        if (copy != null) {
                            request.destination.deleteFile(copy, true, false);
                        }
                        return false;
                    }

                    if (copy == null) {
                        throw SFMException.create(
                                ResourceUtils.getString(R.string.copy_failed_no_result), null, true);
                    }

                    // Catches a local copy that came out empty from a non-empty source, such as a
                    // 0-byte result for a 10 KB file. The empty file is removed, and a failure of
                    // that removal is ignored so the empty-file error is the one thrown.
                    if (copy.exists() && copy.isLocal() && copy.getSize() == 0L && f.getSize() > 0L) {
                        try {
                            request.destination.deleteFile(copy, true, false);
                        } catch (Exception ignored) {
                            // Ignore cleanup failure
                        }
                        throw new SFMException(ResourceUtils.getString(R.string.copy_failed_empty_file), false);
                    }

                    // The source is deleted only when the copy exists, so a move does not remove a
                    // file that has no written copy.
                    if (copy.exists() && request.move) {
                        // do the move
                        request.source.deleteFile(f, true, true);
                    }

                    // handle override
                    if (copy.exists() && replaceList != null && replaceList.size() > 0) {
                        // Same pattern as for folders: the old entry with the source's name is
                        // deleted, then the uniquely named copy is renamed onto that name.
                        for (final SFile file : replaceList) {
                            if (file.getName().equals(f.getName())) {
                                request.destination.deleteFile(file, true, true);
                                SFile targetIn = request.destination.buildFile(target, f.getName());
                                request.destination.rename(copy, targetIn.setName(f.getName()), true, false);
                                break;
                            }
                        }
                    }

                    copiedCount++;
                }
                i++;
            }
            return true;
        } catch (Exception e) {
            // On a root file system the subclass decides the return value; elsewhere the message
            // is kept in errorMessage and false is returned.
            if (request.source instanceof RootFileSystem || request.destination instanceof RootFileSystem) {
                return handleFailure(request);
            } else {
                errorMessage = ErrorReporter.getCopyErrorMessage(e, request);
            }
            return false;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Return a name not yet taken in existingFiles, appending " 2", " 3", etc. on duplicates.
     * Directories are never given extension-aware names; files keep their extension.
     */
    public static String uniqueName(SFile file, ArrayList<SFile> existingFiles) {
        String norm;
        String baseName;
        int attempt;

        if (file.isDirectory()) {
            norm = file.getName();
            baseName = norm;
            attempt = 2;
            // The name itself is tried first and the counter starts at 2, so with "Docs" and "Docs
            // 2" present the result is "Docs 3".
            while (nameExists(existingFiles, norm)) {
                norm = baseName + " " + attempt++;
            }
        } else {
            norm = file.getName();
            baseName = getNameWithoutExtension(norm);
            String ext = FileManagerUtils.getFileExtension(norm, false);
            // "readme" and ".hidden" have no base name: the counter goes after the whole name.
            if (TextUtils.isEmpty(baseName)) {
                baseName = norm;
                ext = "";
            }
            attempt = 2;
            // Example: "photo.jpg" with "photo.jpg" and "photo 2.jpg" present becomes "photo
            // 3.jpg", with the counter placed before the extension.
            while (nameExists(existingFiles, norm)) {
                if (TextUtils.isEmpty(ext)) {
                    norm = baseName + " " + attempt++;
                } else {
                    norm = baseName + " " + attempt++ + "." + ext;
                }
            }
        }
        return norm;
    }

    /**
     * Exact, case-sensitive comparison; an empty list means any name is free.
     */
    public static boolean nameExists(ArrayList<SFile> existingFiles, String candidate) {
        for (SFile f : existingFiles) {
            if (TextUtils.equals(f.getName(), candidate)) {
                return true;
            }
        }
        return false;
    }

    /** Return the file name portion before the last dot, or "" if none. */
    public static String getNameWithoutExtension(String filename) {
        // Example: "a.b.c" gives "a.b", while ".hidden" gives "" because the part before its only
        // dot is empty.
        try {
            if (TextUtils.isEmpty(filename)) {
                return "";
            }
            String withoutExt = "";
            if (filename.contains(".")) {
                withoutExt = filename.substring(0, filename.lastIndexOf('.'));
            }
            if (!TextUtils.isEmpty(withoutExt)) {
                return withoutExt;
            }
        } catch (Exception ignored) {
            // Return empty on failure
        }
        return "";
    }

    // ── Abstract / overridable ───────────────────────────────────────────────

    public abstract void updateProgress(String fileName, double progress, long totalSize);

    protected abstract boolean handleFailure(CopyIntentService.CopyRequest request);

    // ── Progress listener ────────────────────────────────────────────────────

    public class CopyProgress extends ProgressListener {
        final SFile sourceFile;
        final String fileName;
        final InputStream stream;
        /**
         * The source size is read once at construction, and getSize returns it.
         */
        final long size;

        CopyProgress(InputStream inputStream, String targetName, SFile sourceFile) {
            stream = inputStream;
            fileName = targetName;
            this.sourceFile = sourceFile;
            size = this.sourceFile.getSize();
        }

        @Override
        public void onProgress(double progress) {
            // On cancel, the source stream is closed when one was passed and no progress is
            // reported; a failure to close is only printed.
            if (cancelled) {
                try {
                    if (stream != null) stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return;
            }
            // Reports under the target name, which can differ from the source name after
            // uniqueName.
            BaseCopyService.this.updateProgress(fileName, progress, sourceFile.getSize());
        }

        @Override
        public long getSize() {
            return size;
        }

        @Override
        public boolean isCancelled() {
            // Lets whoever holds this listener read the service's cancelled flag.
            return cancelled;
        }
    }

    /**
     * Deletes children before their folder and returns count plus the entries removed here, for
     * example 3 for a folder with two files when called with 0. A link to a folder is deleted
     * without following it.
     */
    private int deleteRecursively(AbstractFileSystem fs, SFile file, int count) throws Exception {
        if (file.isDirectory() && !file.isLink()) {
            List<SFile> children = fs.listFiles(file);
            if (children != null) {
                for (SFile child : children) {
                    count = deleteRecursively(fs, child, count);
                }
            }
        }
        fs.deleteFile(file, false, true);
        return count + 1;
    }
}
