package com.cv.filemanager.filemanager.cloud.onedrive;

import android.text.TextUtils;

import c.f.a.a.g0;
import c.f.a.a.k0;
import c.f.a.a.x;
import c.f.a.b.k;

import com.cv.filemanager.addcloudwizard.onedrive.OneDriveSetup;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.cloud.dropbox.DropboxFileSystem;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressInputStream;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.AppUtils;
import com.cv.filemanager.utils.SFMApp;
import com.onedrive.sdk.concurrency.j;
import com.onedrive.sdk.concurrency.l;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.e_2;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import lombok.SneakyThrows;

import org.apache.commons.compress.utils.IOUtils;

public class OneDriveFileSystem extends CloudStorage {
    /**
     * The callback thread writes these fields before releasing the waiter. The waiting thread
     * reads them only after b() returns.
     */
    public class CallbackResult {
        Exception error;
        g0 item;
    }

    private x client;
    private UniqueStorageDevice device;

    public OneDriveFileSystem(UniqueStorageDevice device) {
        super(device);
        this.device = device;
        // The root uses the device path as both its path and its id, matching the id-as-path rule
        // in populateFile.
        SFile storageRoot = new SFile()
                .setPath(device.getPath())
                .setId(device.getPath())
                .setName(SFMApp.getContext()
                        .getString(2131822066))
                .setType(SFile.Type.DIRECTORY)
                .setLocationType(device.getType());
        super.resetToDirectory(storageRoot);
    }

    @Override
    public void reset() {
    }

    @Override
    public String getTitle() {
        return SFMApp.getContext().getString(2131822106);
    }

    /**
     * Fields that are null in info are left untouched, so an existing SFile keeps its previous
     * size or date.
     */
    private void populateFile(SFile out, g0 info) {
        out.setName(info.c)
                .setId(info.a)
                .setPath(info.a)  // the item id doubles as the path
                .setLocationType(SType.ONE_DRIVE);
        // A non-null folder facet marks a directory. makeDirectory sets the same field to request
        // a folder.
        if (info.e != null) {
            out.setType(SFile.Type.DIRECTORY);
        } else {
            out.setType(SFile.Type.FILE);
        }

        if (info.d != null) {
            // Directories always report size 0, even when the server sends a size.
            out.setSize(out.isDirectory() ? 0 : info.d.longValue());
        }

        if (info.b != null) {
            Calendar c = info.b;
            out.setLastModified(c.getTimeInMillis());
        }
    }

    /**
     * The client is built and authenticated once, then cached. When offline, this throws
     * notConnected and caches nothing, so a later call tries again.
     */
    private x getClient() throws SFMException {
        if (client == null) {
            if (AppUtils.isOnline()) {
                OneDriveClient.Builder builder = new OneDriveClient.Builder();
                builder.fromConfig(OneDriveSetup.createConfig());
                client = builder.authenticate(null);
            } else {
                throw SFMException.notConnected();
            }
        }
        return client;
    }

    private String getAccountId() {
        String uid = device.getUniqueID();
        // An empty unique ID falls back to the device type's enum name for the cache key.
        if (TextUtils.isEmpty(uid)) {
            uid = device.getType().name();
        }
        return uid;
    }

    @Override
    public File resolveLocalFile(SFile file) {
        return super.getCacheFile(file, getAccountId());
    }

    @Override
    public ArrayList<SFile> listChildren(SFile directory)
            throws Exception {
        ArrayList<SFile> list = new ArrayList<>();
        try {
            String childrenQuery = OneDriveSetup.getExpansionOptions(getClient());
            k meta = getClient()
                    .e()
                    .d(directory.getIdentity())
                    .a()
                    .a(childrenQuery)
                    .get();
            // A missing or empty children collection yields an empty list rather than an error.
            if (meta.f != null && !meta.f.a().isEmpty()) {
                for (g0 info : meta.f.a()) {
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
        ArrayList<SFile> out = new ArrayList<>();
        return out;
    }

    @Override
    public boolean makeDirectory(SFile directory) throws Exception {
        try {
            g0 meta = new g0();
            meta.c = directory.getName();
            // An empty folder facet is what makes the server create a folder instead of a file.
            meta.e = new c.f.a.a.k();
            g0 result = getClient()
                    .e()
                    .d(directory.getParentId())
                    .getChildren()
                    .a()
                    .a(meta);
            populateFile(directory, result);
        } catch (Exception ex) {
            throw translateException(ex);
        }
        return true;
    }

    @Override
    @SneakyThrows
    public boolean createFileImpl(SFile file) {
        try {
            // With conflictBehavior "fail", an existing name raises NameAlreadyExists, which
            // becomes alreadyExists instead of overwriting the file.
            c.f.a.d.c_2 qo =
                    new c.f.a.d.c_2("@name.conflictBehavior",
                            "fail");
            g0 result = getClient()
                    .e()
                    .d(file.getParentId())
                    .getChildren()
                    .a(file.getName())
                    .getContent()
                    .a(Collections.singletonList(qo))
                    .a(IOUtils.toByteArray(new DropboxFileSystem.EmptyInputStream()));
            populateFile(file, result);
            return true;
        } catch (Exception ex) {
            throw translateException(ex);
        }
    }

    @Override
    public SFile getRoot() {
        return new SFile().setLocationType(SType.ONE_DRIVE);
    }

    @Override
    public long getFileSize(SFile file) {
        // The size is never known in advance here; callers always get Long.MAX_VALUE.
        return Long.MAX_VALUE;
    }

    @Override
    public boolean renameFile(SFile srcFile, SFile newFile) {
        return false;
    }

    @Override
    public boolean copyFileImpl(SFile srcFile,
                                SFile destFile, boolean append) throws Exception {
        g0 src = new g0();
        src.a = srcFile.getIdentity();
        src.c = destFile.getName();
        try {
            g0 ret = getClient()
                    .e()
                    .d(srcFile.getIdentity())
                    .a()
                    .b(src);
            populateFile(destFile, ret);
            return true;
        } catch (Exception ex) {
            throw translateException(ex);
        }
    }

    @Override
    public boolean moveFile(SFile srcFile, SFile destFile) {
        return false;
    }

    @Override
    public void deleteItem(SFile fileToDelete, boolean isDirectory) throws Exception {
        try {
            getClient()
                    .e()
                    .d(fileToDelete.getIdentity())
                    .a()
                    .delete();
        } catch (Exception ex) {
            throw translateException(ex);
        }
    }

    @Override
    public void invalidate(SFile directory) {
        // Both the mapped file and the cache file are deleted. Every failure is swallowed, so
        // invalidation never throws.
        try {
            if (isAccessible(directory)) {
                toJavaFile(directory).delete();
                resolveLocalFile(directory).delete();
            }
        } catch (Exception ex) {
            // do nothing
        }
    }

    @Override
    public InputStream openRangeStream(SFile file,
                                       int start, int end) throws SFMException {
        // The item is addressed by getPath(), which equals the id for items filled by
        // populateFile. Only start chooses the size category.
        return getClient()
                .e()
                .d(file.getPath())
                .b("0")
                .e(getSizeCategory(start))
                .getContent()
                .a()
                .get();
    }

    @Override
    public OutputStream openOutputStream2(SFile file)
            throws SFMException {
        throw SFMException.notAllowed();
    }

    @Override
    public InputStream openStreamAt(SFile file, long offset) throws Exception {
        try {
            return getClient()
                    .e()
                    .d(file.getIdentity())
                    .getContent()
                    .a()
                    .get();
        } catch (Exception ex) {
            throw translateException(ex);
        }
    }

    @Override
    public SFile copyFileWithProgress(final CopyIntentService.CopyRequest request, InputStream source,
                                      SFile srcFile, SFile destFile, final ProgressListener listener) throws Exception {
        g0 ret = null;
        try {
            // The stream is not needed for a server-side copy, so it is closed first. The finally
            // block closes it again.
            if (isSameAccount(request)) {
                closeQuietly(source);

                // Perform server-side copy since source and target are in same account
                final String name = destFile.getName();
                final String path = destFile.getParentId();
                k0 pr =
                        new k0();
                final CallbackResult result = new CallbackResult();
                final l waiter =
                        new l();
                final com.onedrive.sdk.concurrency.a_2<g0> task = getClient()
                        .e()
                        .d(srcFile.getIdentity())
                        .a(name, pr).a().b();
                // The task is polled every 2000 ms. This thread then blocks in waiter.b() until
                // either success or failure calls waiter.a().
                task.a(2000L, new j<g0>() {
                    @Override
                    public void a(long current, long max) {
                        // For example, current=3, max=4 reports 0.75.
                        listener.onProgress((double) current / max);
                    }

                    @Override
                    public void a(g0 item) {
                        result.item = item;
                        waiter.a();
                    }

                    @Override
                    public void a(ClientException error) {
                        result.error = error;
                        waiter.a();
                    }
                });
                waiter.b();
                // A null item means the failure callback fired, so its error is translated and
                // thrown.
                if (result.item != null) {
                    ret = task.a();
                } else {
                    throw translateException(result.error);
                }
            } else if (srcFile.getSize() > 0) {
                ret = uploadWithSession(source, srcFile, destFile, listener);
            } else {
                closeQuietly(source);
                createFileImpl(destFile);
                return destFile;
            }
        } catch (Exception ex) {
            throw translateException(ex);
        } finally {
            closeQuietly(source);
        }
        if (ret != null) {
            populateFile(destFile, ret);
            return destFile;
        }
        // Returned only if the upload yields no item without throwing.
        return null;
    }

    public g0 uploadWithSession(InputStream source,
                                SFile srcFile, SFile destFile, final ProgressListener listener)
            throws Exception {
        // Progress reaches the listener through the wrapped stream as bytes are read, not through
        // the upload callback.
        source = new ProgressInputStream(source, listener);
        final CallbackResult result = new CallbackResult();
        final l waiter = new l();
        final String name = destFile.getName();
        final c.f.a.d.c_2 qo =
                new c.f.a.d.c_2("@name.conflictBehavior",
                        "fail");
        // The upload API takes an int length. For example, 3 GiB (3,221,225,472 bytes) exceeds
        // 2,147,483,647, so it throws fileTooLarge.
        if (srcFile.getSize() <= Integer.MAX_VALUE) {
            final int size = (int) srcFile.getSize();

            final j<g0> uploadCallback = new j<g0>() {
                @Override
                public void a(long current, long max) {
                    AppUtils.log("Progress " + current + "/" + max);
                }

                @Override
                public void a(g0 item) {
                    result.item = item;
                    waiter.a();
                }

                @Override
                public void a(ClientException error) {
                    result.error = error;
                    waiter.a();
                }
            };

            getClient()
                    .e()
                    .d(destFile.getParentId())
                    .c(name)
                    .a(new c.f.a.a.c_2()).a()
                    .b()
                    .a(getClient(),
                            source, size, g0.class)
                    .a(Collections.singletonList(qo), uploadCallback, 640 * 1024);
            // Blocks the calling thread until the upload callback reports success or failure.
            waiter.b();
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
     * Checks run top to bottom and the first match wins, so the order of the groups sets which
     * SFMException a code produces.
     */
    private static Exception translateException(Exception ex) {
        if (ex == null) {
            return SFMException.wrap((Throwable) ex);
        }
        if (ex instanceof ClientException) {
            ClientException cex = (ClientException) ex;
            if (cex.a(e_2.AccessDenied) || cex.a(e_2.AccessRestricted) ||
                    cex.a(e_2.ServiceReadOnly)) {
                return SFMException.accessDenied(ex);
            }
            if (cex.a(e_2.NameAlreadyExists)) {
                return SFMException.alreadyExists(ex, "");
            }
            if (cex.a(e_2.NotAllowed)) {
                return SFMException.notAllowed();
            }
            if (cex.a(e_2.NotSupported)) {
                return SFMException.notSupported();
            }
            if (cex.a(e_2.QuotaLimitReached)) {
                return SFMException.quotaExceeded();
            }
            if (cex.a(e_2.ResyncRequired) ||
                    cex.a(e_2.ResyncApplyDifferences) ||
                    cex.a(e_2.ResyncUploadDifferences)) {
                return SFMException.resyncRequired(ex);
            }
            // Authentication errors while offline are reported as network errors, since the
            // failure may come from having no connection.
            if (cex.a(e_2.AuthenticationCancelled) ||
                    cex.a(e_2.AuthenticationFailure) ||
                    cex.a(e_2.AuthenicationPermissionsDenied) ||
                    cex.a(e_2.Unauthenticated)) {
                if (AppUtils.isOnline()) {
                    return SFMException.authenticationFailed(ex);
                } else {
                    return SFMException.networkError(ex);
                }
            }
            if (cex.a(e_2.ItemNotFound) ||
                    cex.a(e_2.InvalidPath)) {
                return SFMException.notFound(ex);
            }
            if (cex.a(e_2.MaxDocumentCountExceeded) ||
                    cex.a(e_2.MaxFileSizeExceeded) ||
                    cex.a(e_2.MaxFolderCountExceeded) ||
                    cex.a(e_2.MaxFragmentLengthExceeded) ||
                    cex.a(e_2.MaxItemCountExceeded) ||
                    cex.a(e_2.MaxQueryLengthExceeded) ||
                    cex.a(e_2.MaxStreamSizeExceeded) ||
                    cex.a(e_2.ParameterIsTooLong) ||
                    cex.a(e_2.PathIsTooLong) ||
                    cex.a(e_2.TooManyResultsRequested) ||
                    cex.a(e_2.TotalAffectedItemCountExceeded) ||
                    cex.a(e_2.UploadSessionFailed)) {
                return SFMException.limitExceeded(ex);
            }
            if (cex.a(e_2.UploadSessionFailed) ||
                    cex.a(e_2.UploadSessionIncomplete) ||
                    cex.a(e_2.UploadSessionNotFound)) {
                return SFMException.uploadFailed(ex, true);
            }
            // Any other ClientException also depends on connectivity: it is wrapped when online
            // and becomes networkError when offline.
            if (AppUtils.isOnline())
                return SFMException.wrap((Throwable) ex);
            else
                return SFMException.networkError(ex);
        }
        // Non-OneDrive exceptions go to fromException first and fall back to a plain wrap when
        // that returns null.
        SFMException sfmEx = SFMException.fromException(ex);
        if (sfmEx != null) return sfmEx;
        return SFMException.wrap((Throwable) ex);
    }

    private boolean isSameAccount(CopyIntentService.CopyRequest request) {
        if (request.source != null && request.target != null &&
                request.source instanceof OneDriveFileSystem &&
                request.target instanceof OneDriveFileSystem) {
            OneDriveFileSystem src =
                    (OneDriveFileSystem) request.source;
            OneDriveFileSystem trg =
                    (OneDriveFileSystem) request.target;
            // TextUtils.equals treats two null account names as equal, so two accounts without
            // names count as the same account.
            return TextUtils.equals(src.device.accountName,
                    trg.device.accountName);
        }
        return false;
    }

    /**
     * For example, 50 gives "small", 100 and 200 give "medium", and 500 gives "large".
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
}
