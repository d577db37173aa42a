/*
 * Adapts MediaFireClient to the app's CloudStorage model, mapping folder and file beans onto SFile
 * entries whose id and path are both the service's key. Every remote call goes through getClient,
 * which creates the client only once and only when the network is up. Failures are converted by
 * wrapException into SFMException. Download URLs are cached on each SFile's extras. Copies between
 * storages on the same account run on the server; all other copies stream the source through an
 * upload.
 */
package com.cv.filemanager.filemanager.cloud.mediafire;

import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.database.mf.FileBean;
import com.cv.filemanager.database.mf.FolderBean;
import com.cv.filemanager.exceptions.SFMHttpResponseException;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressInputStream;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.SFMApp;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.http.HttpException;

public class MediaFireStorage extends CloudStorage {
    private UniqueStorageDevice device;
    private MediaFireClient mediaFireClient;

    public MediaFireStorage(UniqueStorageDevice uniqueDevice) {
        super(uniqueDevice);
        device = uniqueDevice;

        // The root entry uses the device path as both its id and path.
        SFile file = new SFile()
                .setPath(device.getPath())
                .setId(device.getPath())
                .setName(ResourceUtils.getString(R.string.tab_media_fire))
                .setType(SFile.Type.DIRECTORY)
                .setLocationType(device.getType());

        super.resetToDirectory(file);
    }

    /**
     * Id and path are both the folder key, and parent id and parent path both the parent key, so
     * getIdentity can be passed straight to the client.
     */
    static void populateFolder(SFile file, FolderBean bean, String parentFolder) {
        file.setId(bean.getFolderkey())
                .setPath(bean.getFolderkey())
                .setParentId(parentFolder)
                .setParentPath(parentFolder)
                .setLastModified(bean.getCreated())
                .setLocationType(SType.MEDIA_FIRE)
                .setType(SFile.Type.DIRECTORY)
                .setName(bean.getName());
    }

    /**
     * Falls back to the storage type's name when the unique ID is empty, so the cache location is
     * still defined.
     */
    private String getStorageKey() {
        String uniqueID = device.getUniqueID();

        if (TextUtils.isEmpty(uniqueID)) {
            uniqueID = device.getType().name();
        }

        return uniqueID;
    }

    @Override
    public void reset() {
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.tab_media_fire);
    }

    /**
     * Folders are fetched and added before files, so they come first in the list; any failure
     * discards the partial list and throws a wrapped exception.
     */
    @Override
    protected ArrayList<SFile> listChildren(SFile directory) throws SFMException {
        ArrayList<SFile> children = new ArrayList<>();
        SFile item;

        try {
            for (FolderBean bean : getClient().getFolders(directory.getIdentity()).getFolders()) {
                item = new SFile();
                populateFolder(item, bean, directory.getIdentity());
                children.add(item);
            }

            for (FileBean bean : getClient().getFiles(directory.getIdentity()).getFiles()) {
                item = new SFile();
                populateFile(item, bean, directory.getIdentity());
                children.add(item);
            }

        } catch (Exception e) {
            throw wrapException(e);
        }

        return children;
    }

    @Override
    public boolean createDirectory(SFile file) throws SFMException {
        try {
            // The parent id is the parent's folder key and is passed to createFolder as its
            // parent_key.
            FolderBean folder = getClient().createFolder(file.getParentId(), file.getName());
            populateFolder(file, folder, file.getParentId());

            return true;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public void deleteItem(SFile file, boolean removeFromMediaStore) throws SFMException {
        try {
            if (file.isDirectory()) {
                getClient().deleteFolder(file.getIdentity());
            } else {
                getClient().deleteFile(file.getIdentity());
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * The client is cached after the first success, so the network check only runs until one has
     * been created; the device's account name and unique ID are used as the credentials.
     */
    public MediaFireClient getClient() throws SFMException {
        if (mediaFireClient != null) {
            return mediaFireClient;
        }

        if (FileManagerUtils.isNetworkConnected()) {
            this.mediaFireClient = new MediaFireClient(device.getAccountName(), device.getUniqueID());
            return this.mediaFireClient;
        } else {
            throw SFMException.noNetwork();
        }
    }

    @Override
    public File resolveLocalFile(SFile file) {
        return super.getCacheFile(file, getStorageKey());
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) {
        return new ArrayList<SFile>();
    }

    @Override
    public SFile getRoot() {
        return new SFile().setLocationType(SType.MEDIA_FIRE);
    }

    @Override
    public long getFileSize(SFile file) {
        // Always reports Long.MAX_VALUE.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean createFileImpl(SFile file) {
        // sneakyThrow lets the checked SFMException escape a method that declares no exceptions.
        throw sneakyThrow(SFMException.notSupported());
    }

    @Override
    public OutputStream openOutputStream(SFile file) throws SFMException {
        throw SFMException.notSupported();
    }

    static void populateFile(SFile file, FileBean bean, String parentFolder) {
        file.setId(bean.getQuickkey())
                .setPath(bean.getQuickkey())
                .setParentId(parentFolder)
                .setParentPath(parentFolder)
                .setSize(bean.getSize())
                .setLastModified(bean.getCreated())
                .setLocationType(SType.MEDIA_FIRE)
                .setType(SFile.Type.FILE)
                .setName(bean.getFilename());
    }

    /**
     * Deletes both the local file and the cache file; any failure, including a failed
     * accessibility check, is ignored.
     */
    @Override
    public void invalidate(SFile file) {
        try {
            if (isAccessible(file)) {
                toJavaFile(file).delete();
                resolveLocalFile(file).delete();
            }
        } catch (Exception ignore) {
        }
    }

    @Override
    public boolean renameFile(SFile oldFile, SFile newFile) {
        // Always reports failure; renameImpl does the remote rename.
        return false;
    }

    @Override
    public boolean moveFile(SFile src, SFile dest) {
        return false;
    }

    @Override
    public boolean renameImpl(SFile source, SFile target, boolean move) throws SFMException {
        try {
            if (source.isDirectory()) {
                getClient().renameFolder(source.getIdentity(), target.getName());
            } else {
                getClient().renameFile(source.getIdentity(), target.getName());
            }

            // Id and path are reset to the source key because a rename keeps the remote key.
            target.copyAttributesFrom(source).setId(source.getIdentity())
                    .setPath(source.getIdentity());

            return true;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public InputStream openThumbnailStream(SFile file, int width, int height) throws HttpException, SFMException, IOException {
        // The link is stored in the file's extras so later thumbnail or stream requests for the
        // same SFile skip the get_links call.
        String url = file.getExtra("DOWNLOAD_URL", null);

        if (url == null) {
            url = getClient().getDownloadLink(file.getIdentity());
            file.putExtra("DOWNLOAD_URL", url);
        }

        return getClient().openThumbnail(url, width, height);
    }

    @Override
    public InputStream openStreamAt(SFile file, long position) throws SFMException {
        try {
            String url = file.getExtra("DOWNLOAD_URL", null);

            if (url == null) {
                url = getClient().getDownloadLink(file.getIdentity());
                file.putExtra("DOWNLOAD_URL", url);
            }

            return getClient().openDownload(url, position);
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest request, InputStream sourceStream,
                                      SFile source, SFile outFile, ProgressListener listener) throws SFMException {
        try {
            // Within one account the server copies the file, so the source stream is closed
            // unread.
            if (isSameAccount(request)) {
                close(sourceStream);

                FileBean copiedFile = getClient().copyFile(source.getIdentity(), outFile.getParentId());
                // copy.php answers with the new quick key only; the copy has the source's name and size
                copiedFile.setFilename(source.getName());
                copiedFile.setSize(source.getSize());
                populateFile(outFile, copiedFile, outFile.getParentPath());

            } else {
                ProgressInputStream progressStream = new ProgressInputStream(sourceStream, listener);
                // A null quick key makes uploadFile add a new file rather than replace one; the
                // ProgressInputStream reports bytes as the upload reads them.
                FileBean uploaded = getClient().uploadFile(progressStream, outFile.getParentId(), outFile.getName(), null, source);
                populateFile(outFile, uploaded, outFile.getParentId());
            }
        } catch (Exception e) {
            throw wrapException(e);
        } finally {
            try {
                sourceStream.close();
            } catch (Exception ignore) {
            }
        }

        return outFile;
    }

    /**
     * A failure the service reported with an HTTP status below 300 and a message keeps that
     * message; for example, a 200 carrying "Invalid key" becomes an SFMException with that text.
     * Other statuses are tried through fromStatusCode, then fromKnownError, and anything left is
     * wrapped generically.
     */
    public static SFMException wrapException(Exception exception) {
        if (exception == null) {
            return SFMException.wrap(null);
        } else if (exception instanceof SFMException) {
            return (SFMException) exception;
        } else if (exception instanceof SFMHttpResponseException) {
            // an answer that came back fine but says Error carries the service's message
            String message = ((SFMHttpResponseException) exception).getReasonPhrase();
            if (((SFMHttpResponseException) exception).getStatusCode() < 300 && message != null) {
                return new SFMException(message, exception, false);
            }
            Exception converted = SFMException.fromStatusCode(((SFMHttpResponseException) exception).getStatusCode(), exception);

            if (converted instanceof SFMException) {
                return (SFMException) converted;
            }
        }

        SFMException known = SFMException.fromKnownError(exception);

        if (known != null) {
            return known;
        }

        return SFMException.wrap(exception);
    }

    /**
     * True only when both sides are MediaFireStorage instances whose devices have equal unique IDs
     * and account names; TextUtils.equals counts two nulls as equal.
     */
    private boolean isSameAccount(CopyIntentService.CopyRequest request) {
        boolean result = false;

        if (request.source != null && request.destination != null) {
            if (request.source instanceof MediaFireStorage && request.destination instanceof MediaFireStorage) {

                boolean deviceSame = TextUtils.equals(((MediaFireStorage) request.source).device.uniqueID,
                        ((MediaFireStorage) request.destination).device.uniqueID);
                boolean accountSame = TextUtils.equals(((MediaFireStorage) request.source).device.accountName,
                        ((MediaFireStorage) request.destination).device.accountName);

                if (deviceSame && accountSame) {
                    result = true;
                }
            }
        }

        return result;
    }

    // throws a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
