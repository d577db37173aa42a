package com.cv.filemanager.filemanager;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cv.filemanager.database.BrowserHistory;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.filemanager.root.RootFileSystem;
import com.cv.filemanager.filemanager.usb.UsbFileSystem;
import com.cv.filemanager.filemanager.media.MediaStoreDevice;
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

import jcifs.smb.SmbException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Abstract class representing a file system.
 * <p>
 * All I/O operations on SFiles go through the file system. Each AbstractFileSystem instance is
 * tied to a single storage device.
 */
public abstract class AbstractFileSystem implements Parcelable {

  /**
   * A cache of the files listed from folders.
   */
  public FileStateCache cache;

  /**
   * Set only in the constructor; unparcelling reuses an existing instance for the device rather
   * than assigning this field.
   */
  UniqueStorageDevice device;

  /**
   * Search criteria of the search results shown for this file system.
   */
  public SearchCriteria searchCriteria;

  /**
   * Navigation history of this file system.
   */
  public BrowserHistory history;

  /**
   * Creates an instance of file system for the given StorageDevice
   *
   * @param device StorageDevice with which the file system instance will be tied to.
   */
  public AbstractFileSystem(UniqueStorageDevice device) {
    // The history starts with the device root as its only state, so it is never empty after
    // construction. The cache is created last because it is given this instance.
    history = new BrowserHistory();
    this.device = device;
    SFile sFile = StorageTabs.toSFile(device);
    history.addState(sFile);
    cache = new FileStateCache(this);
  }

  /**
   * On success, b is changed in place to sit beside a. For example, with a in folder F and b named
   * y.txt, b's path becomes F joined with y.txt. Parent id, parent path, type and location type
   * are copied from a.
   */
  public boolean rename(SFile a, SFile b, boolean move, boolean notify)
      throws Exception {

    String fileName = b.getName();
    String parentPath = FileManagerUtils.getParentPath(a.getPath());
    String newPath = FileManagerUtils.joinPaths(parentPath, fileName);
    b.setPath(newPath).setParentId(a.getParentId()).setParentPath(a.getParentPath())
        .setType(a.getType()).setLocationType(a.getLocationType());
    boolean status = renameImpl(a, b, move);
    // On failure, nothing is invalidated, cached or notified.
    if (!status) {
      return false;
    }
    invalidate(a);
    cache.updateFile(a, b);
    if (notify) {
      // Blocks the calling thread for 600 ms before the MODIFIED event, so callers with notify set
      // must not run on the UI thread.
      FileManagerUtils.sleepMillis(600);

      FileEvent e = new FileEvent(this, a, b, FileEvent.FileEventType.MODIFIED);
      EventBus.getDefault().post(e);
    }
    return true;
  }

  /**
   * Creates an empty file in the given directory with the given name.
   *
   * @param dir parent directory
   * @param name name of file relative to it's parent.
   * @return instance of SFile which points to created file, or null if it could not be created.
   */
  public final SFile createFile(SFile dir, String name, boolean notify) {
    // buildFile always yields a FILE type. The cache and the event are touched only after
    // createFileImpl reports success; otherwise null is returned.
    SFile file = buildFile(dir, name);
    boolean status = createFileImpl(file);
    if (!status)
      return null;
    cache.addFile(dir.getPath(), file);
    if (notify) {
      FileEvent e = new FileEvent(this, file, null, FileEvent.FileEventType.CREATED);
      EventBus.getDefault().post(e);
    }

    return file;
  }

  /**
   * Returns the device to which this file system object is associated to.
   *
   * @return Associated device.
   */
  public UniqueStorageDevice getDevice() {
    return device;
  }

  /**
   * Returns if the file system is for external storage.
   *
   * @return true if file is for external storage
   */
  public boolean isExternal() {
    return device.getType() == SType.EXTERNAL;
  }

  /**
   * Returns if the file system is for internal storage
   *
   * @return true if file is for internal storage
   */
  public boolean isInternal() {
    return device.getType() == SType.INTERNAL;
  }

  /**
   * Returns the file list of files inside a path given by instance of SFile.
   * <p>
   * After obtaining the files, it is cached.
   *
   * @param file SFile of the directory whose file list is to be returned.
   * @return ArrayList of SFiles inside the given directory.
   * @throws Exception if an error occurred that prevented access to data.
   */
  public ArrayList<SFile> listFiles(SFile file) throws Exception {
    ArrayList<SFile> sFiles = listChildren(file);
    // The cache receives a copy, so callers changing the returned list don't alter the cached one.
    cache.putFiles(file, new ArrayList<>(sFiles));
    return sFiles;
  }

  /**
   * Returns the file list from the cache via FileStateCache
   *
   * @param file SFile of the directory whose file list is to be returned.
   * @return ArrayList of SFiles inside the given directory.
   */
  public ArrayList<SFile> getCachedFiles(SFile file) {
    // The cache is keyed by path, so this reflects the last listFiles call or cache update for
    // that path.
    return cache.getFiles(file.getPath());
  }

  /**
   * Resets the file browse history to the given directory.
   */
  public void resetToDirectory(SFile root) {
    // Leaves a single history state. root itself is changed to DIRECTORY type, not a copy of it.
    history.clearState();
    history.addState(root.setType(SFile.Type.DIRECTORY));
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The device is written before the history; createFromParcel reads them in this same order.
    dest.writeParcelable(device, flags);
    dest.writeParcelable(history, flags);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<AbstractFileSystem> CREATOR =
      new Creator<AbstractFileSystem>() {
        @Override
        public AbstractFileSystem createFromParcel(Parcel source) {
          UniqueStorageDevice device =
              (UniqueStorageDevice)
                  source.readParcelable(UniqueStorageDevice.class.getClassLoader());
          BrowserHistory h =
              (BrowserHistory)
                  source.readParcelable(BrowserHistory.class.getClassLoader());
          // Returns the shared tab for the device, not a new object. Its history is replaced only
          // by a non-null, non-empty parcelled one. The cache and searchCriteria are never
          // parcelled.
          AbstractFileSystem fileSystem = StorageTabs.getOrCreateTab(device);
          if (h != null && h.getStateSize() > 0) {
            fileSystem.history = h;
          }

          return fileSystem;
        }

        @Override
        public AbstractFileSystem[] newArray(int size) {
          return new AbstractFileSystem[size];
        }
      };

  /**
   * Deletes the given file, updates the cache and optionally posts a DELETED event.
   */
  public final void deleteFile(SFile file, boolean notify, boolean removeFromMediaStore) throws Exception {
    // The item is deleted first, so if deleteItem throws, invalidation, cache removal and the
    // event are all skipped.
    deleteItem(file, removeFromMediaStore);
    invalidate(file);
    cache.removeFile(file);
    if (notify) {
      FileEvent e = new FileEvent(this, file, null, FileEvent.FileEventType.DELETED);
      EventBus.getDefault().post(e);
    }
  }

  /**
   * Creates a directory in the given parent directory with the given name.
   *
   * @return instance of SFile which points to created directory, or null if it could not be
   * created.
   */
  public final SFile createDirectory(SFile dir, String name, boolean notify) throws Exception {
    String path = FileManagerUtils.joinPaths(dir.getPath(), name);
    // The parent's identity becomes the parent id. A false result from the one-argument
    // createDirectory returns null with no cache entry or event.
    SFile folder = new SFile().setName(name).setPath(path).setParentId(dir.getIdentity())
        .setParentPath(dir.getPath()).setType(SFile.Type.DIRECTORY)
        .setLocationType(dir.getLocationType());
    if (!createDirectory(folder)) {
      return null;
    }
    cache.addFile(dir.getPath(), folder);
    if (notify) {
      FileEvent e = new FileEvent(this, folder, null, FileEvent.FileEventType.CREATED);
      EventBus.getDefault().post(e);
    }
    return folder;
  }

  /**
   * Returns the root of this file system.
   */
  public abstract SFile getRoot();

  /**
   * Accepts null and swallows close failures; the same applies to the OutputStream overload.
   */
  public void close(InputStream s) {
    if (s != null) {
      try {
        s.close();
      } catch (Exception e) {
        //ignore
      }
    }
  }

  public void close(OutputStream b) {
    if (b != null) {
      try {
        b.close();
      } catch (Exception e) {
        //ignore
      }
    }
  }

  /**
   * Returns a local java.io.File instance for the given file.
   *
   * @param file instance of SFile.
   */
  public abstract File toJavaFile(SFile file);

  /**
   * Returns an Uri which represents this file.
   */
  public abstract Uri getUri(SFile f);

  /**
   * Builds an SFile of type FILE with the given name inside the given parent directory.
   */
  public SFile buildFile(SFile parent, String name) {
    String path = FileManagerUtils.joinPaths(parent.getPath(), name);
    SFile file = new SFile();
    // The id is set to the bare name, while the path is the parent path joined with the name.
    file.setId(name).setName(name).setPath(path).setParentId(parent.getIdentity())
        .setParentPath(parent.getPath()).setType(SFile.Type.FILE)
        .setLocationType(parent.getLocationType());
    return file;
  }

  public abstract boolean renameImpl(SFile src, SFile dest, boolean move)
      throws Exception;

  public abstract SFile copyFileWithProgress(
      CopyIntentService.CopyRequest request, InputStream iS, SFile src, SFile dest,
      ProgressListener listener) throws Exception;

  protected abstract ArrayList<SFile> listChildren(SFile file) throws Exception;

  public abstract boolean renameFile(SFile src, SFile dest) throws SFMException;

  /**
   * Creates a new folder
   */
  public abstract boolean createDirectory(SFile info) throws Exception;

  public abstract boolean createFileImpl(SFile sFile);

  /**
   * Deletes an existing file or directory
   */
  public abstract void deleteItem(SFile info, boolean removeFromMediaStore) throws Exception;

  public abstract void invalidate(SFile s);

  public abstract String getTitle();

  public abstract boolean moveFile(SFile src, SFile dest) throws SFMException;

  public abstract void reset();

  /**
   * Checks if this file is accessible.
   *
   * @param file file to be checked for accessibility
   */
  public abstract boolean isAccessible(SFile file);

  /**
   * Opens an input stream to the given file, starting at the given offset.
   */
  public abstract InputStream openStreamAt(SFile info, long offset) throws Exception;

  /**
   * Opens a stream of a thumbnail of the given file, of about the given size in pixels.
   */
  public abstract InputStream openThumbnailStream(SFile info, int width, int height)
      throws Exception;

  /**
   * Opens an output stream to the given file.
   */
  public abstract OutputStream openOutputStream(SFile sFile)
      throws SFMException, MalformedURLException, SmbException, IOException;

  /**
   * Opens an input stream to the given file from its start.
   */
  public InputStream openStream(SFile sFile) throws Exception {
    return openStreamAt(sFile, 0);
  }

  /**
   * The stream past its first offset bytes, for a storage whose stream starts at the file's start.
   */
  protected static InputStream skipTo(InputStream in, long offset) throws IOException {
    if (offset > 0) {
      in.skip(offset);
    }
    return in;
  }

  public abstract File resolveLocalFile(SFile sFile) throws SFMException;

  /**
   * Returns the size of a file/or folder.
   */
  public abstract long getFileSize(SFile file);

  /**
   * Returns the files matching the given search criteria.
   *
   * @param criteria criteria of the search
   */
  protected abstract ArrayList<SFile> searchFiles(SearchCriteria criteria)
      throws SFMException;

  public boolean isVirtualSource() {
    // Depends only on the concrete class, not on the device type.
    return this instanceof LocalFileSystem || this instanceof FallbackFileSystem
        || this instanceof RootFileSystem || this instanceof MediaStoreDevice
        || this instanceof UsbFileSystem;
  }

  /**
   * Returns true for internal, external and media storage devices.
   */
  public boolean isLocal() {
    return device.getType() == SType.INTERNAL || device.getType() == SType.EXTERNAL
        || SFile.isMedia(device.getType());
  }

  /**
   * Whether an archive can be written straight into this storage's folders: true for the
   * storages on the device's own file system, false for network storages.
   */
  public boolean isWritable() {
    return isVirtualSource();
  }

  /**
   * Whether listings of this storage carry folder sizes (the SFile extra "FOLDER_SIZE"): internal
   * and external storage only.
   */
  public boolean supportsFolderSize() {
    return this instanceof LocalFileSystem && (isInternal() || isExternal());
  }

  /**
   * Whether this is a collection rather than a folder tree (media categories, recent files, quick
   * access), where folders are not bookmarked.
   */
  public boolean isSpecialLocation() {
    return SFile.isMedia(device.getType());
  }

  /**
   * Whether a saved bookmark leads to the given folder of this storage.
   */
  public boolean isBookmarked(SFile file) {
    for (com.cv.filemanager.database.Bookmarks bookmark : BookmarkManager.getBookmarks()) {
      if (bookmark != null && device.equals(bookmark.uniqueStorageDevice)
          && bookmark.browserHistory != null
          && file.equals(bookmark.browserHistory.getCurrentFile())) {
        return true;
      }
    }
    return false;
  }

  public JSONObject toLogJson() {
    // When logging isn't allowed, or any put fails, this returns an empty object. Otherwise the
    // result is {"file_system": {...}}, where history_stack and search_criteria appear only if
    // set.
    if (!FileManagerUtils.isLoggingAllowed()) {
      return new JSONObject();
    }
    try {
      JSONObject obj = new JSONObject();
      obj.put("storage_device", device.getLogInfo());
      if (history != null)
        obj.put("history_stack", history.getLogInfo());
      if (searchCriteria != null)
        obj.put("search_criteria", searchCriteria.toJson());
      JSONObject root = new JSONObject();
      root.put("file_system", obj);
      return root;
    } catch (Exception e) {
    }
    return new JSONObject();
  }
}
