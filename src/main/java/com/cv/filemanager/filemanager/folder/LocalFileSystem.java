/*
 * Implements the file-system operations for a local storage device on top of java.io.File. Every
 * operation catches its failures and maps them through toSFMException, so callers only see
 * SFMException. populateSFile is the single point that fills an SFile from a File, and it is
 * reused after create, copy and move so the SFile matches the disk. MediaScanner and
 * MediaStoreHelper are called after each change to keep the media index in step. listChildren adds
 * folder sizes from FolderSizeScanner when a preference, kept current by a listener registered in
 * the constructor, allows it. searchRecursively shares its FileSearcher with reset, which can
 * cancel it.
 */
package com.cv.filemanager.filemanager.folder;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.format.Formatter;

import androidx.documentfile.provider.DocumentFile;

import com.cv.filemanager.R;
import com.cv.filemanager.smb.FileCategoryLoader;
import com.cv.filemanager.database.LocalFile;
import com.cv.filemanager.database.MSFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.filemanager.MediaScanner;
import com.cv.filemanager.filemanager.MediaStoreHelper;
import com.cv.filemanager.filemanager.PrefsListenerRegistrar;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.StreamCopier;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.DocumentFileManager;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.SSLException;

public class LocalFileSystem extends AbstractFileSystem {

    /**
     * Device whose type decides whether folder sizes are computed.
     */
    private UniqueStorageDevice storageDevice;
    /**
     * Search in progress, created lazily by searchRecursively and dropped by reset or when a
     * search ends.
     */
    private FileSearcher lister;
    private ShowFolderSizeListener prefListener;
    /**
     * Mirrors the "showFolderSize" preference; updated by ShowFolderSizeListener after
     * construction.
     */
    private boolean showFolderSize;
    private NumberFormat numberFormat;

    public LocalFileSystem(UniqueStorageDevice storageDevice) {
        super(storageDevice);
        this.storageDevice = storageDevice;
        numberFormat = NumberFormat.getInstance();
        showFolderSize = SFMApp.getInstance().getPrefs().getBoolean("showFolderSize",false);
        // Starts browsing at the device's root folder, using its path both as path and as id.
        super.resetToDirectory(new SFile()
                .setPath(storageDevice.getPath())
                .setId(storageDevice.getPath())
                .setName(storageDevice.getName())
                .setType(SFile.Type.DIRECTORY)
                .setLocationType(storageDevice.getType()));

        prefListener = new ShowFolderSizeListener();
        PrefsListenerRegistrar.registerPrefsListener(prefListener);
    }

    /**
     * Folder sizes need an extra MediaStore query, so they are computed only when the preference
     * is on, the calling thread is named "LIST_LOADER_THREAD" and the device is internal or
     * external storage.
     */
    private boolean shouldListFolderSizes() {
        return showFolderSize
                && Thread.currentThread().getName().equals("LIST_LOADER_THREAD")
                && (storageDevice.getType() == SType.INTERNAL || storageDevice.getType() == SType.EXTERNAL);
    }

    /**
     * Overwrites sFile's id, parent, path, name, size, date, MIME type and hidden flag from the
     * file on disk. Directories get size 0 here; listChildren may later replace it with a folder
     * total.
     */
    public static void populateSFile(File file, SType locationType, SFile sFile) {
        sFile.setId(file.getAbsolutePath())
                .setParentId(file.getParent())
                .setParentPath(file.getParent())
                .setPath(file.getAbsolutePath())
                .setName(file.getName())
                .setSize(file.isDirectory() ? 0 : file.length())
                .setLastModified(file.lastModified())
                .setLocationType(locationType)
                .setMimeType(FileManagerUtils.getMimeType(file.getAbsolutePath(), file.isDirectory()))
                .setHidden(file.isHidden());
        // The canonical path resolves links. If it or the type lookup throws, the plain path is
        // stored instead and the type is left as it was.
        try {
            sFile.setLinkedPath(file.getCanonicalPath());
            sFile.setType(LocalFile.resolveFileType(file));
        } catch (Throwable e) {
            sFile.setLinkedPath(file.getPath());
        }
    }

    /**
     * Returns matches for one media type, newest modified first. A null cursor gives an empty
     * list, and any error becomes an SFMException for the location's path.
     */
    private ArrayList<SFile> queryMediaFiles(int mediaType, String search, String dir, SFile location) throws SFMException {
        try {
            ArrayList<SFile> result = new ArrayList<>();
            FileCategoryLoader loader = new FileCategoryLoader(SFMApp.getInstance());
            // SQL expression that extracts the file name from the _data path
            String query = "replace(_data, rtrim(_data, replace(_data, '" + File.separator + "', '' ) ), '')";
            String[] proj = new String[]{query + " AS NAME", "_data"};
            Cursor cursor = SFMApp.getInstance().getContentResolver().query(
                    loader.contentUriFor(mediaType),
                    proj,
                    loader.fileSelection(mediaType, search, dir),
                    null,
                    "date_modified desc");
            return cursor != null ? readCursor(cursor, location) : result;
        } catch (Exception ex) {
            throw toSFMException(ex, location.getPath());
        }
    }

    /**
     * Builds one entry per row, reading only the _data column, and closes the cursor once all rows
     * are read.
     */
    private ArrayList<SFile> readCursor(Cursor cursor, SFile location) throws SFMException {
        try {
            ArrayList<SFile> result = new ArrayList<>();
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    SFile out;
                    // Results take the class of the location, so a search from an MSFile location
                    // yields MSFile entries.
                    if (location instanceof MSFile) {
                        out = new MSFile();
                    } else {
                        out = new SFile();
                    }
                    File file = new File(filePath);
                    // Rows whose file no longer exists on disk are dropped rather than reported.
                    if (file.exists()) {
                        populateSFile(file, location.getLocationType(), out);
                        result.add(out);
                    }
                } while (cursor.moveToNext());
            }
            closeCursor(cursor);
            return result;
        } catch (Exception ex) {
            throw toSFMException(ex, location.getPath());
        }
    }

    public static ArrayList<SFile> toSFiles(List<File> files, SType locationType) {
        ArrayList<SFile> result = new ArrayList<>();
        for (File file : files) {
            SFile sFile = new SFile();
            populateSFile(file, locationType, sFile);
            result.add(sFile);
        }
        return result;
    }


    /**
     * Maps any exception to an SFMException, checking the most specific cases first, so the order
     * of the checks matters. A null exception gives a wrapped null, and a null path becomes empty.
     */
    public static SFMException toSFMException(Exception ex, String path) {
        if (ex == null) {
            return SFMException.wrap(null);
        }
        if (path == null){
            path = "";
        }
        if (ex instanceof SFMException) {
            return (SFMException) ex;
        }
        // A FileNotFoundException mentioning EACCES is a permission failure and must be caught
        // before the general FileNotFoundException case below.
        if (ex instanceof FileNotFoundException
                && FileManagerUtils.containsIgnoreCase(ex.getMessage(), "EACCES")) {
            return SFMException.accessDenied(ex);
        }
        if (ex instanceof FileNotFoundException) {
            return SFMException.ioError(path, ex);
        }
        // The remaining cases are recognised by message text, since the same exception class can
        // carry different causes.
        if (FileManagerUtils.containsIgnoreCase(ex.getMessage(), "No space left on device")) {
            return SFMException.noSpace();
        }
        if (ex instanceof SecurityException) {
            return SFMException.accessDenied(ex);
        }
        if (FileManagerUtils.containsIgnoreCase(ex.getMessage(), "Wrong Password")) {
            return new SFMException.RequestPwdException(ResourceUtils.getString(R.string.wrong_pwd_msg));
        }
        if (ex instanceof SSLException
                && FileManagerUtils.containsIgnoreCase(ex.getMessage(), "Software caused connection abort")
                ) {
            return SFMException.networkError(ex);
        }
        return SFMException.wrap(ex);
    }

    protected void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria searchCriteria) throws SFMException {
        // Recursive searches walk the file system. Otherwise the MediaStore is queried for the
        // criteria's media type.
        if (searchCriteria.isRecursive()) {
            return searchRecursively(searchCriteria);
        } else {
            return queryMediaFiles(searchCriteria.getMediaType(), searchCriteria.getQuery(), searchCriteria.getDirectory(), searchCriteria.getLocation());
        }
    }


    @Override
    public File resolveLocalFile(SFile sFile) {
        return new File(sFile.getPath()).getParentFile();
    }

    @Override
    public Uri getUri(SFile sFile) {
        // Gives a file Uri only when the SFile reports that it exists, and null otherwise.
        if (isAccessible(sFile)) {
            return Uri.fromFile(toJavaFile(sFile));
        }
        return null;
    }

    @Override
    public boolean isAccessible(SFile sFile) {
        return sFile.exists();
    }

    @Override
    public boolean createDirectory(SFile sFile) throws SFMException {
        try {
            File file = new File(sFile.getPath());
            if (file.exists()) {
                throw SFMException.alreadyExists(null, file.getPath());
            } else if (file.mkdirs()) {
                populateSFile(file, sFile.getLocationType(), sFile);
                MediaScanner.getInstance().queueScan(sFile);
                return true;
            } else {
                throw SFMException.createDirectoryFailed(file.getAbsolutePath(), null);
            }
        } catch (Exception ex) {
            throw toSFMException(ex, sFile.getPath());
        }
    }

    @Override
    public SFile getRoot() {
        return new SFile();
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.internal_storage);
    }

    @Override
    public InputStream openStreamAt(SFile sFile, long offset) throws SFMException {
        try {
            InputStream in = new FileInputStream(new File(sFile.getPath()));
            // Zero or negative offsets leave the stream at the start of the file.
            if (offset > 0) {
                in.skip(offset);
            }
            return in;
        } catch (Exception ex) {
            throw toSFMException(ex, sFile.getPath());
        }
    }

    @Override
    public OutputStream openOutputStream(SFile file) throws SFMException {
        try {
            if (file.isDirectory()) {
                throw SFMException.invalidPath(file.getPath());
            }
            try {
                return new FileOutputStream(file.getPath());
            } catch (Exception ex) {
                // On API 21 and later, an existing writable document is reused; otherwise a new
                // one is created, and the stream is opened through the content resolver on its
                // Uri.
                if (Build.VERSION.SDK_INT >= 21) {
                    DocumentFile documentFile = null;
                    File fi = new File(file.getPath());
                    if (fi.exists()) {
                        documentFile = DocumentFileManager.getInstance().getDocumentFile(file);
                    }
                    if (documentFile == null || !documentFile.canWrite()) {
                        documentFile = DocumentFileManager.getInstance().createFile(file, false);
                    }
                    if (documentFile != null) {
                        return SFMApp.getInstance().getContentResolver().openOutputStream(documentFile.getUri());
                    }
                }
                // With no usable document, the original exception is reported as access denied.
                throw SFMException.accessDenied(ex);
            }
        } catch (Exception ex) {
            throw toSFMException(ex, file.getPath());
        }
    }

    /**
     * Renames on disk and refreshes to from the new location. On a cut the source is removed from
     * the MediaStore; otherwise the source is rescanned. The destination is scanned in both cases,
     * and a failed rename throws renameFailed.
     */
    private void performMove(SFile from, SFile to, boolean isCut) throws SFMException {
        try {
            File fromFile = new File(from.getPath());
            File toFile = new File(to.getPath());
            if (fromFile.renameTo(toFile)) {
                populateSFile(toFile, from.getLocationType(), to);
                if (isCut) {
                    MediaStoreHelper.removeFromMediaStore(from);
                } else {
                    MediaScanner.getInstance().scanFileWithContent(from, from.isDirectory());
                }
                MediaScanner.getInstance().scanFileWithContent(to, to.isDirectory());
            } else {
                throw SFMException.renameFailed(fromFile.getPath(), to.getPath(), null);
            }
        } catch (Exception ex) {
            throw toSFMException(ex, to.getPath());
        }
    }

    @Override
    public void deleteItem(SFile sFile, boolean removeFromMediaStore) throws SFMException {
        try {
            File f = new File(sFile.getPath());
            if (f.delete()) {
                if (new File(sFile.getPath()).exists()) {
                    throw SFMException.ioError(sFile.getPath(), null);
                }
                if (removeFromMediaStore) {
                    MediaStoreHelper.removeFromMediaStore(sFile);
                }
            } else {
                // On a failed delete, an MSFile is rescanned so the media index reflects what is
                // still on disk before the error is thrown.
                if (sFile instanceof MSFile) {
                    MediaScanner.getInstance().scanFileWithContent(sFile, sFile.isDirectory());
                }
                throw SFMException.ioError(sFile.getPath(), null);
            }
        } catch (Exception ex) {
            throw toSFMException(ex, sFile.getPath());
        }
    }

    @Override
    public File toJavaFile(SFile file) {
        return new File(file.getPath());
    }

    @Override
    public long getFileSize(SFile file) {
        return new File(file.getPath()).length();
    }

    @Override
    public boolean moveFile(SFile from, SFile to) throws SFMException {
        try {
            File fromFile = new File(from.getPath());
            File toFile = new File(to.getPath());
            if (fromFile.renameTo(toFile)) {
                to.copyAttributesFrom(from);
                to.setId(to.getPath());
                MediaScanner.getInstance().scanFileWithContent(to, to.isDirectory());
                MediaStoreHelper.removeFromMediaStore(from);
            } else {
                throw SFMException.wrap(null);
            }
        } catch (Exception ex) {
            throw toSFMException(ex, to.getPath());
        }
        return true;
    }

    @Override
    public boolean createFileImpl(SFile sFile) {
        try {
            try {
                File file = new File(sFile.getPath());
                if (file.exists()) {
                    throw SFMException.alreadyExists(null, file.getName());
                }
                try {
                    if (file.createNewFile()) {
                        populateSFile(file, sFile.getLocationType(), sFile);
                        MediaScanner.getInstance().queueScan(sFile);
                        return true;
                    } else {
                        throw SFMException.createFileFailed(file.getAbsolutePath(), null);
                    }
                } catch (Exception ex) {
                    throw SFMException.createFileFailed(file.getAbsolutePath(), ex);
                }
            } catch (Exception ex) {
                throw toSFMException(ex, sFile.getPath());
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public boolean renameFile(SFile from, SFile to) throws SFMException {
        return false;
    }

    @Override
    public boolean renameImpl(SFile from, SFile to, boolean isCut) throws SFMException {
        // An existing target fails first with alreadyExists.
        if (new File(to.getPath()).exists()) {
            throw SFMException.alreadyExists(null, to.getName());
        } else {
            // True is returned only after performMove has renamed the file and updated the media
            // index.
            performMove(from, to, isCut);
            return true;
        }
    }

    @Override
    public InputStream openThumbnailStream(SFile sFile, int width, int height) throws IOException {
        return null;
    }

    @Override
    public void invalidate(SFile sFile) {
    }


    @Override
    public ArrayList<SFile> listChildren(SFile sFile) throws SFMException {
        try {
            HashMap<String, FolderSizeScanner.FolderStat> folderSizes = null;
            if (shouldListFolderSizes()) {
                folderSizes = FolderSizeScanner.computeFolderSizes(sFile.getPath());
            }
            File file = new File(sFile.getPath());
            ArrayList<SFile> result = new ArrayList<>();
            File[] listFiles = file.listFiles();
            // listFiles gives null for a non-directory or a read error, which yields an empty
            // list.
            if (listFiles != null) {
                for (File each : listFiles) {
                    SFile child = new SFile();
                    populateSFile(each, sFile.getLocationType(), child);
                    if (folderSizes != null && each.isDirectory()) {
                        String name = child.getName();
                        if (folderSizes.containsKey(name)) {
                            FolderSizeScanner.FolderStat folderStat = folderSizes.get(name);
                            child.setSize(folderStat.size);
                            child.putExtra("FOLDER_SIZE", folderStat.format(numberFormat));
                        } else {
                            child.setSize(0);
                            child.putExtra("FOLDER_SIZE", Formatter.formatFileSize(SFMApp.getInstance(), 0));
                        }
                    }
                    result.add(child);
                }
            }
            return result;
        } catch (Exception ex) {
            throw toSFMException(ex, sFile.getPath());
        }
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest op, InputStream streamIn, SFile from, SFile to, ProgressListener listener) throws SFMException {
        try {
            StreamCopier.copyStream(streamIn,
                    new BufferedOutputStream(openOutputStream(to)), listener);
            populateSFile(new File(to.getPath()), to.getLocationType(), to);
            if(to.getDocumentFile()!=null){
                DocumentFileManager.updateFileInfo(to.getDocumentFile(),to);
            }
            MediaScanner.getInstance().queueScan(to);
        } catch (Exception ex) {
            throw toSFMException(ex, to.getPath());
        }
        return to;
    }


    @Override
    public void reset() {
        if (lister != null) {
            lister.setCancelled(true);
            lister = null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Keeps showFolderSize in step with the preference and ignores every other key.
     */
    private class ShowFolderSizeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (key.equals("showFolderSize")) {
                showFolderSize = sharedPreferences.getBoolean(key, false);
            }
        }
    }


    /**
     * A null directory searches all storage, and a directory that does not exist throws
     * invalidPath. Found files become SFile entries, or MSFile entries when the location is an
     * MSFile.
     */
    public ArrayList<SFile> searchRecursively(SearchCriteria searchCriteria) throws SFMException {
        try {
            if (lister == null) {
                lister = new FileSearcher();
            }
            ArrayList<SFile> searchResult = new ArrayList<>();
            ArrayList<File> foundFiles = new ArrayList<>();
            SFile root = searchCriteria.getLocation();
            if (searchCriteria.getDirectory() == null) {
                lister.searchAllStorage(foundFiles, searchCriteria.getQuery(), searchCriteria.getNameFilter());
            } else {
                File dir = new File(searchCriteria.getDirectory());
                if (!dir.exists()) {
                    throw SFMException.invalidPath(searchCriteria.getDirectory());
                } else {
                    lister.searchDirectory(foundFiles, dir, searchCriteria.getQuery(), searchCriteria.getNameFilter());
                }
            }
            SFile file;
            for (File each : foundFiles) {
                if (root instanceof MSFile) {
                    file = new MSFile();
                } else {
                    file = new SFile();
                }
                populateSFile(each, searchCriteria.getLocation().getLocationType(), file);
                searchResult.add(file);
            }
            // Clearing lister after a finished search means a later reset has nothing to cancel.
            lister = null;
            return searchResult;
        } catch (Exception ex) {
            throw toSFMException(ex, searchCriteria.getLocation().getPath());
        }
    }

}
