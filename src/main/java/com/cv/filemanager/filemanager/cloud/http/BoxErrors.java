/*
 * Box account storage built on the Box Android SDK. Each call gets the session for the device's
 * user, sends one SDK request and copies the returned item into the SFile through fillFileInfo.
 * Folders and files need different API classes, so rename and delete pick one by the item's type.
 * Reading a file downloads it whole into the cache copy that CloudStorage defines, while writing
 * uploads a stream. Every failure leaves through wrapException as an SFMException.
 */
package com.cv.filemanager.filemanager.cloud.http;

import android.text.TextUtils;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxSession;
import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressInputStream;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The Box storage of one account (the name is the one StorageTabs uses). The device's unique id is
 * the Box user id, whose session the Box SDK keeps; its path is the root folder id, "0". Items are
 * addressed by their Box ids, which are also their paths.
 */
public class BoxErrors extends CloudStorage {

    /**
     * Read for the user id that names the session and the cache folder.
     */
    private final UniqueStorageDevice device;
    /**
     * Null until the first getSession, then reused for every request of this storage.
     */
    private BoxSession session;

    public BoxErrors(UniqueStorageDevice device) {
        super(device);
        this.device = device;
        // The root folder's path and id are both the device path, matching fillFileInfo, where an
        // item's id is also its path.
        super.resetToDirectory(new SFile()
                .setPath(device.getPath())
                .setId(device.getPath())
                .setName(SFMApp.getInstance().getString(R.string.box_title))
                .setType(SFile.Type.DIRECTORY)
                .setLocationType(device.getType()));
    }

    /**
     * The app's Box client settings; set before a sign-in session is made.
     */
    public static void initConfig() {
        // These are static fields of the SDK, so they apply to every Box session in the process.
        BoxConfig.CLIENT_ID = "YOUR_BOX_CLIENT_ID";
        BoxConfig.CLIENT_SECRET = "YOUR_BOX_CLIENT_SECRET";
        BoxConfig.REDIRECT_URL = "https://app.box.com";
    }

    /**
     * The session of the device's user, made once; it needs a network connection.
     */
    private BoxSession getSession() throws SFMException {
        if (session == null) {
            // The network is checked only when the session is first made; later calls reuse the
            // session without this check.
            if (!FileManagerUtils.isNetworkConnected()) {
                throw SFMException.noNetwork();
            }
            initConfig();
            session = new BoxSession(SFMApp.getInstance(), device.getUniqueID());
        }
        return session;
    }

    private String getDeviceKey() {
        String key = device.getUniqueID();
        // An account with no unique id falls back to the name of the device type, so all such
        // accounts share one cache tree.
        return TextUtils.isEmpty(key) ? device.getType().name() : key;
    }

    private void fillFileInfo(SFile file, BoxItem item, String parentId) {
        file.setId(item.getId())
                .setPath(item.getId())
                .setName(item.getName())
                .setParentId(parentId)
                .setParentPath(parentId)
                .setLocationType(SType.BOX_DRIVE);
        // Folders get size 0. A file's size is set only when Box reports one; otherwise the SFile
        // keeps the size it already had.
        if (item instanceof BoxFolder) {
            file.setSize(0).setType(SFile.Type.DIRECTORY);
        } else {
            file.setType(SFile.Type.FILE)
                    .setMimeType(FileManagerUtils.getMimeTypeOrDefault(item.getName()));
            if (item.getSize() != null) {
                file.setSize(item.getSize());
            }
        }
        // The date is likewise left unchanged when Box gives none; isAccessible compares this date
        // with the cache copy's date.
        if (item.getModifiedAt() != null) {
            file.setLastModified(item.getModifiedAt().getTime());
        }
    }

    @Override
    protected ArrayList<SFile> listChildren(SFile dir) throws SFMException {
        ArrayList<SFile> files = new ArrayList<>();
        try {
            // Sends one items request for the folder id and builds an SFile for each returned
            // item, with this folder as its parent.
            for (BoxItem item : new BoxApiFolder(getSession()).getItemsRequest(dir.getIdentity()).send()) {
                SFile file = new SFile();
                fillFileInfo(file, item, dir.getIdentity());
                files.add(file);
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
        return files;
    }

    @Override
    public boolean createDirectory(SFile dir) throws SFMException {
        try {
            // dir must carry its parent id and name; on success it is filled in place with the new
            // folder's id and date.
            BoxFolder folder = new BoxApiFolder(getSession())
                    .getCreateRequest(dir.getParentId(), dir.getName()).send();
            fillFileInfo(dir, folder, dir.getParentId());
            return true;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * Uploads an empty file of the name.
     */
    @Override
    public boolean createFileImpl(SFile file) {
        try {
            // Uploading a zero-length stream creates the file. This method does not declare
            // SFMException, so sneakyThrow rethrows the wrapped exception unchecked.
            BoxFile created = new BoxApiFile(getSession())
                    .getUploadRequest(new ByteArrayInputStream(new byte[0]), file.getName(), file.getParentId())
                    .send();
            fillFileInfo(file, created, file.getParentId());
            return true;
        } catch (Exception e) {
            throw sneakyThrow(wrapException(e));
        }
    }

    /**
     * A rename in place: the item keeps its id and folder and takes dest's name.
     */
    @Override
    public boolean renameImpl(SFile src, SFile dest, boolean overwrite) throws SFMException {
        try {
            BoxItem renamed = src.isDirectory()
                    ? new BoxApiFolder(getSession()).getRenameRequest(src.getIdentity(), dest.getName()).send()
                    : new BoxApiFile(getSession()).getRenameRequest(src.getIdentity(), dest.getName()).send();
            // dest is filled from Box's answer and keeps src's parent, since a rename does not
            // move the item.
            fillFileInfo(dest, renamed, src.getParentId());
            return true;
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    @Override
    public void deleteItem(SFile file, boolean removeFromMediaStore) throws SFMException {
        try {
            // Box has separate delete calls for folders and files, chosen here by the SFile's
            // type.
            if (file.isDirectory()) {
                new BoxApiFolder(getSession()).getDeleteRequest(file.getIdentity()).send();
            } else {
                new BoxApiFile(getSession()).getDeleteRequest(file.getIdentity()).send();
            }
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * The file is downloaded into its cache copy, which takes the item's date and is then read from
     * the offset on.
     */
    @Override
    public InputStream openStreamAt(SFile file, long offset) throws SFMException {
        File copy = toJavaFile(file);
        try {
            // The item's cache folder is made first, because getCacheFile does not create it.
            resolveLocalFile(file).mkdirs();
            OutputStream out = new FileOutputStream(copy);
            try {
                // The whole file is downloaded whatever the offset, and the output stream is
                // closed in finally before the copy is read.
                new BoxApiFile(getSession()).getDownloadRequest(out, file.getIdentity()).send();
            } finally {
                close(out);
            }
            // Setting the copy's date to the item's date is what lets isAccessible accept this
            // copy later.
            copy.setLastModified(file.getLastModified());
            return skipTo(new FileInputStream(copy), offset);
        } catch (Exception e) {
            // A failed download leaves no partial copy behind.
            copy.delete();
            throw wrapException(e);
        }
    }

    /**
     * The thumbnail Box makes of the file; the size is Box's.
     */
    @Override
    public InputStream openThumbnailStream(SFile file, int width, int height) throws SFMException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The thumbnail is held fully in memory and returned as a byte-array stream.
            new BoxApiFile(getSession()).getDownloadThumbnailRequest(out, file.getIdentity()).send();
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            throw wrapException(e);
        }
    }

    /**
     * Uploads the stream as dest, in dest's folder, reporting the bytes read.
     */
    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest request, InputStream in, SFile src,
                                      SFile dest, ProgressListener listener) throws SFMException {
        try {
            // dest must carry the target folder id and name; it is filled in from the uploaded
            // file.
            BoxFile uploaded = new BoxApiFile(getSession())
                    .getUploadRequest(new ProgressInputStream(in, listener), dest.getName(), dest.getParentId())
                    .send();
            fillFileInfo(dest, uploaded, dest.getParentId());
            return dest;
        } catch (Exception e) {
            throw wrapException(e);
        } finally {
            // Unlike StreamCopier, this method closes the source stream, on success and on failure
            // alike.
            close(in);
        }
    }

    /**
     * An SFMException as it is; a Box failure with an HTTP status by that status; else a known
     * failure kind, else a generic error.
     */
    public static SFMException wrapException(Exception exception) {
        if (exception instanceof SFMException) {
            return (SFMException) exception;
        }
        // A response code above 0 means Box got an HTTP answer; a 404, for example, goes to
        // SFMException.fromStatusCode(404, e). Exceptions without a code fall through to the
        // checks below.
        if (exception instanceof BoxException && ((BoxException) exception).getResponseCode() > 0) {
            return SFMException.fromStatusCode(((BoxException) exception).getResponseCode(), exception);
        }
        SFMException known = SFMException.fromKnownError(exception);
        return known != null ? known : SFMException.wrap(exception);
    }

    @Override
    public File resolveLocalFile(SFile file) {
        return super.getCacheFile(file, getDeviceKey());
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.box_title);
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original checked exception is thrown unchanged. The RuntimeException return type only
        // lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
