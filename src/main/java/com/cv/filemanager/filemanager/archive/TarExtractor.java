/*
 * Extracts .tar files with Commons Compress into a new folder in the task's destination, and reads
 * any other file name as gzip-compressed tar. The archive is read twice: totalSize walks all
 * headers to get the progress total, then extractAll opens a fresh stream and handles the entries
 * in order. A tar stream exposes an entry's bytes only while it is positioned on that entry.
 * extractEntry therefore passes the stream itself to copyFileWithProgress, which reads that
 * entry's data.
 */
package com.cv.filemanager.filemanager.archive;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.SFMException.FileAlreadyExist;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractProgress;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class TarExtractor extends ArchiveExtractor {
    private ExtractOperation task;
    public TarExtractor(ExtractOperation task) {
        super(task);
        this.task =task;
    }

    @Override
    public void extractAll(ExtractProgress progress) throws Exception {
        // The output folder is created before the archive is opened, so it exists even if opening
        // fails.
        SFile destFolder = createEntry(task);

        TarArchiveInputStream zin = null;
        try {
            File archiveFile = task.sourceFileSystem.toJavaFile(task.archive);
            progress.setTotal(totalSize(archiveFile));

            // Only the .tar suffix picks the plain stream; any other name, such as .tgz or
            // .tar.gz, is read as gzip.
            if (archiveFile.getName().endsWith(".tar"))
                zin = new TarArchiveInputStream(new BufferedInputStream(new FileInputStream(archiveFile)));
            else
                zin = new TarArchiveInputStream(new GZIPInputStream(new FileInputStream(archiveFile)));


            // the entry data can only be read while the stream is positioned on that entry
            TarArchiveEntry entry = zin.getNextTarEntry();
            while (entry != null) {
                // After cancellation the loop keeps reading headers but extracts nothing, so it
                // still runs to the end of the archive.
                if (!progress.isCancelled()) {
                    progress.setCurrentName(FileManagerUtils.getFileName(entry.getName()));
                    extractEntry(zin, entry, destFolder, progress);
                }
                entry = zin.getNextTarEntry();
            }

        } finally {
            try {
                zin.close();
            } catch (Exception e) {
            }
        }


    }

    /**
     * The unpacked size of all entries, read ahead as the other extractors do so that the
     * progress has its total: a tar has no index, so its headers are read through once.
     */
    private static long totalSize(File archiveFile) throws IOException {
        long total = 0;
        // Opens its own stream with the same suffix rule as extractAll, and try-with-resources
        // closes it before extraction begins. Directory entries add 0, so a tar holding a 10-byte
        // and a 20-byte file totals 30.
        try (TarArchiveInputStream in = new TarArchiveInputStream(archiveFile.getName().endsWith(".tar")
                ? new BufferedInputStream(new FileInputStream(archiveFile))
                : new GZIPInputStream(new FileInputStream(archiveFile)))) {
            for (TarArchiveEntry entry = in.getNextTarEntry(); entry != null; entry = in.getNextTarEntry()) {
                total += entry.isDirectory() ? 0 : entry.getSize();
            }
        }
        return total;
    }

    /**
     * Folders are created along with their parents. Files are resolved under destDir, have any
     * missing parents made, and get their bytes from the current position of zin.
     */
    private void extractEntry(TarArchiveInputStream zin, TarArchiveEntry entry, SFile destDir, ExtractProgress progress) throws Exception {
        String path = entry.getName();

        if (entry.isDirectory()) {
            File dir = resolveEntryFile(destDir.getPath(), path);
            createParentDirs(task, destDir, path);
            SFile sfile = new SFile();
            fillFileInfo(dir, sfile);
            // A folder that is already there (made for an earlier entry, or by an earlier
            // extraction) is reused.
            try {
                task.destinationFileSystem.createDirectory(sfile);
            } catch (FileAlreadyExist e) {
            }
            return;
        }
        File file = resolveEntryFile(destDir.getPath(), path);
        // Parents are created only when the file's folder is absent on disk.
        if (!file.getParentFile().exists())
            createParentDirs(task, destDir, entry.getName());

        SFile sfile = new SFile();
        fillFileInfo(file, sfile);
        // zin is passed as the source stream and is not closed here, because closing it would end
        // the whole archive. The next getNextTarEntry skips any unread remainder of this entry.
        // copyRequest and src are passed as null.
        task.destinationFileSystem.copyFileWithProgress(null,  zin, null, sfile, progress);

    }

    /**
     * Same containment check as the other extractors: the canonical result must equal or lie below
     * the canonical destination, otherwise an IOException stops the extraction.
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
