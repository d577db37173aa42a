/*
 * Base for the format-specific extractors: subclasses implement extractAll and call these shared
 * helpers while walking their archive's entries. createEntry makes the output folder inside the
 * task's destination once per extraction. createParentDirs makes every missing folder of an entry
 * path under that folder, outermost first. fillFileInfo turns a java.io.File on local storage into
 * the SFile record that the destination file system's createDirectory receives. Folders that
 * already exist are reused, so an extraction can merge into earlier output.
 */
package com.cv.filemanager.filemanager.archive;

import com.cv.filemanager.database.LocalFile;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.filemanager.SFMException.FileAlreadyExist;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractProgress;
import com.cv.filemanager.utils.FileManagerUtils;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

public abstract class ArchiveExtractor {
    /**
     * The task is not kept here; each subclass stores its own reference.
     */
    public ArchiveExtractor(ExtractOperation task) {

    }

    public abstract void extractAll(final ExtractProgress progress) throws Exception;

    /**
     * Copies path, parent, name, size (0 for directories), modification time and MIME type from
     * disk into sFile, and marks it as EXTERNAL storage. If the file type cannot be resolved, the
     * error is swallowed and the type stays whatever sFile held before.
     */
    public void fillFileInfo(File javaFile, SFile sFile) {

        sFile.setId(javaFile.getAbsolutePath())
                .setParentId(javaFile.getParent())
                .setParentPath(javaFile.getParent())
                .setPath(javaFile.getAbsolutePath())
                .setName(javaFile.getName())
                .setSize(javaFile.isDirectory() ? 0L : javaFile.length())
                .setLastModified(javaFile.lastModified())
                .setLocationType(SType.EXTERNAL).setMimeType(FileManagerUtils.getMimeTypeOrDefault(javaFile.getAbsolutePath()));
        try {
            sFile.setType(LocalFile.resolveFileType(javaFile));
        } catch (Throwable throwable) {

        }
    }


    public SFile createEntry(ExtractOperation task) throws Exception {
        SFile destDirSFile = task.destinationDirectory;
        // The folder name typed in the extract dialog wins over the archive's name.
        String folderName = task.folderName != null && task.folderName.trim().length() > 0
                ? task.folderName.trim() : FilenameUtils.getBaseName(task.archive.getName());
        // Example: archive photos.tar.gz with no typed name gives getBaseName "photos.tar", so the
        // output goes to a folder photos.tar inside the destination.
        File destDir = new File(destDirSFile.getPath(), folderName);
        SFile extractFolderSFile = new SFile();
        fillFileInfo(destDir, extractFolderSFile);
        try {
            // FileAlreadyExist is ignored, so a second extraction of the same archive writes into
            // the folder already there.
            task.destinationFileSystem.createDirectory(extractFolderSFile);
        } catch (FileAlreadyExist e) {
        }
        return extractFolderSFile;
    }

    public void createParentDirs(ExtractOperation task, SFile destDir, String path) throws Exception {
        // For path a/b/c.txt the stack holds a/b then a, so popping creates a before a/b.
        Stack<File> parentDirs = getParentDirs(new File(path));
        while (!parentDirs.isEmpty()) {
            File parentDirJava = parentDirs.pop();
            if (parentDirJava != null) {
                try {
                    File dir = new File(destDir.getPath(), parentDirJava.getPath());
                    // Each parent is checked against the canonical destination. Appending the
                    // separator keeps a sibling such as out2 from passing as inside out.
                    String basePath = new File(destDir.getPath()).getCanonicalPath();
                    String dirPath = dir.getCanonicalPath();
                    if (!dirPath.equals(basePath) && !dirPath.startsWith(basePath + File.separator)) {
                        throw new IOException("Entry is outside of the target directory: " + path);
                    }
                    SFile sfileOfParentDir = new SFile();
                    fillFileInfo(dir, sfileOfParentDir);
                    task.destinationFileSystem.createDirectory(sfileOfParentDir);
                } catch (FileAlreadyExist e) {
                }
            }
        }
    }

    /**
     * Walks up with getParentFile until null, pushing each ancestor, so the innermost ends at the
     * bottom and the outermost on top. Ancestors with an empty name, such as the root of an
     * absolute path, are skipped. A bare file name yields an empty stack.
     */
    private Stack<File> getParentDirs(File path) {
        Stack<File> dirs = new Stack<>();
        File tmp = path;

        while (tmp != null) {
            tmp = tmp.getParentFile();
            if (tmp != null && !tmp.getName().isEmpty())
                dirs.add(tmp);
        }
        return dirs;
    }

}
