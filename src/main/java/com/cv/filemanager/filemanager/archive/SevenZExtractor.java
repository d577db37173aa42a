/*
 * Extracts a 7z archive with Commons Compress into a new folder in the task's destination.
 * extractAll opens the archive, with a password when one is set, and sums the unpacked size of all
 * file entries as the progress total. It then walks the entries in order with getNextEntry,
 * handing each one to extractEntry. SevenZFile streams data only for the entry last returned by
 * getNextEntry, so each entry must be fully handled before advancing. Folders are created through
 * the destination file system, and file bytes are copied through its output stream, with every
 * written chunk counted into progress.
 */
package com.cv.filemanager.filemanager.archive;

import android.text.TextUtils;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.SFMException.FileAlreadyExist;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractProgress;
import com.cv.filemanager.utils.FileManagerUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class SevenZExtractor extends ArchiveExtractor {
    private ExtractOperation task;
    public SevenZExtractor(ExtractOperation task) {
        super(task);
        this.task=task;
    }

    /**
     * Encodes the password as UTF-16 little-endian, low byte first, because SevenZFile takes the
     * password as bytes. For example, 'A' (0x0041) becomes 0x41, 0x00. Every char gives exactly
     * two bytes, so surrogate pairs pass through as two code units.
     */
    private static byte[] toUtf16LeBytes(final String string) {
        final int length = string.length();
        final char[] value = new char[length];
        string.getChars(0, length, value, 0);
        final byte[] bytes = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            bytes[i * 2] = (byte) (value[i] & 0xff);
            bytes[i * 2 + 1] = (byte) (value[i] >> 8);
        }

        return bytes;
    }

    @Override
    public void extractAll(final ExtractProgress progress) throws Exception {



        SevenZFile sevenZFile = null;
        try {
            File archiveFile = task.sourceFileSystem.toJavaFile(task.archive);

            // A null or empty password opens the archive without decryption.
            if (TextUtils.isEmpty(task.password)) {
                sevenZFile = new SevenZFile(archiveFile);
            } else {
                sevenZFile = new SevenZFile(archiveFile, toUtf16LeBytes(task.password));
            }


            SevenZArchiveEntry entry = sevenZFile.getNextEntry();
            // running stays true while entries are processed. The finally block sets it back to
            // false, even on failure.
            progress.running=true;
            SFile destFolder = createEntry(task);
            // The total is the entries' unpacked size, the same bytes addProgress below counts
            // after decompression.
            long total = 0;
            // getEntries lists every entry from the archive header without reading any data, so
            // the sum is ready before the first byte is extracted.
            for (SevenZArchiveEntry item : sevenZFile.getEntries()) {
                if (!item.isDirectory()) {
                    total += item.getSize();
                }
            }
            progress.setTotal(total);

            while (entry != null) {
                // Cancellation is checked between entries. A cancel inside extractEntry stops the
                // current file early, and this check then ends the loop.
                if(progress.isCancelled())
                    break;
                String entryName = FileManagerUtils.getFileName(entry.getName());
                 progress.setCurrentName(entryName);
                extractEntry(sevenZFile, entry, destFolder, progress);
                entry = sevenZFile.getNextEntry();
            }

        } finally {
            progress.running=false;
            try {
                sevenZFile.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Directory entries become folders after their parents are made; file entries are written to a
     * stream from the destination file system. Both pass through resolveEntryFile first, so an
     * entry path that leaves the output folder throws IOException before anything is written.
     */
    private void extractEntry(SevenZFile sevenZFile, SevenZArchiveEntry entry, SFile destDir, ExtractProgress progress) throws Exception {
        if (entry.isDirectory()) {
            File dir = resolveEntryFile(destDir.getPath(), entry.getName());
            createParentDirs(task, destDir, entry.getName());
            SFile sfile = new SFile();
            fillFileInfo(dir, sfile);
            try {
                task.destinationFileSystem.createDirectory(sfile);
            } catch (FileAlreadyExist e) {
            }
            return;
        }

        File file = resolveEntryFile(destDir.getPath(), entry.getName());
        // Parents are made only when the target's folder is missing on disk, which avoids repeated
        // createDirectory calls for files in the same folder.
        if (!file.getParentFile().exists())
            createParentDirs(task, destDir, entry.getName());
        SFile targetSFile = new SFile();
        fillFileInfo(file, targetSFile);

        OutputStream outputStream = task.destinationFileSystem.openOutputStream(targetSFile);
        // A file system that cannot provide a stream makes the whole extraction fail with a
        // generic error.
        if (outputStream == null)
            throw SFMException.wrap(null);



        try {
            int b;
            byte[] data = new byte[8024];
            // read returns data of the current entry only, and -1 at its end. Each chunk is
            // written and counted before the next read.
            while ((b = sevenZFile.read(data)) != -1) {

                outputStream.write(data, 0, b);
                progress.addProgress((b));
                // Returning here leaves a partially written file; the finally block still closes
                // the stream.
                if (progress.isCancelled())
                    return;
            }

            try {
                // Flush failures are only logged, so the entry still counts as extracted.
                outputStream.flush();
            } catch (Exception ex) {
                FileManagerUtils.logDebug(ex.getMessage());
            }
        } finally {
            try {
                outputStream.close();
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Resolves name under destPath and rejects it unless its canonical form is the destination
     * itself or lies below it. Example: destination /data/out with name ../x.txt canonicalizes to
     * /data/x.txt and throws. The separator added to basePath stops /data/out2 from matching
     * /data/out.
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
