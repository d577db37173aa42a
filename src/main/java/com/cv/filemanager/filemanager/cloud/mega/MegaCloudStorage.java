/*
 * Presents a MEGA cloud account as a CloudStorage backend. Each file's identity is a node handle
 * written as a decimal string. Operations resolve that handle to a MegaNode, start an asynchronous
 * SDK request or transfer, and block on the listener's BlockingFlag until the finish callback
 * signals. The MegaApiAndroid session is created lazily by getMegaApi, through a fast login and a
 * node fetch, and is shared by every call on the instance; a failed sign-in clears it so the next
 * call retries. Listeners record the first SDK error and the resulting node handle, which callers
 * turn into an SFile through fillFileInfo before detaching the listener in a finally block.
 */
package com.cv.filemanager.filemanager.cloud.mega;

import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.addcloudwizard.mega.MegaApiFactory;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.BlockingFlag;
import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.filemanager.PathWrapper;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CloudDownloadIntentService;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import nz.mega.sdk.MegaApiAndroid;
import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaNode;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;
import nz.mega.sdk.MegaTransfer;
import nz.mega.sdk.MegaTransferListenerInterface;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

/**
 * Downloaded file content is cached on local disk under a per-device key and reused by later
 * stream reads and uploads.
 */
public class MegaCloudStorage extends CloudStorage {

  /**
   * Null until the first getMegaApi call, and set back to null whenever sign-in or the node fetch
   * fails.
   */
  private MegaApiAndroid megaApi;
  /**
   * Its unique ID is the fast-login session key, the cache key, and the value isSameAccount
   * compares.
   */
  private UniqueStorageDevice device;

  public MegaCloudStorage(UniqueStorageDevice device) {
    super(device);
    this.device = device;

    // The root uses the device path as both path and id, so findNode on the root parses that path
    // as a node handle.
    SFile rootFile = new SFile()
        .setPath(device.getPath())
        .setId(device.getPath())
        .setName(SFMApp.getInstance().getString(R.string.mega_title))
        .setType(SFile.Type.DIRECTORY)
        .setLocationType(device.getType());

    super.resetToDirectory(rootFile);
  }

  @Override
  public boolean renameImpl(SFile srcFile, SFile dstFile, boolean overwrite) throws SFMException {
    MegaRequestListener listener = null;
    try {
      // Only the source node is looked up; dstFile contributes just its new name, so the node
      // stays in its parent folder.
      MegaNode srcNode = findNode(srcFile);

      listener = new MegaRequestListener(null);
      getMegaApi().renameNode(srcNode, dstFile.getName(), listener);

      // Blocks the calling thread until onRequestFinish signals the flag.
      listener.waiter.await();
      // wait until rename finish
      listener.throwIfFailed();

      // Re-reads the node through the handle the finished request reported, so dstFile gets the
      // name the server actually applied.
      fillFileInfo(dstFile, listener.getResultNode());

      return true;
    } catch (Exception e) {
      throw toSFMException(e);
    } finally {
      removeRequestListenerQuietly(listener);
    }
  }

  @Override
  public void reset() {
  }

  @Override
  public InputStream openThumbnailStream(SFile file, int width, int height) throws SFMException {
    MegaRequestListener listener = null;
    try {
      // The cache name uses the file identity, so each node has at most one cached thumbnail,
      // whatever width and height are requested.
      File thumbnailFile = new File(FileManagerUtils.getTempDirectory(),
          "thumb_" + file.getIdentity());

      // Thumbnails are cached in the temp directory by node handle. A cached one is returned without
      // touching the network or logging in.
      if (thumbnailFile.exists()) {
        return new FileInputStream(thumbnailFile);
      }

      MegaNode node = findNode(file);

      listener = new MegaRequestListener(null);
      // The SDK writes the thumbnail straight to this path, and the stream below is opened on it
      // only after the request succeeds.
      getMegaApi().getThumbnail(node, thumbnailFile.getPath(), listener);

      listener.waiter.await();
      // wait until finished
      listener.throwIfFailed();

      return new FileInputStream(thumbnailFile);
    } catch (Exception e) {
      throw toSFMException(e);
    } finally {
      removeRequestListenerQuietly(listener);
    }
  }

  @Override
  public boolean moveFile(SFile source, SFile destination) {
    return false;
  }

  @Override
  public boolean createDirectory(SFile directory) throws SFMException {
    MegaRequestListener listener = null;

    try {
      // The parent id must parse as a long; otherwise Long.valueOf throws NumberFormatException,
      // which the catch turns into an SFMException.
      MegaNode parentNode = getNode(Long.valueOf(directory.getParentId()));

      listener = new MegaRequestListener(null);
      getMegaApi().createFolder(directory.getName(), parentNode, listener);

      listener.waiter.await();
      // wait until folder is created
      listener.throwIfFailed();

      fillFileInfo(directory, listener.getResultNode());
      return true;
    } catch (Exception e) {
      throw toSFMException(e);
    } finally {
      removeRequestListenerQuietly(listener);
    }
  }

  @Override
  public boolean createFileImpl(SFile createdFile) {
    MegaTransferListener listener = null;
    try {
      // The new file is made by uploading an empty local file under the same name, so the created
      // node always holds zero bytes.
      File tempFile = new File(FileManagerUtils.getTempDirectory(), createdFile.getName());
      // A leftover temp file is deleted first so createNewFile starts from an empty file.
      if (tempFile.exists()) {
        tempFile.delete();
      }
      tempFile.createNewFile();

      MegaNode parentNode = getNode(Long.valueOf(createdFile.getParentId()));

      listener = new MegaTransferListener(null);
      getMegaApi().startUpload(tempFile.getPath(), parentNode, createdFile.getName(), listener);

      listener.waiter.await();
      // The temp file is removed once the transfer finishes and before the error check, so a
      // failed upload does not leave it behind.
      tempFile.delete();
      // throw the error of the upload, if any
      listener.throwIfFailed();

      fillFileInfo(createdFile, listener.getResultNode());
      return true;
    } catch (Exception e) {
      // createFileImpl declares no checked exception, so the SFMException is rethrown unchecked.
      throw sneakyThrow(toSFMException(e));
    } finally {
      removeTransferListenerQuietly(listener);
    }
  }

  @Override
  public boolean renameFile(SFile src, SFile dest) {
    return false;
  }

  @Override
  public long getFileSize(SFile destDir) {
    // no size limit
    return Long.MAX_VALUE;
  }

  /**
   * Routing order matters. The same-account test must come first, because two MEGA storages on one
   * account also match the second branch. Example: account A to account A copies on the server;
   * account A to account B downloads and then re-uploads. In the download branch, downloadTo fills
   * dstFile in place.
   */
  public static SFile copyFile(CopyIntentService.CopyRequest request, SFile srcFile, SFile dstFile,
      ProgressListener listener) throws SFMException {
    if (!FileManagerUtils.isNetworkConnected()) {
      throw SFMException.noNetwork();
    }

    // From MEGA to MEGA within the same account
    if (isSameAccount(request)) {
      dstFile = ((MegaCloudStorage) request.source).copyWithinMega(request, srcFile, dstFile, listener);
    } else if (request.source instanceof MegaCloudStorage
        && request.destination instanceof MegaCloudStorage) {
      // From one MEGA account to another
      dstFile = MegaCloudStorage.uploadLocal(request, srcFile, dstFile, listener);
    } else if (request.source instanceof MegaCloudStorage) {
      ((MegaCloudStorage) request.source).downloadTo(request, srcFile, dstFile, listener);
    } else if (request.destination instanceof MegaCloudStorage) {
      dstFile = ((MegaCloudStorage) request.destination).uploadFrom(request, srcFile, dstFile, listener);
    } else {
      throw SFMException.notSupported();
    }

    return dstFile;
  }

  @Override
  public File resolveLocalFile(SFile file) {
    // Callers use this result as the directory that holds the file's cached copy, and create it
    // with mkdirs before downloading.
    return super.getCacheFile(file, getDeviceKey());
  }

  public static SFile uploadLocal(CopyIntentService.CopyRequest request, SFile srcFile,
      SFile dstFile, ProgressListener listener) throws SFMException {
    // Reads the source storage's local copy of the file, downloaded first when it is not there.
    File sourceFile = request.source.toJavaFile(srcFile);
    if (!sourceFile.exists()) {
      // The cache directory is created first so the SDK can write the downloaded file into it.
      request.source.resolveLocalFile(srcFile).mkdirs();
      ((MegaCloudStorage) request.source).downloadFile(srcFile, sourceFile, listener);
    }
    // Checked again because a cancelled download returns without an error but may leave no file.
    if (!sourceFile.exists()) {
      throw new SFMException(
          ResourceUtils.getString(R.string.download_first), false);
    }

    // The upload runs on the destination account's own session.
    return ((MegaCloudStorage) request.destination).uploadPath(sourceFile.getPath(), dstFile, listener);
  }

  private MegaApiAndroid getMegaApi() throws SFMException {
    try {
      if (megaApi == null) {
        if (!FileManagerUtils.isNetworkConnected()) {
          throw SFMException.noNetwork();
        }

        // Login using fast login
        String key = device.getUniqueID();
        // With no stored session key, auth is required and no SDK instance is created.
        if (TextUtils.isEmpty(key)) {
          throw SFMException.authRequired(null);
        }

        megaApi = MegaApiFactory.createApi();
        // The login is not awaited on its own; the node fetch queued after it is what this method
        // waits for, and it must succeed before handles resolve.
        megaApi.fastLogin(key);

        MegaRequestListener listener = new MegaRequestListener(null);
        megaApi.fetchNodes(listener);

        listener.waiter.await();
        // wait until nodes are fetched
        listener.throwIfFailed();

        // On success the listener is detached here; on failure the catch discards the whole
        // session.
        megaApi.removeRequestListener(listener);
      }

      return megaApi;
    } catch (Exception e) {
      // a failed sign-in is tried again on the next call
      megaApi = null;
      throw toSFMException(e);
    }
  }

  private String getDeviceKey() {
    String uniqueId = device.getUniqueID();
    // Without a unique ID the device type name is the key, so every such device of one type shares
    // one cache location.
    if (TextUtils.isEmpty(uniqueId)) {
      return device.getType().name();
    }
    return uniqueId;
  }

  @Override
  public InputStream openStreamAt(SFile file, long offset) throws SFMException, IOException {
    File sourceFile = toJavaFile(file);
    // a node's content never changes (a new version is a new node): a cached copy stays good
    if (!sourceFile.exists()) {
      resolveLocalFile(file).mkdirs();
      downloadFile(file, sourceFile, null);
      // The cached copy takes the remote modification time.
      sourceFile.setLastModified(file.getLastModified());
    }

    // skipTo advances the fresh stream to the requested byte offset.
    return skipTo(new FileInputStream(sourceFile), offset);
  }

  @Override
  public OutputStream openOutputStream(SFile file) throws SFMException {
    throw SFMException.notSupported();
  }

  @Override
  public void invalidate(SFile file) {
    try {
      // Removes both the cached file and its cache directory. Failures are ignored because
      // invalidation is best-effort.
      if (isAccessible(file)) {
        toJavaFile(file).delete();
        resolveLocalFile(file).delete();
      }
    } catch (Exception e) {
    }
  }

  @Override
  public void deleteItem(SFile selectedFile, boolean removeFromMediaStore) throws SFMException {
    MegaRequestListener listener = null;

    try {
      // A missing or non-numeric identity fails here, before any request is sent.
      MegaNode node = findNode(selectedFile);

      listener = new MegaRequestListener(null);
      getMegaApi().remove(node, listener);

      listener.waiter.await();
      // wait until delete finish
      listener.throwIfFailed();

      getMegaApi().removeRequestListener(listener);
    } catch (Exception e) {
      throw toSFMException(e);
    } finally {
      removeRequestListenerQuietly(listener);
    }
  }

  public SFile copyWithinMega(CopyIntentService.CopyRequest request, SFile srcFile, SFile dstFile,
      ProgressListener listener) throws SFMException {
    MegaRequestListener megaListener = null;

    try {
      // Both nodes are resolved through the source session, which is valid because isSameAccount
      // has matched the two accounts.
      MegaNode source = ((MegaCloudStorage) request.source).findNode(srcFile);
      MegaNode destParent = ((MegaCloudStorage) request.source).getNode(
          Long.valueOf(dstFile.getParentId()));

      // Wrapping the progress listener lets throwIfFailed and the callbacks see a cancellation.
      megaListener = new MegaRequestListener(listener);
      ((MegaCloudStorage) request.source).getMegaApi().copyNode(source, destParent, megaListener);

      megaListener.waiter.await();
      // wait until copy finish
      megaListener.throwIfFailed();

      // no result if cancelled
      if (!listener.isCancelled()) {
        fillFileInfo(dstFile, megaListener.getResultNode());
        return dstFile;
      }

      // A cancelled copy returns null, and copyFile passes that null on to its caller.
      return null;
    } catch (Throwable e) {
      throw toSFMException(e);
    } finally {
      removeRequestListenerQuietly(megaListener);
    }
  }

  public SFile uploadFrom(CopyIntentService.CopyRequest request, SFile srcFile, SFile dstFile,
      ProgressListener listener) throws SFMException {
    File sourceFile = request.source.toJavaFile(srcFile);
    // Prefers the source's on-disk copy. A virtual source holding a local file is uploaded from
    // its own path; anything else must be downloaded first.
    if (sourceFile.exists()) {
      return uploadPath(sourceFile.getPath(), dstFile, listener);
    } else if (request.source.isVirtualSource() && srcFile.isLocal()) {
      return uploadPath(srcFile.getPath(), dstFile, listener);
    }

    throw new SFMException(
        ResourceUtils.getString(R.string.download_first),
        false);
  }

  public SFile uploadPath(String filePath, SFile destFile, ProgressListener listener)
      throws SFMException {
    MegaTransferListener transferListener = null;
    try {
      MegaNode parent = getNode(Long.valueOf(destFile.getParentId()));

      transferListener = new MegaTransferListener(listener);
      getMegaApi().startUpload(filePath, parent, transferListener);

      transferListener.waiter.await();
      // wait until upload finish
      transferListener.throwIfFailed();

      // no result if cancelled
      if (!listener.isCancelled()) {
        fillFileInfo(destFile, transferListener.getResultNode());
        return destFile;
      }
      return null;
    } catch (Throwable e) {
      throw toSFMException(e);
    } finally {
      removeTransferListenerQuietly(transferListener);
    }
  }

  @Override
  public String getTitle() {
    return SFMApp.getInstance().getString(R.string.mega_title);
  }

  @Override
  public ArrayList<SFile> listChildren(SFile parentDir) throws SFMException {
    // Children are returned in the order the SDK lists them, each converted into a new SFile.
    ArrayList<SFile> files = new ArrayList<>();
    try {
      if (getMegaApi() == null) {
        throw SFMException.authRequired(
            new Exception("Unable to login into MegaCloud, Please try to login again")
        );
      }

      MegaNode readingNode = findNode(parentDir);

      for (MegaNode node : getMegaApi().getChildren(readingNode)) {
        SFile file = new SFile();
        fillFileInfo(file, node);
        files.add(file);
      }

    } catch (Exception e) {
      throw toSFMException(e);
    }
    return files;
  }

  @Override
  protected ArrayList<SFile> searchFiles(SearchCriteria search) {
    // Search is not served by this storage and always yields an empty list.
    return new ArrayList<>();
  }

  /**
   * get node by SFileIdentity using MegaApi
   *
   * @param file file whose identity holds the node handle
   * @return MegaNode
   */
  public MegaNode findNode(SFile file) throws SFMException {
    // Throws NumberFormatException for a non-numeric identity; callers wrap it through
    // toSFMException.
    long handle = Long.parseLong(file.getIdentity());
    return getNode(handle);
  }

  public MegaNode getNode(long handle) throws SFMException {
    MegaNode node = getMegaApi().getNodeByHandle(handle);
    // Only handle -1 falls back to the account root. Example: getNode(-1) returns the root node,
    // while another unknown handle returns null.
    if (node == null && handle == -1) {
      return getMegaApi().getRootNode();
    }

    return node;
  }

  public void removeTransferListenerQuietly(MegaTransferListener listener) {
    // Calls getMegaApi, which may try to sign in again if the session was cleared. Any exception
    // is swallowed so cleanup in a finally block cannot replace the original error.
    try {
      if (listener != null) {
        getMegaApi().removeTransferListener(listener);
      }
    } catch (Exception e) {
    }
  }

  public void removeRequestListenerQuietly(MegaRequestListener listener) {
    try {
      if (listener != null) {
        getMegaApi().removeRequestListener(listener);
      }
    } catch (Exception e) {
    }
  }

  public void reportProgress(ProgressListener progress, MegaTransfer transfer) {
    if (progress == null) {
      return;
    }

    try {
      // Download callbacks get absolute byte counts; other listeners get a fraction. Example: 5000
      // of 20000 bytes gives 0.25. Because the division is in doubles, a size of 0 yields Infinity
      // or NaN rather than throwing.
      if (progress instanceof CloudDownloadIntentService.CloudDownloadCallback) {
        progress.updateProgress(transfer.getTransferredBytes());
      } else {
        double v = (double) transfer.getTransferredBytes() / (double) progress.getSize();
        progress.onProgress(v);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public SFile downloadTo(CopyIntentService.CopyRequest request, SFile srcFile, SFile dstFile, final ProgressListener listener) throws SFMException {
    InputStream is = null;
    OutputStream os = null;

    try {

      // The exact class is compared, so a subclass of LocalFileSystem takes the cached-copy
      // branch.
      if (request.destination.getClass().equals(LocalFileSystem.class)) {
        downloadFile(srcFile, new File(dstFile.getPath()), listener);
      } else {
        File cacheFile = request.source.toJavaFile(srcFile);

        // Stops a copy of the cache file onto itself, which would truncate the source while it is
        // being read.
        if (TextUtils.equals(cacheFile.getPath(), dstFile.getPath())) {
          throw new SFMException(ResourceUtils.getString(R.string.something_went_wrong), new Exception("Cache and dest file are same path"), true);
        }

        // isExists check
        if (!cacheFile.exists()) {
          File cacheDirectory = request.source.resolveLocalFile(srcFile);
          if (!cacheDirectory.exists()) {
            cacheDirectory.mkdirs();
          }

          downloadFile(srcFile, cacheFile, listener);
        }

        // The destination storage supplies the output stream, and the cached copy is streamed into
        // it.
        os = request.destination.openOutputStream(dstFile);
        is = new FileInputStream(cacheFile);

        IOUtils.copy(is, os);

        // Closed before populateSFile so the written data is flushed when the file is inspected.
        close(os);
      }

      // Both branches rebuild dstFile's metadata from the local file at its path.
      LocalFileSystem.populateSFile(new File(dstFile.getPath()), dstFile.getLocationType(), dstFile);
    } catch (Exception e) {
      throw toSFMException(e);
    } finally {
      IOUtils.closeQuietly(is);
      close(os);
    }

    return dstFile;
  }

  public void downloadFile(SFile srcFile, File target, final ProgressListener listener) throws SFMException {
    MegaTransferListener transferListener = null;
    try {
      MegaNode node = findNode(srcFile);

      transferListener = new MegaTransferListener(listener);
      // The SDK writes the node's content directly to the target path.
      getMegaApi().startDownload(node, target.getPath(), transferListener);

      transferListener.waiter.await();
      // throw the error occurred
      transferListener.throwIfFailed();

    } catch (Throwable e) {
      throw toSFMException(e);
    } finally {
      removeTransferListenerQuietly(transferListener);
    }
  }

  private void fillFileInfo(SFile file, MegaNode resultNode) {
    // Id and path are both set to the decimal handle, so findNode and getNode can resolve the
    // result later.
    file.setName(resultNode.getName())
        .setId(String.valueOf(resultNode.getHandle()))
        .setPath(String.valueOf(resultNode.getHandle()))
        .setLocationType(SType.MEGA_CLOUD);

    // Folders get size 0 and keep whatever modification time and MIME type the SFile already had.
    if (resultNode.isFolder()) {
      file.setSize(0)
          .setType(SFile.Type.DIRECTORY);
    } else {
      file.setSize(resultNode.getSize())
          .setType(SFile.Type.FILE);
      // The SDK time is in seconds and SFile uses milliseconds. Example: 120 becomes 120000.
      file.setLastModified(resultNode.getModificationTime() * 1000L);
      file.setMimeType(FileManagerUtils.getMimeTypeOrDefault(resultNode.getName()));
    }
  }

  @Override
  public SFile getRoot() {
    return new SFile();
  }

  @Override
  public SFile copyFileWithProgress(CopyIntentService.CopyRequest request, InputStream is, SFile srcFile, SFile dstFile, ProgressListener listener) throws SFMException {
    throw SFMException.notSupported();
  }

  public static boolean isSameAccount(CopyIntentService.CopyRequest request) {
    // The check is null-safe. TextUtils.equals treats two null IDs as equal, so two storages
    // without IDs count as the same account.
    return request.source != null && request.destination != null
        && (request.source instanceof MegaCloudStorage)
        && (request.destination instanceof MegaCloudStorage)
        && TextUtils.equals(((MegaCloudStorage) request.source).device.getUniqueID(),
        ((MegaCloudStorage) request.destination).device.getUniqueID());
  }

  public static SFMException toSFMException(Throwable t) {
    if (t == null) {
      return SFMException.wrap(null);
    }

    Exception e = null;

    // Throwables that are not Exceptions, such as Errors, are wrapped first so the checks below
    // only see Exceptions.
    if (t instanceof Exception) {
      e = (Exception) t;
    } else {
      e = new SFMException(
          ResourceUtils.getString(R.string.something_went_wrong),
          t, true);
    }

    if (e instanceof SFMException) {
      return (SFMException) e;
    }

    // Example: a FileNotFoundException whose message contains "EACCES" becomes access denied; any
    // other one becomes file not found.
    if (e instanceof FileNotFoundException) {
      if (FileManagerUtils.containsIgnoreCase(e.getMessage(), "EACCES")) {
        return SFMException.accessDenied(e);
      }
      return SFMException.fileNotFound("", e);
    }

    // Message tests run before fromKnownError, so a no-space or wrong-password message takes
    // precedence over other mappings.
    if (FileManagerUtils.containsIgnoreCase(e.getMessage(), "No space left on device")) {
      return SFMException.noSpace();
    } else if (e instanceof SecurityException) {
      return SFMException.accessDenied(e);
    } else if (FileManagerUtils.containsIgnoreCase(e.getMessage(), "Wrong Password")) {
      return new SFMException.RequestPwdException(ResourceUtils.getString(R.string.wrong_password));
    }

    SFMException exception = SFMException.fromKnownError(e);
    if (exception != null) {
      return exception;
    }

    return SFMException.wrap(e);
  }

  // rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime, so any throwable passes through unchecked. The declared
    // return type only lets callers write "throw sneakyThrow(...)"; the method never returns.
    throw (T) thrown;
  }

  /**
   * Bridges the SDK's transfer callbacks to a blocking caller. The finish callback stores the
   * first error and the resulting node handle, then releases waiter.
   */
  class MegaTransferListener implements MegaTransferListenerInterface {
    ProgressListener progress;
    public Exception error;
    long nodeHandle;
    BlockingFlag waiter;

    MegaTransferListener(ProgressListener progress) {
      try {
        waiter = new BlockingFlag();
      } catch (Exception e) {
      }
      this.progress = progress;
      error = null;
    }

    public void throwIfFailed() throws Exception {
      // Errors are hidden once cancelled, so a cancelled operation returns normally and callers
      // must check isCancelled themselves.
      if (error != null && !isCancelled()) {
        throw error;
      }
    }

    public MegaNode getResultNode() throws SFMException {
      // Resolves the handle stored by onTransferFinish; a handle with no node becomes an error
      // instead of a null result.
      MegaNode resultNode = getMegaApi().getNodeByHandle(nodeHandle);
      if (resultNode == null) {
        throw new SFMException(ResourceUtils.getString(R.string.something_went_wrong),
            new Exception("Result node found null : "), true);
      }

      return resultNode;
    }

    public boolean isCancelled() {
      if (progress == null) {
        return false;
      }
      return progress.isCancelled();
    }

    @Override
    public void onTransferStart(MegaApiJava api, MegaTransfer transfer) {
    }

    @Override
    public boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer) {
      // Returning false asks the SDK to stop delivering data once the operation is cancelled.
      if (isCancelled()) {
        return false;
      }
      return !isCancelled();
    }

    @Override
    public void onTransferUpdate(MegaApiJava api, MegaTransfer transfer) {
      // Cancellation is passed on to the SDK from progress updates; otherwise progress is
      // forwarded.
      if (isCancelled()) {
        api.cancelTransfer(transfer);
        return;
      }
      reportProgress(progress, transfer);
    }

    @Override
    public void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e) {
      // A non-zero code is a failure. Only the first error is kept, and none is recorded after
      // cancellation.
      if (e.getErrorCode() != 0) {
        if (!isCancelled() && error == null) {
          error = new SFMException(FileManagerUtils.nullToString(e.getErrorString()), true);
        }
      }
      // The handle is stored before the signal, so the woken caller can read the uploaded node.
      nodeHandle = transfer.getNodeHandle();
      waiter.signal();
    }

    @Override
    public void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e) {
      // Temporary errors do not end the wait; their text is posted on the EventBus as a
      // PathWrapper while the transfer goes on.
      try {
        if (isCancelled()) {
          api.cancelTransfer(transfer);
        } else {
          if (!TextUtils.isEmpty(e.getErrorString())) {
            EventBus.getDefault().post(new PathWrapper(e.getErrorString()));
          }
        }
      } catch (Exception ex) {
        ErrorReporter.getErrorMessage(ex);
      }
    }

  }

  /**
   * Same blocking bridge as MegaTransferListener, used for SDK requests such as rename, folder
   * creation, copy, removal, thumbnail fetch and node fetch.
   */
  class MegaRequestListener implements MegaRequestListenerInterface {
    ProgressListener progress;
    public Exception error;
    long nodeHandle;
    BlockingFlag waiter;

    MegaRequestListener(ProgressListener progress) {
      try {
        waiter = new BlockingFlag();
      } catch (Exception e) {
      }
      this.progress = progress;
      error = null;
    }

    public void throwIfFailed() throws Exception {
      if (error != null && !isCancelled()) {
        throw error;
      }
    }

    public MegaNode getResultNode() throws SFMException {
      MegaNode resultNode = getMegaApi().getNodeByHandle(nodeHandle);
      if (resultNode == null) {
        throw new SFMException(ResourceUtils.getString(R.string.something_went_wrong),
            new Exception("Result node found null : "), true);
      }

      return resultNode;
    }

    public boolean isCancelled() {
      if (progress == null) {
        return false;
      }
      return progress.isCancelled();
    }

    @Override
    public void onRequestStart(MegaApiJava api, MegaRequest request) {
    }

    @Override
    public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
    }

    /*
     * complete
     */
    @Override
    public void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e) {
      if (e.getErrorCode() != 0) {
        if (!isCancelled() && error == null) {
          error = new SFMException(FileManagerUtils.nullToString(e.getErrorString()), true);
        }
      }
      // For creation and copy requests, this is the handle of the new node that getResultNode
      // looks up.
      nodeHandle = request.getNodeHandle();
      waiter.signal();
    }

    @Override
    public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e) {
      // As with transfers, a temporary error is only reported and leaves the waiter blocked.
      if (!isCancelled()) {
        if (!TextUtils.isEmpty(e.getErrorString())) {
          EventBus.getDefault().post(new PathWrapper(e.getErrorString()));
        }
      }
    }
  }

}
