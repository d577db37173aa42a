/*
 * Connects a Dropbox account to the app's CloudStorage model. Each operation gets a lazily built
 * DbxClientV2 from the device's stored token and calls the Dropbox files API. fillFromMetadata
 * then copies the returned Metadata into SFile fields. Failures go through toSFMException, and
 * handleError rethrows them unchecked so that overrides without throws clauses can still raise
 * SFMException. Copies within one account run on the server; other copies stream an upload.
 */
package com.cv.filemanager.filemanager.cloud.dropbox;

import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressInputStream;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.dropbox.core.DbxApiException;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RateLimitException;
import com.dropbox.core.RetryException;
import com.dropbox.core.ServerException;
import com.dropbox.core.android.DropboxParseException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

public class DropboxFileSystem extends CloudStorage {

  /**
   * Built on the first successful getClient call and reused afterwards; a failed build leaves it
   * null so the next call tries again.
   */
  private DbxClientV2 client = null;
  private DropboxClientHolder clientHolder;
  private UniqueStorageDevice device;

  public DropboxFileSystem(UniqueStorageDevice device) {
    super(device);
    this.device = device;
    // The start directory uses the device path as both id and path; the login fragment stores "",
    // which the Dropbox API treats as the account root.
    super.resetToDirectory(new SFile()
            .setPath(device.getPath())
            .setId(device.getPath())
            .setName(SFMApp.getInstance().getString(R.string.dropbox))
            .setType(SFile.Type.DIRECTORY)
            .setLocationType(device.getType()));
  }

  // Always throws; the return type only lets callers use it in expressions.
  private static boolean handleError(Exception e) {
    // ServerException is tested first so it maps to serverError; every other exception takes the
    // toSFMException mapping.
    if (e instanceof ServerException) {
      throw sneakyThrow(SFMException.serverError(e));
    }
    throw sneakyThrow(toSFMException(e));
  }

  /**
   * Makes a network call on each use; on any failure it prints the trace and returns "", so two
   * failed lookups compare equal in isSameAccount.
   */
  private String getAccountEmail() {
    try {
      return getClient().users().getCurrentAccount().getEmail();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return "";
  }

  /**
   * Checks connectivity and then the stored token before building the client, throwing noNetwork
   * or authRequired unchecked; the token is the device's unique ID, which the login fragment fills
   * with the access token.
   */
  private DbxClientV2 getClient() {
    if (client == null) {

      if (!FileManagerUtils.isNetworkConnected()) {
        throw sneakyThrow(SFMException.noNetwork());
      }

      String token = device.getUniqueID();
      if (TextUtils.isEmpty(token)) {
        throw sneakyThrow(SFMException.authRequired(null));
      }
      clientHolder = new DropboxClientHolder();
      clientHolder.initialize(device.getUniqueID());
      client = clientHolder.getClient();

    }

    return client;
  }

  /**
   * Key for local cache files: the token, or the storage type's name when no token is stored.
   */
  private String getDeviceId() {
    String id = device.getUniqueID();
    if (TextUtils.isEmpty(id)) {
      return device.getType().name();
    }
    return id;
  }

  @Override
  public void reset() {

  }

  @Override
  public ArrayList<SFile> listChildren(SFile dir) throws SFMException {
    if (getClient() == null) {
      throw SFMException.authRequired(new Exception("Unable to login into DropBox, Please try to login again"));
    }
    final ArrayList<SFile> entries = new ArrayList<>();
    ListFolderResult result;
    try {
      result = getClient().files().listFolder(dir.getPath());
      // Dropbox returns entries in pages; the loop follows each cursor with listFolderContinue
      // until getHasMore is false, so the list holds the whole folder.
      while (true) {
        for (Metadata metadata : result.getEntries()) {
          SFile entry = new SFile();
          fillFromMetadata(entry, metadata);
          entries.add(entry);
        }

        if (!result.getHasMore()) {
          break;
        }

        result = getClient().files().listFolderContinue(result.getCursor());
      }
    } catch (Exception e) {
      throw toSFMException(e);
    }
    return entries;
  }

  @Override
  protected ArrayList<SFile> searchFiles(SearchCriteria sc) {
    return new ArrayList<>();
  }

  @Override
  public boolean createDirectory(SFile dir) {
    try {
      // Adds the slash a root child needs; fillFromMetadata then replaces the path with Dropbox's
      // lowercased one.
      dir.setPath(rootChildPath(dir.getPath()));
      FolderMetadata metadata = getClient().files().createFolder(dir.getPath());
      fillFromMetadata(dir, metadata);
    } catch (Exception e) {
      handleError(e);
    }
      // handleError always throws, so this is reached only when the folder was created.
      return true;
  }

  @Override
  public boolean createFileImpl(SFile file) {
    try {
      // Uploads an empty stream to make a zero-byte file, with no explicit write mode, unlike the
      // overwriting upload in copyFileWithProgress.
      FileMetadata metadata = getClient().files().uploadBuilder(file.getPath()).uploadAndFinish(new EmptyInputStream());
      fillFromMetadata(file, metadata);
      return true;
    } catch (Exception e) {
      handleError(e);
    }
    return false;
  }

  @Override
  public boolean renameImpl(SFile src, SFile dst, boolean move) {
    try {
      // The move flag is not read: one server-side move serves both rename and move, and dst takes
      // the resulting metadata.
      Metadata metadata = getClient().files().move(src.getPath(), dst.getPath());
      fillFromMetadata(dst, metadata);
      return true;
    } catch (Exception e) {
      handleError(e);
    }
    return false;
  }

  /** At the root (path "") a child's path is "/name", as Dropbox wants it. */
  @Override
  public SFile buildFile(SFile parent, String name) {
    SFile file = super.buildFile(parent, name);
    return file.setPath(rootChildPath(file.getPath()));
  }

  /**
   * Example: "a.txt" becomes "/a.txt", while "/docs/a.txt" is returned unchanged.
   */
  private static String rootChildPath(String path) {
    return path.startsWith("/") ? path : "/" + path;
  }

  @Override
  public SFile getRoot() {
    return new SFile();
  }

  @Override
  public OutputStream openOutputStream(SFile file) throws SFMException {
    // Writes go through the upload calls in createFileImpl and copyFileWithProgress instead.
    throw SFMException.notSupported();
  }

  @Override
  public void deleteItem(SFile file, boolean removeFromMediaStore) throws SFMException {
    try {
      getClient().files().delete(file.getPath());
    } catch (Exception e) {
      throw toSFMException(e);
    }
  }

  @Override
  public void invalidate(SFile file) {
    try {
      // Drops both local copies, the java.io File form and the cache file keyed by getDeviceId;
      // any exception is swallowed.
      if (isAccessible(file)) {
        toJavaFile(file).delete();
        resolveLocalFile(file).delete();
      }
    } catch (Exception e) {
    }
  }

  @Override
  public InputStream openThumbnailStream(SFile file, int width, int height) {
    InputStream is;
    try {
      // Asks for a JPEG in the size that toThumbnailSize picks from the width; height is not used.
      DbxDownloader<FileMetadata> downloader = getClient().files().getThumbnailBuilder(file.getPath()).withFormat(ThumbnailFormat.JPEG).withSize(toThumbnailSize(width)).start();

      is = downloader.getInputStream();
    } catch (Exception e) {
      is = null;
      handleError(e);
    }

    return is;
  }

  @Override
  public InputStream openStreamAt(SFile file, long offset) {
    InputStream is;
    try {
      // A positive offset starts a ranged download at that byte, so 1024 skips the first 1024
      // bytes; zero or a negative offset downloads the whole file.
      DbxDownloader<FileMetadata> downloader = offset > 0
          ? getClient().files().downloadBuilder(file.getPath()).range(offset).start()
          : getClient().files().download(file.getPath());
      is = downloader.getInputStream();

    } catch (Exception e) {
      is = null;
      handleError(e);
    }

    return is;
  }

  @Override
  public SFile copyFileWithProgress(CopyIntentService.CopyRequest req, InputStream src, SFile srcFile, SFile dst, ProgressListener listener) {
    Metadata result = null;

    try {
      // There are three paths. Within one account, a server-side copy runs and src is never read.
      // A source size of 0 or below uploads a zero-byte file. Otherwise src streams through
      // ProgressInputStream so the listener sees progress, and any file at dst is overwritten.
      if (isSameAccount(req)) {
        result = getClient().files().copy(srcFile.getPath(), dst.getPath());
      } else if (srcFile.getSize() <= 0) {
        result = getClient().files().uploadBuilder(dst.getPath()).uploadAndFinish(new EmptyInputStream());
      } else {
        InputStream progressIn = new ProgressInputStream(src, listener);
        result = getClient().files().uploadBuilder(dst.getPath()).withMode(WriteMode.OVERWRITE).uploadAndFinish(progressIn);
      }
    } catch (Exception e) {
      handleError(e);
    } catch (OutOfMemoryError e) {
      // Running out of memory during the upload becomes an SFMException, so callers get the same
      // failure path as for other errors.
      handleError(new SFMException(ResourceUtils.getString(R.string.out_of_memory), e, true));

    } finally {
      // src is closed in every case, including the server-side copy that never read it.
      try {
        src.close();
      } catch (Exception e) {
      }
    }

    if (result != null) {
      fillFromMetadata(dst, result);
      return dst;
    } else {
      return null;
    }
  }

  /**
   * Id and path both take Dropbox's lowercased path. Folders get size 0 and no timestamp. Metadata
   * that is neither a folder nor a file gets only name, id, path and location.
   */
  private void fillFromMetadata(SFile entry, Metadata metadata) {
    entry.setName(metadata.getName())
    .setId(metadata.getPathLower())
    .setPath(metadata.getPathLower())
    .setLocationType(SType.DROP_BOX);

    if (metadata instanceof FolderMetadata) {
      entry.setSize(0).setType(SFile.Type.DIRECTORY);
    } else if (metadata instanceof FileMetadata) {

      FileMetadata fileMetadata = (FileMetadata) metadata;
      entry.setSize(fileMetadata.getSize())
      .setType(SFile.Type.FILE);

      // The server time is preferred, the client time fills in when it is missing, and with
      // neither set lastModified is left untouched.
      Date lastModified = fileMetadata.getServerModified();


      if (lastModified == null) {
        lastModified = fileMetadata.getClientModified();
      }

      if (lastModified!=null) {
        entry.setLastModified(lastModified.getTime());
      }

      // The MIME type is derived from the lowercased path, with the helper's default when none is
      // found.
      entry.setMimeType(FileManagerUtils.getMimeTypeOrDefault(metadata.getPathLower()));
    }
  }

  @Override
  public long getFileSize(SFile file) {
    return Long.MAX_VALUE;
  }

  @Override
  public File resolveLocalFile(SFile file) {
    // Passes getDeviceId so the cache file is tied to this account's token.
    return super.getCacheFile(file, getDeviceId());
  }

  @Override
  public boolean renameFile(SFile srcFile, SFile dstFile) {
    return false;
  }

  @Override
  public boolean moveFile(SFile srcFile, SFile dstFile) {
    return false;
  }

  /**
   * True only when both sides of the request are Dropbox storages whose account emails match; this
   * costs two account lookups over the network.
   */
  private boolean isSameAccount(CopyIntentService.CopyRequest req) {
    if (req.source == null || req.destination == null) {
      return false;
    }

    if (!(req.source instanceof DropboxFileSystem
            && req.destination instanceof DropboxFileSystem)) {
      return false;
    }

    DropboxFileSystem sourceStorage = (DropboxFileSystem) req.source;
    DropboxFileSystem targetStorage = (DropboxFileSystem) req.destination;

    return TextUtils.equals(sourceStorage.getAccountEmail(),
            targetStorage.getAccountEmail());
  }

  /**
   * Maps the width to a Dropbox size: up to 64 gives 64x64, up to 128 gives 128x128, and anything
   * larger gives 640x480.
   */
  private ThumbnailSize toThumbnailSize(int width) {
    if (width <= 64) {
      return ThumbnailSize.W64H64;
    } else if (width <= 128) {
      return ThumbnailSize.W128H128;
    } else if (width <= 320) {
      return ThumbnailSize.W640H480;
    } else if (width <= 480) {
      return ThumbnailSize.W640H480;
    } else {
      return ThumbnailSize.W640H480;
    }
  }

  @Override
  public String getTitle() {
    return SFMApp.getInstance().getString(R.string.dropbox);
  }


  /**
   * Reports end of stream on the first read, so uploading it sends zero bytes.
   */
  public static class EmptyInputStream extends InputStream {

    @Override
    public int read() {
      return -1;
    }

  }


    /**
     * Dropbox-specific types are checked before fromKnownError. The API user message is used only
     * when that mapping returns null.
     */
    private static SFMException toSFMException(Exception e) {
        if (e == null) {
            return SFMException.wrap(null);
        }

        // SFMException passes through unchanged, and each Dropbox type maps to its own category
        // before the generic fromKnownError mapping runs.
        if (e instanceof SFMException) {
            return (SFMException) e;
        } else if (e instanceof DropboxParseException) {
            return SFMException.parseError(e);
        } else if (e instanceof NetworkIOException) {
            return SFMException.networkError(e, true);
        } else if (e instanceof InvalidAccessTokenException) {
            return SFMException.authRequired(e);
        } else if (e instanceof RateLimitException) {
            return SFMException.serverError(e);
        } else if (e instanceof RetryException) {
            return SFMException.retryLater(e);
        }

        SFMException basicError = SFMException.fromKnownError(e);
        if (basicError != null) {
            return basicError;
        }

        // Example: a DbxApiException whose user message text is "Folder is full" becomes an
        // SFMException carrying that text.
        if (e instanceof DbxApiException) {
            DbxApiException dbex = (DbxApiException) e;
            if (dbex.getUserMessage() != null && !TextUtils
                    .isEmpty(dbex.getUserMessage().getText())) {
                return SFMException.create(dbex.getUserMessage().getText(), e, true);
            }
        }

        return SFMException.wrap(e);
    }

  // Throws a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the checked exception propagates unchanged; the
    // RuntimeException return type lets callers write throw sneakyThrow(...).
    throw (T) thrown;
  }

}
