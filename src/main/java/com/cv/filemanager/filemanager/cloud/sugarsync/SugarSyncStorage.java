/*
 * Presents one SugarSync account as a browsable storage on top of SugarSyncClient. Every operation
 * first gets the shared signed-in client from getClient, calls it with an item's ref, and copies
 * the answer into SFile objects through fill. Items carry their ref as both id and path and point
 * to their folder by parentId, which folderRef and parentOf read back when a new item is made
 * beside them. All failures become an SFMException through toSFMException; createFileImpl declares
 * no checked exception, so it throws that SFMException through sneakyThrow. Local copies are
 * cached under a key made from the account name.
 */
package com.cv.filemanager.filemanager.cloud.sugarsync;

import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.exceptions.SFMHttpResponseException;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressInputStream;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The SugarSync storage of one account: the device holds the user name (account name) and the
 * password (unique id), with which the client signs in. The root lists the user's synced folders;
 * every other item is addressed by its SugarSync URL, which is its id and path.
 */
public class SugarSyncStorage extends CloudStorage {

    /**
     * The account this storage reads: its account name and unique id are the sign-in credentials,
     * and its path becomes the root's id and path.
     */
    private final UniqueStorageDevice device;
    /**
     * Null until the first successful sign-in; it is set and read only inside the synchronized
     * getClient.
     */
    private SugarSyncClient client;

    public SugarSyncStorage(UniqueStorageDevice device) {
        super(device);
        this.device = device;
        // The root gets the device path as both id and path and the SugarSync title as its name,
        // so listing starts from it.
        super.resetToDirectory(new SFile()
                .setPath(device.getPath())
                .setId(device.getPath())
                .setName(SFMApp.getInstance().getString(R.string.sugarsync_title))
                .setType(SFile.Type.DIRECTORY)
                .setLocationType(device.getType()));
    }

    /**
     * The signed-in client, made once; the user is read with it.
     */
    private synchronized SugarSyncClient getClient() throws Exception {
        // The network check and the sign-in happen only while no client exists; later calls return
        // the cached client without checking the network.
        if (client == null) {
            if (!FileManagerUtils.isNetworkConnected()) {
                throw SFMException.noNetwork();
            }
            SugarSyncClient signedIn = new SugarSyncClient(
                    SugarSyncClient.authorizeApp(device.getAccountName(), device.getUniqueID()));
            signedIn.fetchUser();
            // Assigned only after fetchUser returns, so a failed sign-in or user read leaves
            // client null and the next call signs in again.
            client = signedIn;
        }
        return client;
    }

    /**
     * Key of this account's local cache folder: the account name, or the storage type's name when
     * the account name is empty.
     */
    private String getDeviceKey() {
        String key = device.getAccountName();
        return TextUtils.isEmpty(key) ? device.getType().name() : key;
    }

    /**
     * Copies a service entry into file: the ref becomes both id and path, and the parent's
     * identity and path become the parent links. Folders always get size 0 and no MIME type, and
     * files get a MIME type guessed from the name.
     */
    private static void fill(SFile file, String ref, String name, boolean folder, long size,
                             long lastModified, SFile parent) {
        file.setId(ref).setPath(ref).setName(name)
                .setParentId(parent.getIdentity()).setParentPath(parent.getPath())
                .setType(folder ? SFile.Type.DIRECTORY : SFile.Type.FILE)
                .setSize(folder ? 0 : size).setLastModified(lastModified)
                .setLocationType(SType.SUGAR_SYNC);
        if (!folder) {
            file.setMimeType(FileManagerUtils.getMimeTypeOrDefault(name));
        }
    }

    /** The ref of the file's folder; the list of sync folders (the root) takes no new items. */
    private static String folderRef(SFile file) throws SFMException {
        // An empty parent id marks an item placed in the root list of sync folders, so creation
        // there is refused before any request is sent.
        if (TextUtils.isEmpty(file.getParentId())) {
            throw SFMException.notSupported();
        }
        return file.getParentId();
    }

    /**
     * A bare parent holding only the id and path that fill reads, rebuilt from the links the item
     * already carries.
     */
    private static SFile parentOf(SFile file) {
        return new SFile().setId(file.getParentId()).setPath(file.getParentPath());
    }

    @Override
    protected ArrayList<SFile> listChildren(SFile dir) throws SFMException {
        ArrayList<SFile> files = new ArrayList<>();
        try {
            // With no identity the directory is the root, whose children are the user's sync
            // folders; any other folder's children are read from its ref plus "/contents".
            String contents = TextUtils.isEmpty(dir.getIdentity())
                    ? getClient().getUser().getSyncFolders() : dir.getIdentity() + "/contents";
            for (SugarSyncClient.Entry entry : getClient().list(contents)) {
                SFile file = new SFile();
                fill(file, entry.ref, entry.name, entry.folder, entry.size, entry.lastModified, dir);
                files.add(file);
            }
        } catch (Exception e) {
            throw toSFMException(e);
        }
        return files;
    }

    @Override
    public boolean createDirectory(SFile dir) throws SFMException {
        try {
            // The service hands back the new folder's ref; dir is then filled in place, with the
            // local clock as its modification time.
            String ref = getClient().createFolder(folderRef(dir), dir.getName());
            fill(dir, ref, dir.getName(), true, 0, System.currentTimeMillis(), parentOf(dir));
            return true;
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    /**
     * A name in use is refused: the service would hand back that file, and the upload empty it.
     */
    @Override
    public boolean createFileImpl(SFile file) {
        try {
            String folder = folderRef(file);
            // Names are compared with equals, so the check is case-sensitive: an existing "a.txt"
            // blocks a new "a.txt" but not "A.txt".
            for (SugarSyncClient.Entry entry : getClient().list(folder + "/contents")) {
                if (entry.name.equals(file.getName())) {
                    throw SFMException.alreadyExists(null, file.getName());
                }
            }
            String ref = getClient().createFile(folder, file.getName(),
                    FileTypeResolver.getInstance().resolveType(file));
            // Zero bytes are uploaded, so the new entry has empty content before it is shown as a
            // file of size 0.
            getClient().upload(ref, new ByteArrayInputStream(new byte[0]), 0);
            fill(file, ref, file.getName(), false, 0, System.currentTimeMillis(), parentOf(file));
            return true;
        } catch (Exception e) {
            // The SFMException is thrown unchecked here; this includes alreadyExists from the loop
            // above, which toSFMException passes through unchanged.
            throw sneakyThrow(toSFMException(e));
        }
    }

    /**
     * A rename in place: the item keeps its ref and takes dest's name.
     */
    @Override
    public boolean renameImpl(SFile src, SFile dest, boolean overwrite) throws SFMException {
        try {
            getClient().rename(src.getIdentity(), src.isDirectory(), dest.getName());
            // dest is filled from src and then pointed back at src's ref, so later calls on dest
            // reach the renamed item.
            dest.copyAttributesFrom(src).setId(src.getIdentity()).setPath(src.getIdentity());
            return true;
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    @Override
    public void deleteItem(SFile file, boolean removeFromMediaStore) throws SFMException {
        try {
            getClient().delete(file.getIdentity());
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    /**
     * The file's content from the offset on (the bytes before it are read and dropped).
     */
    @Override
    public InputStream openStreamAt(SFile file, long offset) throws SFMException {
        try {
            return skipTo(getClient().download(file.getIdentity()), offset);
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    /**
     * SugarSync makes no thumbnails: the whole file is given.
     */
    @Override
    public InputStream openThumbnailStream(SFile file, int width, int height) throws SFMException {
        return openStreamAt(file, 0);
    }

    /**
     * Makes dest in its folder, then uploads the stream into it, reporting the bytes read.
     */
    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest request, InputStream in, SFile src,
                                      SFile dest, ProgressListener listener) throws SFMException {
        try {
            String ref = getClient().createFile(folderRef(dest), dest.getName(),
                    FileTypeResolver.getInstance().resolveType(dest));
            // src's size is given as the upload length and is then recorded as dest's size;
            // ProgressInputStream reports to listener as the upload reads from in.
            getClient().upload(ref, new ProgressInputStream(in, listener), src.getSize());
            fill(dest, ref, dest.getName(), false, src.getSize(), System.currentTimeMillis(), parentOf(dest));
            return dest;
        } catch (Exception e) {
            throw toSFMException(e);
        } finally {
            // in is closed whether the upload succeeded or failed, so the caller must not reuse
            // it.
            close(in);
        }
    }

    /**
     * An SFMException as it is; an HTTP failure by its status; else a known failure kind, else a
     * generic error.
     */
    public static SFMException toSFMException(Exception exception) {
        // Checked first, so SFMExceptions thrown in this class, such as notSupported or
        // alreadyExists, keep their kind and are not wrapped.
        if (exception instanceof SFMException) {
            return (SFMException) exception;
        }
        if (exception instanceof SFMHttpResponseException) {
            return SFMException.fromStatusCode(((SFMHttpResponseException) exception).getStatusCode(), exception);
        }
        // fromKnownError gives null for an exception it does not recognise, and that exception is
        // then wrapped as a generic error.
        SFMException known = SFMException.fromKnownError(exception);
        return known != null ? known : SFMException.wrap(exception);
    }

    @Override
    public File resolveLocalFile(SFile file) {
        // The cached copy is kept under this account's key from getDeviceKey.
        return super.getCacheFile(file, getDeviceKey());
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.sugarsync_title);
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so any Throwable leaves here unchanged. At the
        // call site T is taken as RuntimeException, which lets createFileImpl write throw
        // sneakyThrow(...) without a throws clause.
        throw (T) thrown;
    }
}
