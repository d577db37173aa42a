/*
 * Extends the local file system with shell commands from ShellFileUtils: most operations try the
 * local implementation first and repeat the work through the shell when it throws. moveFile and
 * renameFile skip the local attempt and call the shell move directly. Listing a folder that Java
 * cannot read falls back to shell entries, which fillFromEntry turns into SFile objects. If that
 * also fails for "/" while the root fallback is enabled, the existing members of a fixed list of
 * well-known top-level folders are offered instead. Errors are converted with toSFMException
 * against the requested path.
 */
package com.cv.filemanager.filemanager.root;

import android.text.TextUtils;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.files.FileItem;
import com.cv.filemanager.filemanager.MediaStoreHelper;
import com.cv.filemanager.filemanager.PlatformChecks;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.utils.ShellFileUtils;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.File;
import java.util.ArrayList;

public class RootFileSystem extends LocalFileSystem {

    public RootFileSystem(UniqueStorageDevice uniqueStorageDevice) {
        super(uniqueStorageDevice);
    }

    /**
     * Maps a shell entry onto target. isDirectory() decides between directory and file, and
     * directories get size 0. A non-empty link target replaces the path, trimmed, while the id
     * keeps the entry path.
     */
    public static void fillFromEntry(SFile target, FileItem entry, SFile parent) {
        // The parent's path fills both parentId and parentPath, matching the path-as-id
        // convention, and the MIME type is derived from the entry path, not from the link target.
        target.setId(entry.getPath())
                .setPath(entry.getPath())
                .setParentId(parent.getPath())
                .setParentPath(parent.getPath())
                .setName(entry.getDisplayName())
                .setSize(entry.isDirectory() ? 0 : entry.getSize())
                .setLocationType(parent.getLocationType())
                .setMimeType(FileManagerUtils.getMimeTypeOrDefault(entry.getPath()))
                .setLinkedPath(entry.getLinkTarget()).setLastModified(entry.getLastModified());
        if (entry.isDirectory()) {
            target.setType(SFile.Type.DIRECTORY);
        } else {
            target.setType(SFile.Type.FILE);
        }

        // For example, an entry "/sdcard" whose link target is "/storage/emulated/0" ends with
        // path "/storage/emulated/0" while its id stays "/sdcard".
        if (!TextUtils.isEmpty(entry.getLinkTarget())) {
            target.setPath(FileManagerUtils.trimString(entry.getLinkTarget()));
        }

    }

    /**
     * Builds one SFile for each readable shell entry under parent, in the order the shell returns
     * the names.
     */
    public static ArrayList<SFile> listEntries(SFile parent) throws SFMException {
        try {
            ArrayList<SFile> files = new ArrayList<SFile>();
            String parentPath = parent.getPath();
            // A null name list gives an empty result rather than an error.
            ArrayList<String> names = ShellFileUtils.listNames(parentPath);
            if (names != null) {
                for (String absolutePath : names) {
                    try {
                        // Entries for which readEntry returns null or throws are left out, so one
                        // bad entry does not stop the rest of the listing.
                        FileItem fileItem = ShellFileUtils.readEntry(absolutePath, parentPath);
                        if (fileItem != null) {
                            SFile tmpEntry = new SFile();
                            fillFromEntry(tmpEntry, fileItem, parent);
                            files.add(tmpEntry);
                        }
                    } catch (Exception e1) {
                        // entries that cannot be read are skipped
                    }
                }
            }
            return files;
        } catch (Exception e) {
            throw toSFMException(e, parent.getPath());
        }
    }

    @Override
    public boolean moveFile(SFile src, SFile des) throws SFMException {
        try {
            // Success is reported only when the shell move returns without throwing; there is no
            // local attempt first.
            ShellFileUtils.moveFile(src.getPath(), des.getPath());
            return true;
        } catch (Exception e) {
            throw toSFMException(e, des.getPath());
        }
    }

    @Override
    public ArrayList<SFile> listChildren(SFile parent) throws SFMException {
        try {
            ArrayList<SFile> children = new ArrayList<>();
            try {
                children = super.listChildren(parent);
                // an unreadable folder comes back as an empty list
                if (children.isEmpty()) {
                    // list() returns null when the folder cannot be read, which tells an
                    // unreadable folder apart from an empty one; the thrown exception sends
                    // control to the shell listing below.
                    String[] names = new File(parent.getPath()).list();
                    if (names == null) {
                        throw new Exception("Permission Denied");
                    }
                }
            } catch (Exception e) {
                try {
                    children = listEntries(parent);
                } catch (Exception e1) {
                    // The fixed folder list is used only for "/" with the root fallback enabled;
                    // any other path rethrows the shell error.
                    if (PlatformChecks.isRootFallbackEnabled()) {
                        // offer the well-known top-level folders that exist
                        if (parent.getPath().equals("/")) {
                            children = new ArrayList<>();
                            // Each candidate is added only if File.exists() reports it, and is
                            // filled through populateSFile with the parent's location type.
                            String[] rootPathsToAdd = new String[]{
                                    "/acct",
                                    "/config",
                                    "/d",
                                    "/dev",
                                    "/etc",
                                    "/mnt",
                                    "/oem",
                                    "/proc",
                                    "/res",
                                    "/sdcard",
                                    "/storage",
                                    "/sys",
                                    "/system",
                                    "/vendor"};
                            for (String rootPathToAdd : rootPathsToAdd) {
                                File file = new File(rootPathToAdd);
                                if (file.exists()) {
                                    SFile tmpFile = new SFile();
                                    populateSFile(file, parent.getLocationType(), tmpFile);
                                    children.add(tmpFile);
                                }
                            }
                        } else {
                            throw e1;
                        }
                    } else {
                        throw e1;
                    }
                }
            }

            return children;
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
                // The shell creates the directory from the parent path and name, not from the full
                // path.
                ShellFileUtils.createDirectory(directory.getParentPath(), directory.getName());
                return true;
            } catch (Exception e1) {
                throw toSFMException(e1, directory.getPath());
            }
        }

    }

    @Override
    public boolean createFileImpl(SFile newFile) {
        try {
            try {
                return super.createFileImpl(newFile);
            } catch (Exception e) {
                try {
                    ShellFileUtils.createFile(newFile.getPath());
                    return true;
                } catch (Exception e1) {
                    throw toSFMException(e1, newFile.getPath());
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean renameImpl(SFile originalFile, SFile targetFile, boolean move) throws SFMException {
        try {
            return super.renameImpl(originalFile,targetFile,move);
        } catch (Exception e) {
            try {
                //force case, local file failed use root shell: mv for a move (a taken name is refused), else copy
                if (move) ShellFileUtils.moveFile(originalFile.getPath(), targetFile.getPath());
                else ShellFileUtils.copyFile(originalFile.getPath(),targetFile.getPath());
                // True means only that the shell command returned without throwing; the target
                // entry is not refreshed.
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
                // The shell deletes the file, and the media store entry is removed only when the
                // caller asked for it.
                ShellFileUtils.deleteFile(itemFile.getPath());
                if (removeFromMediaStore) {
                    MediaStoreHelper.removeFromMediaStore(itemFile);
                }
            } catch (Exception e1) {
                throw toSFMException(e1, itemFile.getPath());
            }
        }
    }

    @Override
    public boolean renameFile(SFile src, SFile des) throws SFMException {
        try {
            // Works like moveFile: a direct shell move with no local attempt.
            ShellFileUtils.moveFile(src.getPath(),des.getPath());
            return true;
        } catch (Exception e) {
            throw toSFMException(e, des.getPath());
        }
    }

    @Override
    public long getFileSize(SFile file) {
        // Long.MAX_VALUE is returned for every file, whatever its real size.
        return Long.MAX_VALUE;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original Throwable is thrown unchanged and this
        // method never returns normally.
        throw (T) thrown;
    }

}
