/*
 * Extracts a ZIP archive named by an ExtractOperation into the destination folder returned by
 * createEntry, and reports the total size and the current file name through an ExtractProgress,
 * which is also handed to each copy. extractAll picks the reader. For a LocalFileSystem source it
 * tries zip4j, and any failure other than a password request, a wrong password or an SFMException
 * sends it to extractEntries. Other sources go straight to extractEntries, which uses ZipFile for
 * a local archive with no password and a ZipInputStream otherwise. Every entry path is checked by
 * resolveEntryFile before directories are created or files are copied through the destination file
 * system, and cancellation is checked before each entry.
 */
package com.cv.filemanager.filemanager.archive;

import android.text.TextUtils;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.folder.LocalFileSystem;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractProgress;
import com.cv.filemanager.utils.FileManagerUtils;

import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.unzip.UnzipUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.exception.ZipExceptionConstants;

import org.apache.commons.compress.PasswordRequiredException;
import org.apache.commons.io.IOUtils;

/**
 * The ZIP extractor. For an archive on local storage (internal storage, or the SD card whose
 * storage extends the internal one) it tries zip4j first, which can read encrypted entries;
 * otherwise, and when zip4j fails for another reason than a password, it reads the entries with
 * java.util.zip.
 */
public class ArchiveExtractor2 extends ArchiveExtractor {
    public ArchiveExtractor2(ExtractOperation request) {
        super(request);
        this.request = request;
    }

    /**
     * Kept as the ExtractOperation type so every method here can read the archive, the password
     * and both file systems from it.
     */
    ExtractOperation request;

    @Override
    public void extractAll(ExtractProgress progress) {
        try {
            if(this.request.sourceFileSystem instanceof LocalFileSystem){
                try {
                    extractZip4jArchive(this.request.sourceFileSystem.toJavaFile(this.request.archive), progress);
                }catch (Exception e){
                    // Password requests and SFMException errors reach the caller unchanged. Any
                    // other failure falls through to the java.util.zip path.
                    if(e instanceof SFMException.RequestPwdException
                            || e instanceof PasswordRequiredException
                            || e instanceof SFMException) {
                        throw e;
                    }
                    // A wrong password (ZipException code 5) is also rethrown rather than retried
                    // with java.util.zip.
                    if(e instanceof ZipException ){
                        if(((ZipException) e).getCode() == ZipExceptionConstants.WRONG_PASSWORD){
                            throw e;
                        }
                    }
                    // The fallback starts again from the first entry, so entries that zip4j
                    // already wrote are processed a second time.
                    extractEntries(progress);
                }
            }else{
                extractEntries(progress);
            }
        }catch(Exception e){
            throw e;
        }
    }


    public void extractEntries(ExtractProgress progress){
        ArrayList<ZipEntry> entries = new ArrayList<>();
        long totalSize = 0;
        // ZipFile lists every entry before copying, but it is used only for a local archive with
        // no password. A local archive with a password set, or any non-local one, is read as a
        // stream.
        if((request.sourceFileSystem instanceof LocalFileSystem)
                && (TextUtils.isEmpty(request.password))){
            ZipFile zipFile = null;
            File sourceFile = null;
            try {
                sourceFile = request.sourceFileSystem.toJavaFile(request.archive);
                zipFile = new ZipFile(sourceFile);
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();
                    // java.util.zip reports -1 for an unknown size, which lowers the total; e.g.
                    // sizes 100, -1 and 50 give 149.
                    totalSize += entry.getSize();
                    entries.add(entry);
                }
                // The total is set before the first copy, so progress has its full denominator
                // from the start.
                progress.setTotalSize(totalSize);
                SFile destination = createEntry(request);

                for(ZipEntry entry: entries){
                    // After cancellation the loop still runs to the end, but it skips each
                    // remaining entry instead of breaking out.
                    if(!progress.isCancelled()){
                        progress.setCurrentFile(FileManagerUtils.getFileName(entry.getName()));
                        extractZipEntry(zipFile, entry, destination, progress);
                    }
                }
            }catch (Exception e){
                // rethrow keeps the exception's own type, so extractAll and its callers receive it
                // unwrapped.
                throw rethrow(e);
            }finally {
                // Runs on success and on failure alike; zipFile is still null here if opening it
                // failed.
                IOUtils.closeQuietly(zipFile);
            }
        }else{
            SFile destination = null;
            ZipInputStream zipInputStream = null;
            try {
                zipInputStream = new ZipInputStream(request.sourceFileSystem.openStream(request.archive));
                // completed stays false while entries are read and becomes true once getNextEntry
                // reports the end.
                progress.completed = false;
                destination = createEntry(request);
                // A stream cannot be listed before it is read, so the archive's own stored size is
                // used as the total.
                progress.setTotalSize(request.archive.getSize());
                ZipEntry entry;
                // getNextEntry returns null after the last entry; for an entry skipped after
                // cancellation, the next call moves past its unread data.
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    entries.add(entry);
                    if(!progress.isCancelled()){
                        progress.setCurrentFile(FileManagerUtils.getFileName(entry.getName()));
                        extractStreamEntry(zipInputStream, entry, destination, progress);
                    }
                }
                try {
                    progress.completed = true;
                    // A failure while closing after every entry has been read is ignored, because
                    // completed is already set.
                    zipInputStream.close();
                }catch (Exception e){
                }
            }catch (Exception e){
                // The stream is closed before the original exception propagates.
                IOUtils.closeQuietly(zipInputStream);
                throw rethrow(e);
            }
        }
    }

    /**
     * Throws RequestPwdException when the archive is encrypted and the request has no password.
     */
    public void extractZip4jArchive(File file, ExtractProgress progress){
        try {
            boolean needPassword = false;
            final net.lingala.zip4j.core.ZipFile zipFile = new net.lingala.zip4j.core.ZipFile(file);
            try {
                // If reading the encryption flag fails, the archive is treated as unencrypted, and
                // any real problem shows up later while reading headers or data.
                needPassword = zipFile.isEncrypted();
            }catch (Exception e){
                needPassword = false;
            }
            if (needPassword) {
                // The password is set on zipFile before getInputStream is called for any header.
                if (!TextUtils.isEmpty(request.password)) {
                    zipFile.setPassword(request.password);
                } else {
                    // This is thrown inside the try and passes through rethrow unchanged, so
                    // extractAll recognises it and does not fall back.
                    throw new SFMException.RequestPwdException(null);
                }
            }
            List<FileHeader> headers = zipFile.getFileHeaders();
            long totalSize = 0;
            // The total is the sum of the unpacked sizes of all headers, e.g. 100 + 250 gives 350.
            for(int i = 0; i < headers.size();i++){
                totalSize += headers.get(i).getUncompressedSize();
            }
            progress.setTotalSize(totalSize);
            SFile destination = createEntry(request);
            for (int index = 0; index < headers.size(); index++) {
                // After cancellation the remaining entries are skipped.
                if(progress.isCancelled()) break;
                FileHeader header = headers.get(index);
                // Null headers are skipped without stopping the loop.
                if(header == null) continue;
                progress.setCurrentFile(FileManagerUtils.getFileName(header.getFileName()));
                extractZip4jEntry(zipFile, header, destination, progress);
            }
        }catch (Exception e){
            throw rethrow(e);
        }
    }

    private void extractZipEntry(ZipFile zipFile, ZipEntry entry,
                                    SFile destination, ExtractProgress progress) throws Exception {
        final InputStream is;
        // For a directory entry, the parents are created first and then the directory itself. A
        // FileAlreadyExist error is swallowed, so duplicate entries, or folders already made for
        // an earlier file, don't stop extraction.
        if (entry.isDirectory()) {
            File outputFile = resolveEntryFile(destination, entry.getName());
            createParentDirs(request, destination, entry.getName());
            SFile file = new SFile();
            fillFileInfo(outputFile, file);
            try {
                request.destinationFileSystem.createDirectory(file);
            }catch(SFMException.FileAlreadyExist e){

            }
        } else {
            File outputFile = resolveEntryFile(destination, entry.getName());
            // Parent folders are created only when missing, e.g. for a file entry whose folder has
            // no entry of its own.
            if (!outputFile.getParentFile().exists()) {
                createParentDirs(request, destination, entry.getName());
            }
            is = zipFile.getInputStream(entry);
            SFile outFile = new SFile();
            fillFileInfo(outputFile, outFile);
            try {
                request.destinationFileSystem.copyFileWithProgress(null, is, null, outFile, progress);
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
    }

    private void extractStreamEntry(ZipInputStream zipInputStream, ZipEntry entry,
                                 SFile destination, ExtractProgress progress) throws Exception {
        if (entry.isDirectory()) {
            File outputFile = resolveEntryFile(destination, entry.getName());
            createParentDirs(request, destination, entry.getName());
            SFile file = new SFile();
            fillFileInfo(outputFile, file);
            try {
                request.destinationFileSystem.createDirectory(file);
            }catch(SFMException.FileAlreadyExist e){

            }
        } else {
            File outputFile = resolveEntryFile(destination, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createParentDirs(request, destination, entry.getName());
            }
            SFile outFile = new SFile();
            fillFileInfo(outputFile, outFile);
            // The entry's data is read from the shared ZipInputStream, and closeEntry then
            // positions that stream for the next getNextEntry call.
            request.destinationFileSystem.copyFileWithProgress(null, zipInputStream, null, outFile, progress);
            zipInputStream.closeEntry();
        }
    }

    private void extractZip4jEntry(net.lingala.zip4j.core.ZipFile zipFile, FileHeader header,
                                 SFile destination, ExtractProgress progress) throws Exception {
        final net.lingala.zip4j.io.ZipInputStream is;
        // Directories and missing parents are handled as in the two java.util.zip entry methods.
        if (header.isDirectory()) {
            File outputFile = resolveEntryFile(destination, header.getFileName());
            createParentDirs(request, destination, header.getFileName());
            SFile file = new SFile();
            fillFileInfo(outputFile, file);
            try {
                request.destinationFileSystem.createDirectory(file);
            }catch(SFMException.FileAlreadyExist e){

            }
        } else {
            File outputFile = resolveEntryFile(destination, header.getFileName());
            if (!outputFile.getParentFile().exists()) {
                createParentDirs(request, destination, header.getFileName());
            }
            is = zipFile.getInputStream(header);
            SFile outFile = new SFile();
            fillFileInfo(outputFile, outFile);
            try {
                request.destinationFileSystem.copyFileWithProgress(null, is, null, outFile, progress);
            } finally {
                IOUtils.closeQuietly(is);
            }
            try {
                // Copies the entry's stored attributes onto the written file; a failure here is
                // ignored, so the extracted data is kept.
                UnzipUtil.applyFileAttributes(header, outputFile);
            }catch (Exception e){
            }
        }
    }

    // Builds the output file for an archive entry, keeping it inside the destination folder.
    private static File resolveEntryFile(SFile destination, String entryName) throws IOException {
        // The entry name is joined under the destination path before any check, e.g. destination
        // /out and entry a/b.txt give /out/a/b.txt.
        File outputFile = new File(destination.getPath(), entryName);
        // Appending "." and resolving the canonical path gives the destination's own resolved
        // form, so ".." parts and links are compared on equal terms.
        String basePath = new File(destination.getPath(), ".").getCanonicalPath();
        String outputPath = outputFile.getCanonicalPath();
        // The base must be followed by a separator, so /out2/x does not count as inside /out. For
        // example, entry ../etc/x resolves to /etc/x and is rejected, while an entry that resolves
        // to the folder itself is accepted.
        if (!outputPath.equals(basePath)
                && !outputPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Entry is outside of the target folder: " + entryName);
        }
        return outputFile;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so no throws clause is needed, and
        // the unchecked cast throws the original object unchanged. The return type only lets
        // callers write throw rethrow(e).
        throw (T) thrown;
    }
}
