/*
 * A file system for a USB device that reaches storage only through the DocumentFile API. Apart
 * from the device root, whose path is the device path and maps to the tree URI, every SFile path
 * and id is a document URI string written by fillFromDocument. getDocument prefers the
 * DocumentFile cached on the SFile and otherwise resolves the path through DocumentFileManager.
 * Recursive search runs through a FileSearcher held in collector while it works, and reset cancels
 * it. moveFile and renameFile always return false, so renames go through renameImpl; failures pass
 * through this class's own toSFMException, and methods with no checked exceptions use sneakyThrow.
 */
package com.cv.filemanager.filemanager.usb;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.FileSearcher;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.MediaStoreHelper;
import com.cv.filemanager.filemanager.MediaScanner;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.StreamCopier;
import com.cv.filemanager.filemanager.UriPathResolver;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.DocumentFileManager;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class UsbFileSystem extends AbstractFileSystem {

    /**
     * Supplies the root path, the unique id for the tree URI, and the title.
     */
    private UniqueStorageDevice device;
    /**
     * Set only while listDocuments runs; reset cancels and clears it.
     */
    FileSearcher collector;

    public UsbFileSystem(UniqueStorageDevice usbDevice) {
        super(usbDevice);
        this.device = usbDevice;
        super.resetToDirectory(
                new SFile().setPath(device.getPath()).setId(device.getPath()).setName(device.getName()).setType(SFile.Type.DIRECTORY).setLocationType(device.getType())
        );
    }

    // the device root maps to its tree uri
    private Uri toUri(SFile file) {
        String myRootID = device.getPath();
        // If the file path equals the device path, the tree URI for the device's unique id is
        // used; any other path is parsed as a URI, since document paths are stored as URI strings.
        return Uri.parse(file.getPath().equals(myRootID) ? FileManagerUtils.getTreeUri(device.getUniqueID()) : file.getPath());
    }

    public DocumentFile findDocument(String path) throws SFMException, ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {
        // A null resolution becomes fileNotFound, so this method never returns null.
        DocumentFile docFile = DocumentFileManager.getInstance().resolveDevicePath(device,path);
        if (docFile == null) {
            throw SFMException.fileNotFound(path);
        }
        return docFile;
    }

    public ArrayList<SFile> listDocuments(SearchCriteria filter) throws SFMException {
        try {
            if (collector == null) {
                collector = new FileSearcher();
            }

            ArrayList<SFile> files = new ArrayList<SFile>();
            ArrayList<DocumentFile> searchResult = new ArrayList<DocumentFile>();
            // The search starts from the document of the criteria's location; a missing parent is
            // reported with the criteria's directory.
            DocumentFile parentDoc = getDocument(filter.getLocation());
            if (parentDoc == null) {
                throw SFMException.fileNotFound(filter.getDirectory());
            }

            // The searcher fills searchResult with matching documents under the parent, filtered
            // by the query and the name filter.
            collector.searchDocumentDirectory(searchResult,parentDoc,filter.getQuery(),filter.getNameFilter());


            for (DocumentFile document : searchResult) {
                SFile childFile = new SFile();
                fillFromDocument(document, childFile);
                files.add(childFile);
            }
            // The searcher is cleared after a successful search; if an exception is thrown it
            // stays set until reset.
            collector = null;
            return files;
        } catch (Exception e) {
            throw toSFMException(e, filter.getLocation().getPath());
        }
    }


    @Override
    public File toJavaFile(SFile file) {
        try {
            try {
                // The content URI is resolved back to a local path, and a File is returned only
                // when that path is non-empty and exists; otherwise access is denied.
                String path = UriPathResolver.getPathFromUri(SFMApp.getAppContext(), getUri(file));
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    return new File(path);
                } else {
                    throw SFMException.accessDenied((Throwable) null);
                }

            } catch (Exception e) {
                throw toSFMException(e, file.getPath());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public File resolveLocalFile(SFile file) throws SFMException {
        // No local file is ever exposed for this device, so every call is denied.
        throw SFMException.accessDenied((Throwable) null);
    }

    @Override
    public Uri getUri(SFile file) {
        return toUri(file);
    }

    @Override
    public boolean isAccessible(SFile file) {
        return file.exists();
    }

    @Override
    public ArrayList<SFile> listChildren(SFile parent) throws SFMException {
        try {
            ArrayList<SFile> files = new ArrayList<SFile>();
            DocumentFile parentDoc = getDocument(parent);
            // A null child array gives an empty list.
            DocumentFile[] docs = parentDoc.listFiles();
            if (docs == null) {
                return files;
            }
            for (DocumentFile document : docs) {
                // Children are kept only when they exist and have a name; the rest are
                // skipped silently.
                if (document.exists() && document.getName() != null) {
                    SFile d = new SFile();
                    fillFromDocument(document, d);
                    files.add(d);
                }
            }
            return files;
        } catch (Exception e) {
            throw toSFMException(e, parent.getPath());
        }
    }

    @Override
    public boolean renameFile(SFile src, SFile des) {
        // Always false; renames are handled by renameImpl.
        return false;
    }

    @Override
    public boolean createDirectory(SFile directory) throws SFMException {
        try {
            // The parent is resolved from the directory's parent path, which for anything below
            // the root is a document URI string.
            DocumentFile parentDocFile = findDocument(directory.getParentPath());
            DocumentFile doc = parentDocFile.createDirectory(FileManagerUtils.trimString(directory.getName()));
            if (doc == null) {
                Exception reason = new Exception("Unknown reason,USB Drive, not able to create directory. SFile:" + directory.getLogInfo());
                reason.setStackTrace(Thread.currentThread().getStackTrace());
                throw SFMException.createDirectoryFailed(directory.getName(), reason, true);
            }
            // After creation the directory entry is rewritten from the new document, so its path
            // and id become the new document URI.
            fillFromDocument(doc, directory);
            MediaScanner.getInstance().queueScan(directory);
            return true;
        } catch (Exception e) {
            throw toSFMException(e, directory.getPath());
        }
    }

    @Override
    public boolean createFileImpl(SFile file) {
        // File creation always queues a media scan here.
        return createDocument(file, true);
    }

    @Override
    public boolean renameImpl(SFile originalFile, SFile targetFile, boolean move) throws SFMException  {
        try {
            //check existing
            DocumentFile existing = getDocument(targetFile);
            if (existing!=null&&existing.exists()) {
                throw SFMException.alreadyExists(null, targetFile.getName());
            }

            DocumentFile sourceDocFile = getDocument(originalFile);
            // The source document is renamed to the target name; a false result is reported as a
            // rename failure.
            if (!sourceDocFile.renameTo(targetFile.getName())) {
                throw SFMException.renameFailed(targetFile.getName(), null);
            }
            // The target entry is filled from the renamed source document, so it gets that
            // document's URI and metadata.
            fillFromDocument(sourceDocFile, targetFile);
            // A move drops the source from the media store; otherwise the source path is
            // rescanned.
            if(move){
                MediaStoreHelper.removeFromMediaStore(originalFile);
            }else {
                MediaScanner.getInstance().scanFileWithContent(originalFile,originalFile.isDirectory());
            }
            MediaScanner.getInstance().scanFileWithContent(targetFile, targetFile.isDirectory());


            return true;
        } catch (Exception e) {
            throw toSFMException(e, targetFile.getPath());
        }
    }

    @Override
    public void deleteItem(SFile itemFile, boolean removeFromMediaStore) throws SFMException {
        try {
            DocumentFile doc = getDocument(itemFile);
            // A false result from the document delete is reported as an I/O error, and the media
            // store is left unchanged.
            if (!doc.delete()) {
                throw SFMException.ioError(itemFile.getName(), null);
            }

            if(removeFromMediaStore){
                MediaStoreHelper.removeFromMediaStore(itemFile);
            }
        } catch (Exception e) {
            throw toSFMException(e, itemFile.getPath());
        }
    }

    @Override
    public boolean moveFile(SFile src, SFile des) {
        // Always false; this file system does not move files.
        return false;
    }

    @Override
    public void invalidate(SFile file) {

    }

    @Override
    public InputStream openThumbnailStream(SFile f, int width, int height) {
        // No thumbnails are provided for USB documents.
        return null;
    }

    @Override
    public OutputStream openOutputStream(SFile file) throws SFMException {
        try {
            // A directory is reported as not found; before Lollipop writing is not supported;
            // otherwise the stream comes from the content resolver for the document URI.
            if (file.isDirectory()) {
                throw SFMException.fileNotFound(file.getPath());
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw SFMException.notSupported();
            } else {
                DocumentFile doc = getDocument(file);
                if (doc == null) {
                    throw SFMException.fileNotFound(file.getName());
                }
                return SFMApp.getAppContext().getContentResolver().openOutputStream(doc.getUri());
            }
        } catch (Exception e) {
            throw toSFMException(e, file.getPath());
        }
    }

    public DocumentFile getDocument(SFile file) throws SFMException, ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException {

        // The cached document is returned without checking that it still exists.
        if (file.getDocumentFile() != null) {
            return file.getDocumentFile();
        } else {
            return findDocument(file.getPath());
        }
    }


    /**
     * Returns null on any failure instead of throwing.
     */
    public DocumentFile tryGetDocument(SFile file) {
        try {
            return getDocument(file);
        } catch (Exception e) {
            //ignored
            return null;
        }
    }

    @Override
    public SFile getRoot() {
        // The root is an SFile carrying only the USB location type, not the device-root directory
        // built in the constructor.
        return new SFile().setLocationType(SType.USB);
    }

    @Override
    public String getTitle() {
        return device.getName();
    }

    public void fillFromDocument(DocumentFile document, SFile info) {
        // Id and path both take the document URI string; directories get size 0, and every entry
        // is marked not hidden.
        info.setId(document.getUri().toString())
                .setPath(document.getUri().toString())
                .setName(document.getName())
                .setSize(document.isDirectory() ? 0 : document.length())
                .setLastModified(document.lastModified())
                .setLocationType(SType.USB)
                .setMimeType(document.getType())
                .setHidden(false)
                .setType(document.isDirectory() ? SFile.Type.DIRECTORY : SFile.Type.FILE)
                .setDocumentFile(document);
        // Parent fields are set only when there is a parent document; otherwise they keep their earlier
        // values.
        if (document.getParentFile() != null) {
            info.setParentId(document.getParentFile().getUri().toString())
                    .setParentPath(document.getParentFile().getUri().toString());
        }
    }

    @Override
    public long getFileSize(SFile file) {
        return Long.MAX_VALUE;
    }

    /**
     * Creates a document in the file's parent folder and rewrites the file entry from it;
     * queueScan controls only whether a media scan is queued.
     */
    public boolean createDocument(SFile file, boolean queueScan) {
        try {
            try {
                DocumentFile parentDocFile = findDocument(file.getParentPath());
                // The MIME type comes from FileTypeResolver and the name is trimmed before
                // creation.
                DocumentFile doc = parentDocFile.createFile(FileTypeResolver.getInstance().resolveType(file), FileManagerUtils.trimString(file.getName()));
                if (doc == null) {
                    Exception reason = new Exception("Unknown error,USB Drive unable to create file.|type:" + FileTypeResolver.getInstance().resolveType(file) + "|SFile:" + file
                            .getLogInfo());
                    reason.setStackTrace(Thread.currentThread().getStackTrace());
                    throw SFMException.createFileFailed(file.getPath(), reason, true);
                }
                fillFromDocument(doc, file);
                if (queueScan) {
                    MediaScanner.getInstance().queueScan(file);
                }
                return true;
            } catch (Exception e) {
                throw toSFMException(e, file.getPath());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) throws SFMException{
       // Forces recursion on the caller's criteria object before the document search runs.
       criteria.setRecursive(true);
       return listDocuments(criteria);
    }


    @Override
    public InputStream openStreamAt(SFile file, long startAt) throws SFMException  {
        try {
            // The input stream is opened from the document URI, and skipTo applies the start
            // offset.
            return skipTo(SFMApp.getAppContext().getContentResolver().openInputStream(getDocument(file).getUri()), startAt);
        } catch (Exception e) {
            throw toSFMException(e, file.getPath());
        }
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest request, InputStream source, SFile s, SFile des, ProgressListener listener) throws SFMException {
        try {
            //first make sure dst is created
            createDocument(des, false);
            OutputStream outputStream = new BufferedOutputStream(openOutputStream(des));

            StreamCopier.copyStream(source, outputStream, listener);

            // The document is read again after the copy so that the size and modified time in des
            // reflect the written data.
            DocumentFile document = getDocument(des);
            fillFromDocument(document, des);
            MediaScanner.getInstance().queueScan(des);
            return des;
        } catch (Exception e) {
            throw toSFMException(e, des.getPath());
        }
    }


    @Override
    public void reset(){
        // Cancels a running search and drops the searcher so the next search creates a new one.
        if(collector!=null){
            collector.setCancelled(true);
            collector = null;
        }
    }

    /**
     * Checks in order: null becomes wrap(null); SFMException is returned as is;
     * FileNotFoundException is mapped by its message; a "No space left on device" message gives
     * noSpace; SecurityException gives accessDenied; anything else is wrapped.
     */
    private static SFMException toSFMException(Exception e, String requestPath) {
        if (e == null) {
            return SFMException.wrap(null);
        }
        // A null path becomes empty so that the ioError mapping always has a path string.
        if (requestPath == null) {
            requestPath = "";
        }
        if (e instanceof SFMException) {
            return (SFMException) e;
        }
        if (e instanceof FileNotFoundException) {
            // A not-found error whose message contains EACCES maps to accessDenied; any other
            // not-found maps to ioError with the path.
            if (FileManagerUtils.containsIgnoreCase(e.getMessage(), "EACCES")) {
                return SFMException.accessDenied(e);
            } else {
                return SFMException.ioError(requestPath, e);
            }
        } else if (FileManagerUtils.containsIgnoreCase(e.getMessage(), "No space left on device")) {
            return SFMException.noSpace();
        } else if (e instanceof SecurityException) {
            return SFMException.accessDenied(e);
        } else {
            return SFMException.wrap(e);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original Throwable is thrown unchanged and the
        // method never returns normally.
        throw (T) thrown;
    }

}
