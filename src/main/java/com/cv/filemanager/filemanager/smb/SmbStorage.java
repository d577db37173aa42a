/*
 * Presents an SMB share as a CloudStorage by building a jcifs SmbFile from an SFile's path for
 * each operation. The constructor resets the view to a directory item for the device's path.
 * Listing, creating, renaming and deleting act on the SmbFile, then check the result with
 * exists(), and copy the server's metadata into the SFile through fillFileInfo. Failures pass
 * through toFileException, which maps them to SFMException kinds. Local cache files are keyed by
 * getDeviceKey.
 */
package com.cv.filemanager.filemanager.smb;

import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.StreamCopier;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbStorage extends CloudStorage {
    /**
     * In milliseconds. It is applied only in listChildren and createDirectory; other SmbFile calls
     * keep the jcifs default.
     */
    private int connectTimeout = 1000; //1s
    UniqueStorageDevice device;

    public SmbStorage(UniqueStorageDevice device) {
        super(device);
        this.device = device;
        // Must come after the device assignment, because getDisplayName reads the device field to
        // name this root item.
        resetToDirectory(new SFile().setPath(device.getPath())
                .setId(device.getPath())
                .setName(getDisplayName())
                .setType(SFile.Type.DIRECTORY)
                .setLocationType(device.getType())
        );
    }

    // Skips unnamed entries and administrative shares ending with '$'
    private boolean isVisible(SmbFile smbFile) {
        // getFileName returns null when the name cannot be read, and TextUtils.isEmpty(null) is
        // true, so such entries are hidden along with shares such as "C$".
        String name = getFileName(smbFile);
        if (TextUtils.isEmpty(name) || name.endsWith("$")) {
            return false;
        }
        return true;
    }

    /**
     * Devices whose unique id is null or empty fall back to their type's name, so they share the
     * same cache key.
     */
    private String getDeviceKey() {
        String uniqueID = device.getUniqueID();
        if (TextUtils.isEmpty(uniqueID)) {
            return device.getType().name();
        }
        return uniqueID;
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) {
        // Search is not supported here and yields an empty list rather than null.
        return new ArrayList<>();
    }

    @Override
    public File resolveLocalFile(SFile file) {
        // The cache location is keyed by getDeviceKey, not by the raw unique id.
        return super.getCacheFile(file, getDeviceKey());
    }

    @Override
    public void reset() {
    }

    @Override
    public String getTitle() {
        // Gives the share part of the device URL, or null if it cannot be parsed; getDisplayName
        // falls back to "SMB" instead.
        try {
            return new SmbFile(device.getPath()).getShare();
        } catch (Exception exception) {
            return null;
        }
    }

    @Override
    protected ArrayList<SFile> listChildren(SFile file) throws Exception {
        ArrayList<SFile> files = new ArrayList<>();
        try {
            // The path must be a full SMB URL; a malformed one raises MalformedURLException, which
            // becomes an ioError.
            SmbFile directory = new SmbFile(file.getPath());
            directory.setConnectTimeout(connectTimeout);
            SFile sFile;
            // Each child is filtered through isVisible before being turned into an SFile.
            for (SmbFile smbFile : directory.listFiles()) {
                if (!isVisible(smbFile))
                    continue;
                sFile = new SFile();
                fillFileInfo(sFile, smbFile);
                files.add(sFile);
            }
            return files;
        } catch (Exception e) {
            throw toFileException(e, file);
        }
    }

    @Override
    public void invalidate(SFile sFile) {
        try {
            // Only when isAccessible holds, removes both the toJavaFile copy and the cached local
            // file; exceptions are swallowed, so invalidate does not propagate failures.
            if (isAccessible(sFile)) {
                toJavaFile(sFile).delete();
                resolveLocalFile(sFile).delete();
            }
        } catch (Exception exception) {
        }
    }

    @Override
    public void deleteItem(SFile file, boolean removeFromMediaStore) throws Exception {
        try {
            SmbFile smbFile = new SmbFile(file.getPath());
            smbFile.delete();
            // delete() can return without error while the item remains, so this exists() check
            // turns that case into deleteFailed. That exception is also passed through
            // toFileException by the catch below.
            if (smbFile.exists()) {
                throw SFMException.deleteFailed(file.getPath(), null);
            }
        } catch (Exception exception) {
            throw toFileException(exception, file);
        }
    }

    @Override
    public boolean moveFile(SFile src, SFile dest) {
        // Reports failure without contacting the share.
        return false;
    }

    @Override
    public boolean renameFile(SFile src, SFile dest) {
        // Reports failure without contacting the share.
        return false;
    }

    @Override
    public boolean renameImpl(SFile source, SFile destFile,
                            boolean move) throws Exception {
        try {
            SmbFile sourceSmbFile = new SmbFile(source.getPath());
            SmbFile destination = new SmbFile(destFile.getPath());
            // Refuses to overwrite: an existing destination fails with the "already exists"
            // message.
            if (destination.exists()) {
                throw SFMException.create(ResourceUtils.getString(R.string.already_exists_exclamation), null, false);
            }
            // The same call serves both rename and move; the move flag is not read.
            sourceSmbFile.renameTo(destination);
            // Both conditions are checked, because renameTo can leave the source in place or fail
            // to produce the destination without throwing.
            if (sourceSmbFile.exists() || !destination.exists()) {
                throw SFMException.renameFailed(source.getPath(), destFile.getPath(), null);
            }
            // Refreshes destFile with the server's id, name, size and time for the new location.
            fillFileInfo(destFile, destination);
        } catch (Exception e) {
            throw toFileException(e, source);
        }
        return true;
    }

    public void fillFileInfo(SFile sFile, SmbFile smbFile) {
        // The id and path get this same value, and both parent fields use getParent(), so id-based
        // and path-based lookups agree.
        String decodePath = FileManagerUtils.joinPaths(smbFile.getPath(), "/");
        sFile.setId(decodePath)
                .setParentId(smbFile.getParent())
                .setParentPath(smbFile.getParent())
                .setPath(decodePath)
                .setName(getFileName(smbFile))
                .setLastModified(smbFile.getLastModified())
                .setLocationType(SType.SMB)
                .setMimeType(FileManagerUtils.getMimeTypeOrDefault(smbFile.getPath()));
        // Size and type are read in separate try blocks, because each may query the server; a
        // failure leaves that field unchanged and keeps the rest.
        try {
            sFile.setSize(smbFile.length());
        } catch (Exception exception) {
        }
        try {
            sFile.setType(smbFile.isDirectory() ? SFile.Type.DIRECTORY : SFile.Type.FILE);
        } catch (Exception exception) {
        }
    }

    @Override
    public long getFileSize(SFile file) {
        try {
            // Returns the free space the server reports for the share holding the path, not the
            // item's length; Long.MAX_VALUE is returned if that query fails.
            return new SmbFile(file.getPath()).getDiskFreeSpace();
        } catch (Exception exception) {
        }
        return Long.MAX_VALUE;
    }

    @Override
    public boolean createDirectory(SFile file) throws Exception {
        try {
            SmbFile smbFile = new SmbFile(file.getPath());
            smbFile.setConnectTimeout(connectTimeout);
            // mkdir creates only the last path level, so the parent must already exist; the
            // exists() check below confirms the result.
            smbFile.mkdir();
            if (smbFile.exists()) {
                fillFileInfo(file, smbFile);
                return true;
            } else {
                throw SFMException.createDirectoryFailed(file.getPath(), null);
            }
        } catch (Exception exception) {
            throw toFileException(exception, (file));
        }
    }

    @Override
    public boolean createFileImpl(SFile file) {
        try {
            SmbFile smbFile = new SmbFile(file.getPath());
            // createNewFile followed by exists() confirms the file is really present before its
            // metadata is filled.
            smbFile.createNewFile();
            if (smbFile.exists()) {
                fillFileInfo(file, smbFile);
                return true;
            } else {
                throw SFMException.createFileFailed(file.getPath(), null);
            }
        } catch (Exception e) {
            // Lets the checked exception escape, because createFileImpl does not declare it.
            throw sneakyThrow(toFileException(e, file));
        }
    }

    @Override
    public SFile getRoot() {
        // Returns an empty item; the browsable root is the directory set in the constructor.
        return new SFile();
    }

    private String getDisplayName() {
        try {
            return new SmbFile(device.getPath()).getShare();
        } catch (Exception exception) {
            return "SMB";
        }
    }

    /**
     * jcifs reports directory names with a trailing slash; for example, "Docs/" becomes "Docs".
     * Null is returned on error, which isVisible treats as hidden.
     */
    private String getFileName(SmbFile smbFile) {
        try {
            var name = smbFile.getName();
            if (smbFile.isDirectory() && name.endsWith("/")) {
                return name.substring(0, name.length() - 1);
            }
            return name;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public OutputStream openOutputStream(SFile file) throws SFMException, MalformedURLException, SmbException, IOException {
        // Errors here are not passed through toFileException; jcifs exceptions reach the caller as
        // they are.
        SmbFile smbFile = new SmbFile(file.getPath());
        if (smbFile.isDirectory()) {
            throw SFMException.targetIsDirectory(file.getPath());
        }
        return smbFile.getOutputStream();
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest request, InputStream inputStream, SFile sourceDocument, SFile destDocument, ProgressListener listener) {
        try {
            // Copies the whole input into a fresh output on the share, then reloads the metadata
            // of the written file into destDocument.
            StreamCopier.copyStream(inputStream, openOutputStream((destDocument)), listener);
            fillFileInfo(destDocument, new SmbFile(destDocument.getPath()));
            return destDocument;
        } catch (Exception e) {
            // Any failure is printed and turned into a null result instead of an exception.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The SmbAuthException test must come first, because in jcifs it extends SmbException and
     * would otherwise be reported as a plain I/O error.
     */
    static Exception toFileException(Exception exception, SFile file) {
        if (exception instanceof SmbAuthException) {
            return SFMException.authRequired(exception);
        } else if (exception instanceof SmbException) {
            return SFMException.ioError(file.getPath(), exception);
        } else if (exception instanceof MalformedURLException) {
            return SFMException.ioError(file.getPath(), exception);
        }
        return SFMException.wrap(exception);
    }

    @Override
    public InputStream openThumbnailStream(SFile sFile, int width, int height) throws IOException {
        // Returns the whole file with no resizing. Errors are not translated, unlike openStreamAt.
        return new SmbFile(sFile.getPath()).getInputStream();
    }

    @Override
    public InputStream openStreamAt(SFile sFile, long offset) throws Exception {
        try {
            // skipTo positions the stream at offset before it is returned; failures are translated
            // like the other operations.
            return skipTo(new SmbFile(sFile.getPath()).getInputStream(), offset);
        } catch (Exception e) {
            throw toFileException(e, sFile);
        }
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original checked exception is thrown without a
        // ClassCastException. T is inferred as RuntimeException at the call site, which lets
        // callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
