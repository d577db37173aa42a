/*
 * Extends the local file system so that listing, creating, renaming, moving, deleting and opening
 * a stream each try the inherited local operation first and, when that throws, retry through
 * DocumentFileManager. Once a fallback succeeds, the media index is updated: the new or changed
 * target is scanned or queued for scanning, and a moved source is removed from the media store.
 * Errors raised inside a fallback are converted with toSFMException against the path the caller
 * asked for. createFileImpl declares no checked exceptions, so it rethrows through sneakyThrow.
 */
package com.cv.filemanager.filemanager.fallback;

import androidx.documentfile.provider.DocumentFile;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.MediaStoreHelper;
import com.cv.filemanager.filemanager.PlatformChecks;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.MediaScanner;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.DocumentFileManager;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class FallbackFileSystem extends LocalFileSystem {

    public FallbackFileSystem(UniqueStorageDevice device) {
        super(device);
        // The starting directory is a synthetic directory entry whose path and id are both the
        // device path, so ids in this file system are paths.
        super.resetToDirectory(new SFile().setPath(device.getPath()).setId(device.getPath()).setName(device.getName()).setType(SFile.Type.DIRECTORY)
                .setLocationType(device.getType()));
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) throws SFMException {
        // Search is passed straight to the local implementation and gets no document-file
        // fallback.
        return super.searchFiles(criteria);
    }

    @Override
    public boolean moveFile(SFile src, SFile des) throws SFMException {
        try {
            return super.moveFile(src, des);
        } catch (Exception e) {
            try {
                //check to see if this file is from the same folder, if yes, just rename will suffice
                if (src.getParentPath().equals(des.getParentPath())) {

                    // With a shared parent, the document manager's move is used as a rename;
                    // otherwise the document manager copies into the destination folder.
                    DocumentFileManager.getInstance().moveFile(src,des);
                }else {
                    DocumentFileManager.getInstance().copyFile(src,des);
                }
                // Attributes are copied from the source, and then the id is set again to the
                // destination path, because ids here are paths.
                des.copyAttributesFrom(src);
                des.setId(des.getPath());
                // The destination is scanned, with its content when it is a directory, and the
                // source is dropped from the media store so the old location is no longer indexed.
                MediaScanner.getInstance().scanFileWithContent(des, des.isDirectory());
                MediaStoreHelper.removeFromMediaStore(src);
                return true;
            } catch (Exception e1) {
                // The local exception is discarded, and only the fallback failure is reported,
                // against the destination path.
                throw toSFMException(e1, des.getPath());
            }
        }
    }

    @Override
    public ArrayList<SFile> listChildren(SFile parent) throws SFMException {
        try {
            ArrayList<SFile> files = super.listChildren(parent);
            // Only an empty local result is checked further; a readable empty folder passes the
            // list()==null test and comes back empty.
            if (files.isEmpty()) {
                // an unreadable folder is listed through its document file
                if (PlatformChecks.isDocumentFallbackEnabled()&&new File(parent.getPath()).list()==null) {
                    DocumentFile document = DocumentFileManager.getInstance().getDocumentFile(parent);
                    if (document == null) {
                        throw SFMException.fileNotFound(parent.getPath());
                    }
                    // Each child document is converted and appended to the empty list returned by
                    // the local listing.
                    for (DocumentFile childDocument : document.listFiles()) {
                        SFile file = new SFile();
                        fillFromDocument(file, childDocument, parent);
                        files.add(file);
                    }
                }
            }
            return files;
        } catch (Exception e) {
            throw toSFMException(e, parent.getPath());
        }
    }

    @Override
    public boolean createDirectory(SFile directory) throws SFMException {
        try {
            return super.createDirectory(directory);
        } catch (Exception e) {
            try {
                // an existing directory is not created again through the document api
                if (e instanceof SFMException.FileAlreadyExist) {
                    // The rethrown exception is caught just below and converted with the directory
                    // path, so the caller still sees the already-exists error.
                    throw e;
                }
                DocumentFileManager.getInstance().createDirectory(directory);
                // The new directory is queued for scanning rather than scanned at once.
                MediaScanner.getInstance().queueScan(directory);
                return true;
            } catch (Exception e1) {
                throw toSFMException(e1, directory.getPath());
            }
        }
    }

    @Override
    public boolean createFileImpl(SFile file) {
        try {
            try {
                return super.createFileImpl(file);
            } catch (Exception e) {
                try {
                    // an existing file is not created again through the document api
                    if (e instanceof SFMException.FileAlreadyExist) {
                        throw e;
                    }
                    DocumentFileManager.getInstance().createFile(file, true);
                    MediaScanner.getInstance().queueScan(file);
                    return true;
                } catch (Exception e1) {
                    throw toSFMException(e1, file.getPath());
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void fillFromDocument(SFile target, DocumentFile document, SFile parent) {
        // Local fields are filled from a java.io.File at the parent path joined with the document
        // name, and then the document's own info is applied on top, so the document values win
        // where both set a field.
        populateSFile(new File(joinPath(parent.getPath(), document.getName())), parent.getLocationType(), target);
        DocumentFileManager.updateFileInfo(document, target);
    }

    public String joinPath(String parent, String child) {
        return FileManagerUtils.joinPaths(parent, child);
    }

    @Override
    public boolean renameImpl(SFile originalFile, SFile targetFile, boolean move) throws SFMException {
        try {
            return super.renameImpl(originalFile, targetFile, move);
        } catch (Exception e) {
            try {
                // When the rename fallback is enabled, an existing target aborts the rename instead
                // of being overwritten.
                if (PlatformChecks.isRenameFallbackEnabled()) {
                    // The target is looked up as a document, and if it already exists the rename
                    // stops before anything is moved.
                    DocumentFile existing = DocumentFileManager.getInstance().getDocumentFile(targetFile);
                    if (existing != null && existing.exists()) {
                        throw SFMException.alreadyExists(null, targetFile.getName());
                    }
                }
                DocumentFileManager.getInstance().moveFile(originalFile,targetFile);
                // The target entry is refreshed from the file now at its path, keeping the
                // source's location type.
                populateSFile(new File(targetFile.getPath()), originalFile.getLocationType(), targetFile);

                // A move drops the source from the media store; otherwise the source path is
                // rescanned.
                if(move){
                    MediaStoreHelper.removeFromMediaStore(originalFile);
                }else {
                    MediaScanner.getInstance().scanFileWithContent(originalFile,originalFile.isDirectory());
                }
                // The target is always scanned, whichever branch ran above.
                MediaScanner.getInstance().scanFileWithContent(targetFile, targetFile.isDirectory());
                return true;
            } catch (Exception e1) {
                throw toSFMException(e1, targetFile.getPath());
            }
        }
    }

    @Override
    public void deleteItem(SFile itemFile, boolean removeFromMediaStore) throws SFMException {
        try {
            super.deleteItem(itemFile, removeFromMediaStore);
        } catch (Exception e) {
            try {
                //small chance that is already deleted
                if (itemFile.exists()) {
                    // The media store entry is removed only after the document delete returns
                    // without throwing, and only when the caller asked for it.
                    DocumentFileManager.getInstance().deleteFile(itemFile);
                    if(removeFromMediaStore){
                        MediaStoreHelper.removeFromMediaStore(itemFile);
                    }
                }
            } catch (Exception e1) {
                throw toSFMException(e1, itemFile.getPath());
            }
        }
    }

    @Override
    public InputStream openStreamAt(SFile file, long startAt) throws SFMException {
        try {
            try {
                return super.openStreamAt(file, startAt);
            } catch (Exception e) {
                // fall back to the content uri of the document file
                if (PlatformChecks.isDocumentFallbackEnabled()) {
                    // The stream is read from the content URI of the file's document instead of
                    // the local path; any failure here is converted by the outer catch.
                    InputStream inputStream = SFMApp.getAppContext().getContentResolver().openInputStream(DocumentFileManager.getInstance().getDocumentFile(file).getUri());
                    // A positive offset is skipped before the stream is returned; zero or a
                    // negative value reads from the start.
                    if (startAt > 0) {
                        inputStream.skip(startAt);
                    }
                    return inputStream;
                } else {
                    // With the fallback disabled, the local error goes to the outer catch and is
                    // converted with the file path.
                    throw e;
                }
            }
        } catch (Exception e) {
            throw toSFMException(e, file.getPath());
        }
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest request, InputStream inputStream, SFile src, SFile des, ProgressListener listener) throws SFMException {
        // The local copy's return value is ignored and des is returned; a size still at 0 is taken
        // from the source, so a 4096-byte source gives des size 4096.
        super.copyFileWithProgress(request,inputStream, src, des,listener);
        if(des!=null&&src!=null&&des.getSize()==0){
            des.setSize(src.getSize());
        }
        return des;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast is erased at runtime, so any Throwable is thrown unchanged and the
        // method never returns; its return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
