/*
 * Adapts one OneDrive account to the app's CloudStorage model: each operation gets a lazily
 * authenticated SDK client, sends a request addressed by item id, and maps the returned Item back
 * onto an SFile with populateFile. Nearly all SDK and I/O failures pass through
 * translateException, which turns OneDrive error codes into SFMException kinds. Copies between two
 * file systems of the same account run as a server-side copy. Other non-empty copies go through a
 * chunked upload session. Both wait on a SimpleWaiter while SDK callbacks fill a CallbackResult.
 * Item ids serve as both the id and the path of every SFile filled here.
 */
package com.cv.filemanager.filemanager.cloud.onedrive;

import android.text.TextUtils;

import com.cv.filemanager.addcloudwizard.onedrive.OneDriveSetup;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.cloud.dropbox.DropboxFileSystem;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressInputStream;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.onedrive.sdk.concurrency.AsyncMonitor;
import com.onedrive.sdk.concurrency.IProgressCallback;
import com.onedrive.sdk.concurrency.SimpleWaiter;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.extensions.ChunkedUploadSessionDescriptor;
import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.Item;
import com.onedrive.sdk.extensions.ItemReference;
import com.onedrive.sdk.generated.BaseItem;
import com.onedrive.sdk.options.HeaderOption;
import com.onedrive.sdk.options.Option;
import com.onedrive.sdk.options.QueryOption;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.apache.commons.io.IOUtils;

public class OneDriveFileSystem extends CloudStorage {
    /**
     * The callback thread writes these fields before releasing the waiter. The waiting thread
     * reads them only after waitForSignal() returns.
     */
    public class CallbackResult {
        /**
         * Set only by failure(); left null on success.
         */
        Exception error;
        /**
         * Set only by success(); callers test it for null to decide between the success and error
         * paths.
         */
        Item item;
    }

    /**
     * Null until getClient() first succeeds, then shared by every request made through this
     * instance.
     */
    private IOneDriveClient client;
    /**
     * Kept so isSameAccount can read the accountName of another instance's device.
     */
    private UniqueStorageDevice device;

    public OneDriveFileSystem(UniqueStorageDevice device) {
        super(device);
        this.device = device;
        // The starting directory uses the device path as both path and id, and is made current
        // through resetToDirectory.
        SFile storageRoot = new SFile()
                .setPath(device.getPath())
                .setId(device.getPath())
                .setName(SFMApp.getInstance()
                        .getString(R.string.storage_root))
                .setType(SFile.Type.DIRECTORY)
                .setLocationType(device.getType());
        super.resetToDirectory(storageRoot);
    }

    @Override
    public void reset() {
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.onedrive_title);
    }

    /**
     * When the Item lacks a size or modification time, the SFile keeps whatever value it already
     * had for that field. Name, id, path, location type and file/directory type are always
     * overwritten.
     */
    private void populateFile(SFile out, Item info) {
        out.setName(info.name)
                .setId(info.id)
                .setPath(info.id)  // the item id doubles as the path
                .setLocationType(SType.ONE_DRIVE);
        // A non-null folder facet marks a directory. createDirectory sets the same field to request
        // a folder.
        if (info.folder != null) {
            out.setType(SFile.Type.DIRECTORY);
        } else {
            out.setType(SFile.Type.FILE);
        }

        // A folder reporting 4096 bytes is stored with size 0. A file reporting 1500 bytes is
        // stored with 1500.
        if (info.size != null) {
            out.setSize(out.isDirectory() ? 0 : info.size.longValue());
        }

        if (info.lastModifiedDateTime != null) {
            Calendar c = info.lastModifiedDateTime;
            out.setLastModified(c.getTimeInMillis());
        }
    }

    /**
     * The client is built and authenticated once, then cached. When offline, this throws
     * noNetwork and caches nothing, so a later call tries again.
     */
    private IOneDriveClient getClient() throws SFMException {
        if (client == null) {
            if (FileManagerUtils.isNetworkConnected()) {
                OneDriveClient.Builder builder = new OneDriveClient.Builder();
                builder.fromConfig(OneDriveSetup.createConfig());
                // A null activity is passed, so authentication relies on loginSilent() or
                // login(null). If both return null, ClientAuthenticatorException propagates and
                // client stays null.
                client = builder.authenticate(null);
            } else {
                throw SFMException.noNetwork();
            }
        }
        return client;
    }

    /**
     * Falls back to the enum constant name of the device type when the unique id is null or empty.
     */
    private String getAccountId() {
        String uid = device.getUniqueID();
        if (TextUtils.isEmpty(uid)) {
            uid = device.getType().name();
        }
        return uid;
    }

    @Override
    public File resolveLocalFile(SFile file) {
        // The cache location is derived from the file together with the account id from
        // getAccountId().
        return super.getCacheFile(file, getAccountId());
    }

    @Override
    public ArrayList<SFile> listChildren(SFile directory)
            throws Exception {
        ArrayList<SFile> list = new ArrayList<>();
        try {
            // The second getClient() call returns the instance cached by the first.
            String childrenQuery = OneDriveSetup.getExpansionOptions(getClient());
            // The children are expanded in the same request as the folder metadata. Only the first
            // page returned is read.
            BaseItem meta = getClient()
                    .getDrive()
                    .getItems(directory.getIdentity())
                    .buildRequest()
                    .expand(childrenQuery)
                    .get();
            // A null or empty children collection yields an empty list rather than an error.
            if (meta.children != null && !meta.children.getCurrentPage().isEmpty()) {
                for (Item info : meta.children.getCurrentPage()) {
                    SFile file = new SFile();
                    populateFile(file, info);
                    list.add(file);
                }
            }
        } catch (Exception ex) {
            throw translateException(ex);
        }
        return list;
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria criteria) {
        // Returns a new empty list for any criteria, without contacting the service.
        ArrayList<SFile> out = new ArrayList<>();
        return out;
    }

    @Override
    public boolean createDirectory(SFile directory) throws Exception {
        try {
            // The request body carries only the name and an empty Folder facet. The server creates
            // the folder under the parent id, and populateFile then replaces the directory's id
            // and path with the server's id.
            Item meta = new Item();
            meta.name = directory.getName();
            meta.folder = new Folder();
            Item result = getClient()
                    .getDrive()
                    .getItems(directory.getParentId())
                    .getChildren()
                    .buildRequest()
                    .create(meta);
            populateFile(directory, result);
        } catch (Exception ex) {
            throw translateException(ex);
        }
        return true;
    }

    @Override
    public boolean createFileImpl(SFile file) {
        try {
            // Asks the service to fail instead of replacing or renaming when the parent already
            // has an item with this name.
            QueryOption failOnConflict =
                    new QueryOption("@name.conflictBehavior",
                            "fail");
            // The new child is addressed by name under the parent id. Its content is the bytes
            // read from DropboxFileSystem.EmptyInputStream.
            Item result = getClient()
                    .getDrive()
                    .getItems(file.getParentId())
                    .getChildren()
                    .byId(file.getName())
                    .getContent()
                    .buildRequest(Collections.singletonList(failOnConflict))
                    .put(IOUtils.toByteArray(new DropboxFileSystem.EmptyInputStream()));
            populateFile(file, result);
            return true;
        } catch (Exception ex) {
            // createFileImpl declares no checked exception, so the SFMException is rethrown unchecked.
            throw sneakyThrow(translateException(ex));
        }
    }

    @Override
    public SFile getRoot() {
        // Unlike the directory set in the constructor, this root has only its location type set
        // and no path or id.
        return new SFile().setLocationType(SType.ONE_DRIVE);
    }

    @Override
    public long getFileSize(SFile file) {
        // Reports Long.MAX_VALUE for every file, whatever its real size.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean renameFile(SFile srcFile, SFile newFile) {
        // Returns false without contacting the service; renameImpl performs the rename request.
        return false;
    }

    @Override
    public boolean renameImpl(SFile srcFile,
                                SFile destFile, boolean move) throws Exception {
        // The update body carries only the id and the new name, so the item's other properties are
        // not part of the request.
        Item src = new Item();
        src.id = srcFile.getIdentity();
        src.name = destFile.getName();
        try {
            Item ret = getClient()
                    .getDrive()
                    .getItems(srcFile.getIdentity())
                    .buildRequest()
                    .update(src);
            // destFile takes the server's view of the renamed item, including its id, which
            // becomes its path.
            populateFile(destFile, ret);
            return true;
        } catch (Exception ex) {
            throw translateException(ex);
        }
    }

    @Override
    public boolean moveFile(SFile srcFile, SFile destFile) {
        // Returns false without contacting the service.
        return false;
    }

    @Override
    public void deleteItem(SFile fileToDelete, boolean removeFromMediaStore) throws Exception {
        try {
            // The item is addressed by getIdentity() and deleted with a single request.
            getClient()
                    .getDrive()
                    .getItems(fileToDelete.getIdentity())
                    .buildRequest()
                    .delete();
        } catch (Exception ex) {
            throw translateException(ex);
        }
    }

    @Override
    public void invalidate(SFile file) {
        try {
            // When the file is accessible, both toJavaFile and the cached copy are deleted. Any
            // exception is swallowed, so invalidate never throws.
            if (isAccessible(file)) {
                toJavaFile(file).delete();
                resolveLocalFile(file).delete();
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    /**
     * Errors here are not passed through translateException, so SDK exceptions reach the caller
     * unchanged. getClient() can still throw SFMException when offline.
     */
    @Override
    public InputStream openThumbnailStream(SFile file,
                                       int width, int height) throws SFMException {
        // The item is addressed by getPath(), which equals the id for items filled by
        // populateFile. Only width chooses the size category.
        return getClient()
                .getDrive()
                .getItems(file.getPath())
                .getThumbnails("0")
                .getThumbnailSize(getSizeCategory(width))
                .getContent()
                .buildRequest()
                .get();
    }

    @Override
    public OutputStream openOutputStream(SFile file)
            throws SFMException {
        // Writing through a stream is refused for every file; uploads go through
        // copyFileWithProgress.
        throw SFMException.notAllowed();
    }

    @Override
    public InputStream openStreamAt(SFile file, long offset) throws Exception {
        try {
            // For offset 1024 the header is "bytes=1024-", which requests everything from byte
            // 1024 to the end. An offset of 0 or below sends no header, so the whole content is
            // returned.
            return getClient()
                    .getDrive()
                    .getItems(file.getIdentity())
                    .getContent()
                    .buildRequest(offset > 0
                            ? Collections.<Option>singletonList(new HeaderOption("Range", "bytes=" + offset + "-"))
                            : Collections.<Option>emptyList())
                    .get();
        } catch (Exception ex) {
            throw translateException(ex);
        }
    }

    /**
     * Chooses one of three paths: a server-side copy when both ends share an account, a chunked
     * upload when the source size is positive, and otherwise creating an empty file. Returns
     * destFile filled from the resulting Item, or null when none was obtained. source is closed by
     * the finally block on every path.
     */
    @Override
    public SFile copyFileWithProgress(final CopyIntentService.CopyRequest request, InputStream source,
                                      SFile srcFile, SFile destFile, final ProgressListener listener) throws Exception {
        Item ret = null;
        try {
            if (isSameAccount(request)) {
                // The server copies the data itself, so the local stream is not needed and is
                // closed at once.
                close(source);

                // Perform server-side copy since source and target are in same account
                final String name = destFile.getName();
                final String parentId = destFile.getParentId();
                ItemReference parentReference =
                        new ItemReference();
                // the copy goes into the destination's folder
                parentReference.id = parentId;
                final CallbackResult result = new CallbackResult();
                final SimpleWaiter waiter =
                        new SimpleWaiter();
                final AsyncMonitor<Item> task = getClient()
                        .getDrive()
                        .getItems(srcFile.getIdentity())
                        .getCopy(name, parentReference).buildRequest().post();
                // The task is polled every 2000 ms. This thread then blocks in waitForSignal()
                // until either success or failure calls signal().
                task.pollForResult(2000L, new IProgressCallback<Item>() {
                    @Override
                    public void progress(long current, long max) {
                        listener.onProgress((double) current / max);
                    }

                    @Override
                    public void success(Item item) {
                        result.item = item;
                        waiter.signal();
                    }

                    @Override
                    public void failure(ClientException error) {
                        result.error = error;
                        waiter.signal();
                    }
                });
                waiter.waitForSignal();
                // A non-null result.item selects the monitor's final result. Otherwise the stored
                // error is translated; if it is also null, translateException wraps null.
                if (result.item != null) {
                    ret = task.getResult();
                } else {
                    throw translateException(result.error);
                }
            } else if (srcFile.getSize() > 0) {
                ret = uploadWithSession(source, srcFile, destFile, listener);
            } else {
                close(source);
                // createFileImpl throws its translated exception unchecked, and the catch below
                // passes it through translateException again.
                createFileImpl(destFile);
                return destFile;
            }
        } catch (Exception ex) {
            throw translateException(ex);
        } finally {
            close(source);
        }
        if (ret != null) {
            populateFile(destFile, ret);
            return destFile;
        }
        return null;
    }

    /**
     * Progress reaches the listener through the ProgressInputStream wrapper as bytes are read. The
     * SDK callback's progress only logs. The session is created at the destination name under its
     * parent, with conflicts set to fail. This thread blocks until success or failure signals the
     * waiter.
     */
    public Item uploadWithSession(InputStream source,
                                SFile srcFile, SFile destFile, final ProgressListener listener)
            throws Exception {
        source = new ProgressInputStream(source, listener);
        final CallbackResult result = new CallbackResult();
        final SimpleWaiter waiter = new SimpleWaiter();
        final String name = destFile.getName();
        final QueryOption failOnConflict =
                new QueryOption("@name.conflictBehavior",
                        "fail");
        // The SDK upload provider takes an int length, so sizes above 2,147,483,647 bytes are
        // refused with fileTooLarge before any request is sent.
        if (srcFile.getSize() <= Integer.MAX_VALUE) {
            final int size = (int) srcFile.getSize();

            final IProgressCallback<Item> uploadCallback = new IProgressCallback<Item>() {
                @Override
                public void progress(long current, long max) {
                    FileManagerUtils.logDebug("Progress " + current + "/" + max);
                }

                @Override
                public void success(Item item) {
                    result.item = item;
                    waiter.signal();
                }

                @Override
                public void failure(ClientException error) {
                    result.error = error;
                    waiter.signal();
                }
            };

            // Chunks are at most 640 × 1024 = 655,360 bytes. A 1,500,000-byte file is sent as
            // 655,360 + 655,360 + 189,280 bytes.
            getClient()
                    .getDrive()
                    .getItems(destFile.getParentId())
                    .getItemWithPath(name)
                    .getCreateSession(new ChunkedUploadSessionDescriptor()).buildRequest()
                    .post()
                    .createUploadProvider(getClient(),
                            source, size, Item.class)
                    .upload(Collections.singletonList(failOnConflict), uploadCallback, 640 * 1024);
            waiter.waitForSignal();
            if (result.item != null) {
                return result.item;
            } else {
                throw translateException(result.error);
            }
        } else {
            throw SFMException.fileTooLarge(name, srcFile.getSize());
        }
    }

    /**
     * Checks the error code groups in order and returns the first match. For ClientExceptions that
     * match no group, and for the authentication group, the current network state decides between
     * the specific error and a network error. Null input yields SFMException.wrap(null).
     */
    private static Exception translateException(Exception ex) {
        if (ex == null) {
            return SFMException.wrap(ex);
        }
        if (ex instanceof ClientException) {
            ClientException cex = (ClientException) ex;
            if (cex.isError(OneDriveErrorCodes.AccessDenied) || cex.isError(OneDriveErrorCodes.AccessRestricted) ||
                    cex.isError(OneDriveErrorCodes.ServiceReadOnly)) {
                return SFMException.accessDenied(ex);
            }
            if (cex.isError(OneDriveErrorCodes.NameAlreadyExists)) {
                return SFMException.alreadyExists(ex, "");
            }
            if (cex.isError(OneDriveErrorCodes.NotAllowed)) {
                return SFMException.notAllowed();
            }
            if (cex.isError(OneDriveErrorCodes.NotSupported)) {
                return SFMException.notSupported();
            }
            if (cex.isError(OneDriveErrorCodes.QuotaLimitReached)) {
                return SFMException.noSpace();
            }
            if (cex.isError(OneDriveErrorCodes.ResyncRequired) ||
                    cex.isError(OneDriveErrorCodes.ResyncApplyDifferences) ||
                    cex.isError(OneDriveErrorCodes.ResyncUploadDifferences)) {
                return SFMException.resyncRequired(ex);
            }
            if (cex.isError(OneDriveErrorCodes.AuthenticationCancelled) ||
                    cex.isError(OneDriveErrorCodes.AuthenticationFailure) ||
                    cex.isError(OneDriveErrorCodes.AuthenicationPermissionsDenied) ||
                    cex.isError(OneDriveErrorCodes.Unauthenticated)) {
                // The same authentication error becomes authRequired when online and networkError
                // when offline.
                if (FileManagerUtils.isNetworkConnected()) {
                    return SFMException.authRequired(ex);
                } else {
                    return SFMException.networkError(ex);
                }
            }
            if (cex.isError(OneDriveErrorCodes.ItemNotFound) ||
                    cex.isError(OneDriveErrorCodes.InvalidPath)) {
                return SFMException.fileNotFound("", ex);
            }
            if (cex.isError(OneDriveErrorCodes.MaxDocumentCountExceeded) ||
                    cex.isError(OneDriveErrorCodes.MaxFileSizeExceeded) ||
                    cex.isError(OneDriveErrorCodes.MaxFolderCountExceeded) ||
                    cex.isError(OneDriveErrorCodes.MaxFragmentLengthExceeded) ||
                    cex.isError(OneDriveErrorCodes.MaxItemCountExceeded) ||
                    cex.isError(OneDriveErrorCodes.MaxQueryLengthExceeded) ||
                    cex.isError(OneDriveErrorCodes.MaxStreamSizeExceeded) ||
                    cex.isError(OneDriveErrorCodes.ParameterIsTooLong) ||
                    cex.isError(OneDriveErrorCodes.PathIsTooLong) ||
                    cex.isError(OneDriveErrorCodes.TooManyResultsRequested) ||
                    cex.isError(OneDriveErrorCodes.TotalAffectedItemCountExceeded)) {
                return SFMException.create(ResourceUtils.getString(R.string.limit_exceeded), ex, false);
            }
            if (cex.isError(OneDriveErrorCodes.UploadSessionFailed) ||
                    cex.isError(OneDriveErrorCodes.UploadSessionIncomplete) ||
                    cex.isError(OneDriveErrorCodes.UploadSessionNotFound)) {
                return SFMException.uploadFailed(ex, true);
            }
            // Unclassified OneDrive errors are wrapped when online and reported as network errors
            // when offline.
            if (FileManagerUtils.isNetworkConnected())
                return SFMException.wrap(ex);
            else
                return SFMException.networkError(ex);
        }
        // Non-OneDrive exceptions go to fromKnownError first and fall back to a plain wrap when
        // that returns null.
        SFMException sfmEx = SFMException.fromKnownError(ex);
        if (sfmEx != null) return sfmEx;
        return SFMException.wrap(ex);
    }

    /**
     * Both ends of the request must be OneDriveFileSystem instances with equal account names.
     * TextUtils.equals also counts two null names as equal.
     */
    private boolean isSameAccount(CopyIntentService.CopyRequest request) {
        if (request.source != null && request.destination != null &&
                request.source instanceof OneDriveFileSystem &&
                request.destination instanceof OneDriveFileSystem) {
            OneDriveFileSystem src =
                    (OneDriveFileSystem) request.source;
            OneDriveFileSystem trg =
                    (OneDriveFileSystem) request.destination;
            return TextUtils.equals(src.device.accountName,
                    trg.device.accountName);
        }
        return false;
    }

    /**
     * Maps the requested width onto a size category: 64 or less gives small, 65 to 320 gives
     * medium, and above 320 gives large. For example, 200 gives medium and 400 gives large.
     */
    private String getSizeCategory(int size) {
        if (size <= 64) {
            return "small";
        }
        if (size <= 128) {
            return "medium";
        }
        if (size <= 320) {
            return "medium";
        }
        return "large";
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original Throwable is thrown unchanged.
        // The RuntimeException return type is never produced; it only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
