/*
 * Extracts RAR archives through junrar's Archive and FileHeader into a new folder in the task's
 * destination. extractAll first reads every header into a list, so the sum of unpacked sizes can
 * be set as the progress total. It then extracts each listed entry through extractEntry. junrar
 * opens the data of any header on demand through getInputStream, so headers need not be processed
 * in the order they were read. Archives on USB storage are refused.
 */
package com.cv.filemanager.filemanager.archive;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.SFMException.FileAlreadyExist;
import com.cv.filemanager.filemanager.usb.UsbFileSystem;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractProgress;
import com.cv.filemanager.utils.FileManagerUtils;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.FileHeader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ZipExtractor extends ArchiveExtractor {
    ExtractOperation task;
    public ZipExtractor(ExtractOperation task) {
        super(task);
        this.task=task;
    }

    @Override
    public void extractAll(ExtractProgress progress) throws Exception {


        // createEntry runs before the USB check, so the output folder exists even when the archive
        // is refused.
        SFile destFolder = createEntry(task);

        // Archive reads from a java.io.File obtained through toJavaFile; a source on a
        // UsbFileSystem throws notSupported instead.
        if (task.sourceFileSystem instanceof UsbFileSystem) {
            throw SFMException.notSupported();
        }

        File archiveFile = task.sourceFileSystem.toJavaFile(task.archive);

        long total = 0;
        ArrayList<FileHeader> entries = new ArrayList<>();
        Archive zin = new Archive(archiveFile);
        FileHeader entry = zin.nextFileHeader();
        while (entry != null) {
            entries.add(entry);
            entry = zin.nextFileHeader();
        }

        for(FileHeader item : entries){
            total+= item.getFullUnpackSize();
        }

        progress.setTotal(total);
        try {
            for (FileHeader item : entries) {
                // continue rather than break: after cancellation the remaining entries are passed
                // over one by one without being extracted.
                if (progress.isCancelled())
                    continue;

                progress.setCurrentName(FileManagerUtils.getFileName(item.getFileNameString()));

                extractEntry(zin, item, destFolder, progress);
            }
        } finally {
            // Releases the archive file.
            zin.close();
        }


    }

    private void extractEntry(Archive zin, FileHeader entry, SFile destDir, final ExtractProgress progress) throws Exception {
        // Backslash separators in the stored name are turned into slashes, so File and the
        // parent-directory walk see real path components. Example: docs\a.txt becomes docs/a.txt.
        String fixedPath = entry.getFileNameString().replaceAll("\\\\", "/");

        if (entry.isDirectory()) {
            File dir = resolveEntryFile(destDir.getPath(), fixedPath);
            createParentDirs(task, destDir, fixedPath);
            SFile sfile = new SFile();
            fillFileInfo(dir, sfile);
            try {
                task.destinationFileSystem.createDirectory(sfile);
            } catch (FileAlreadyExist e) {
            }
            return;
        }
        File file = resolveEntryFile(destDir.getPath(), fixedPath);
        if (!file.getParentFile().exists()) {
            createParentDirs(task, destDir, fixedPath);
        }

        // getInputStream gives the data of this header. Closing the buffered wrapper in the
        // finally block also closes this underlying stream.
        InputStream stream=zin.getInputStream(entry);
        InputStream bis = new BufferedInputStream(stream);
        SFile sfile = new SFile();
        fillFileInfo(file, sfile);


        try {
            // copyRequest and src are passed as null.
            task.destinationFileSystem.copyFileWithProgress(null, bis, null, sfile, progress);
        } finally {
            try {
                bis.close();
            } catch (Exception e) {
            }
        }


    }

    /**
     * Rejects any entry whose canonical path is neither the destination nor below it, before any
     * folder or file is made for it.
     */
    private static File resolveEntryFile(String destPath, String name) throws IOException {
        File file = new File(destPath, name);
        String basePath = new File(destPath).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
        return file;
    }
}
