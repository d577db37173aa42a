package com.cv.filemanager.filemanager.archive;

import android.text.TextUtils;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.fallback.FallbackFileSystem;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractProgress;
import com.cv.filemanager.utils.FileManagerUtils;

import f.a.a.c.h_2;
import f.a.a.d.f_2;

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

import org.apache.commons.compress.PasswordRequiredException;

/**
 * Extractor that tries the b()/a() based reader on the local file first and otherwise reads
 * entries with java.util.zip.
 */
public class ArchiveExtractor2 extends ArchiveExtractor {
    public ArchiveExtractor2(ExtractOperation request) {
        super(request);
        this.request = request;
    }

    ExtractOperation request;

    @Override
    public void extractAll(ExtractProgress progress) {
        try {
            if(this.request.sourceFileSystem instanceof FallbackFileSystem){
                try {
                    extractZip4jArchive(this.request.sourceFileSystem.getLocalFile(this.request.sourceFile), progress);
                }catch (Exception e){
                    // Password-related and app-level failures propagate so the caller can ask for
                    // a password or report the error; any other failure falls through to
                    // extractEntries.
                    if(e instanceof SFMException.RequestPwdException
                            || e instanceof PasswordRequiredException
                            || e instanceof SFMException) {
                        throw e;
                    }
                    // A ZipException whose a() code is 5 is also rethrown rather than retried with
                    // java.util.zip.
                    if(e instanceof ZipException ){
                        if(((ZipException) e).a() == 5){
                            throw e;
                        }
                    }
                    extractEntries(progress);
                }
            }else{
                extractEntries(progress);
            }
        }catch(Exception e){
            throw e;
        }
    }


    /**
     * Uses random-access ZipFile only for a local, password-less source; otherwise streams the
     * archive through ZipInputStream.
     */
    public void extractEntries(ExtractProgress progress){
        ArrayList<ZipEntry> entries = new ArrayList<>();
        long totalSize = 0;
        if((request.sourceFileSystem instanceof FallbackFileSystem)
                && (TextUtils.isEmpty(request.password))){
            ZipFile zipFile = null;
            File sourceFile = null;
            try {
                sourceFile = request.sourceFileSystem.getLocalFile(request.sourceFile);
                zipFile = new ZipFile(sourceFile);
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                // All entries are listed first so the total size is known before any byte is
                // written.
                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();
                    totalSize += entry.getSize();
                    entries.add(entry);
                }
                progress.setTotalSize(totalSize);
                SFile destination = createEntry(request);

                for(ZipEntry entry: entries){
                    // After cancellation the loop keeps running but extracts nothing more.
                    if(!progress.isCancelled()){
                        progress.setCurrentFile(FileManagerUtils.getFileName(entry.getName()));
                        extractZipEntry(zipFile, entry, destination, progress);
                    }
                }
            }catch (Exception e){
                throw rethrow(e);
            }
        }else{
            SFile destination = null;
            ZipInputStream zipInputStream = null;
            try {
                zipInputStream = new ZipInputStream(request.sourceFileSystem.openInputStream(request.sourceFile));
                // The stream path marks progress incomplete until every entry has been read.
                progress.completed = false;
                destination = createEntry(request);
                // Entry sizes are not known up front when streaming, so the archive's own size
                // serves as the total.
                progress.setTotalSize(request.sourceFile.getSize());
                ZipEntry entry;
                while ((entry = zipInputStream.getNextEntry()) != null) {
                    entries.add(entry);
                    if(!progress.isCancelled()){
                        progress.setCurrentFile(FileManagerUtils.getFileName(entry.getName()));
                        extractStreamEntry(zipInputStream, entry, destination, progress);
                    }
                }
                try {
                    progress.completed = true;
                    zipInputStream.close();
                }catch (Exception e){
                }
            }catch (Exception e){
                throw rethrow(e);
            }
        }
    }

    /**
     * Throws RequestPwdException when b() reports a password is needed and the request has none.
     */
    public void extractZip4jArchive(File file, ExtractProgress progress){
        try {
            boolean needPassword = false;
            final f.a.a.a.c_2 zipFile = new f.a.a.a.c_2(file);
            try {
                needPassword = zipFile.b();
            }catch (Exception e){
                needPassword = false;
            }
            if (needPassword) {
                if (!TextUtils.isEmpty(request.password)) {
                    zipFile.a(request.password);
                } else {
                    throw new SFMException.RequestPwdException(null);
                }
            }
            List<f_2> headers = zipFile.a();
            long totalSize = 0;
            // The total is the sum of r() over all headers, e.g. 100 + 250 gives 350.
            for(int i = 0; i < headers.size();i++){
                totalSize += headers.get(i).r();
            }
            progress.setTotalSize(totalSize);
            SFile destination = createEntry(request);
            for (int index = 0; index < headers.size(); index++) {
                f_2 header = headers.get(index);
                // Null headers are skipped rather than failing the whole extraction.
                if(header == null) continue;
                progress.setCurrentFile(FileManagerUtils.getFileName(header.k()));
                extractZip4jEntry(zipFile, header, destination, progress);
            }
        }catch (Exception e){
            throw rethrow(e);
        }
    }

    private void extractZipEntry(ZipFile zipFile, ZipEntry entry,
                                    SFile destination, ExtractProgress progress) throws Exception {
        final InputStream is;
        if (entry.isDirectory()) {
            File outputFile = resolveEntryFile(destination, entry.getName());
            // Directory entries always create their parents; file entries below do so only when
            // the parent is missing.
            createParentDirs(request, destination, entry.getName());
            SFile file = new SFile();
            fillFileInfo(outputFile, file);
            try {
                request.targetFileSystem.createDirectory(file);
            }catch(SFMException.FileAlreadyExist e){

            }
        } else {
            File outputFile = resolveEntryFile(destination, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createParentDirs(request, destination, entry.getName());
            }
            is = zipFile.getInputStream(entry);
            SFile outFile = new SFile();
            fillFileInfo(outputFile, outFile);
            request.targetFileSystem.writeFile(null, is, null, outFile, progress);
            try {
                is.close();
            }catch (Exception e){

            }
        }
    }

    /**
     * The shared stream is never closed here, since it still holds the remaining entries.
     */
    private void extractStreamEntry(ZipInputStream zipInputStream, ZipEntry entry,
                                 SFile destination, ExtractProgress progress) throws Exception {
        if (entry.isDirectory()) {
            File outputFile = resolveEntryFile(destination, entry.getName());
            createParentDirs(request, destination, entry.getName());
            SFile file = new SFile();
            fillFileInfo(outputFile, file);
            try {
                request.targetFileSystem.createDirectory(file);
            }catch(SFMException.FileAlreadyExist e){

            }
        } else {
            File outputFile = resolveEntryFile(destination, entry.getName());
            if (!outputFile.getParentFile().exists()) {
                createParentDirs(request, destination, entry.getName());
            }
            SFile outFile = new SFile();
            fillFileInfo(outputFile, outFile);
            request.targetFileSystem.writeFile(null, zipInputStream, null, outFile, progress);
            // Discards any unread data of this entry so the next getNextEntry() starts at the
            // following header.
            zipInputStream.closeEntry();
        }
    }

    private void extractZip4jEntry(f.a.a.a.c_2 zipFile, f_2 header,
                                 SFile destination, ExtractProgress progress) throws Exception {
        final h_2 is;
        if (header.v()) {
            File outputFile = resolveEntryFile(destination, header.k());
            createParentDirs(request, destination, header.k());
            SFile file = new SFile();
            fillFileInfo(outputFile, file);
            try {
                request.targetFileSystem.createDirectory(file);
            }catch(SFMException.FileAlreadyExist e){

            }
        } else {
            File outputFile = resolveEntryFile(destination, header.k());
            if (!outputFile.getParentFile().exists()) {
                createParentDirs(request, destination, header.k());
            }
            is = zipFile.a(header);
            SFile outFile = new SFile();
            fillFileInfo(outputFile, outFile);
            request.targetFileSystem.writeFile(null, is, null, outFile, progress);
            try {
                is.close();
            }catch (Exception e){

            }
            try {
                // Failures here are ignored; the file contents have already been written.
                f.a.a.f.c_2.a(header, outputFile);
            }catch (Exception e){
            }
        }
    }

    // Builds the output file for an archive entry, keeping it inside the destination folder.
    private static File resolveEntryFile(SFile destination, String entryName) throws IOException {
        File outputFile = new File(destination.getPath(), entryName);
        String basePath = new File(destination.getPath(), ".").getCanonicalPath();
        String outputPath = outputFile.getCanonicalPath();
        // Example: destination "/sdcard/out" with entry "../x" resolves to "/sdcard/x", which is
        // outside, so it throws. The trailing separator keeps "/sdcard/outside" from passing as a
        // child of "/sdcard/out".
        if (!outputPath.equals(basePath)
                && !outputPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
            throw new IOException("Entry is outside of the target folder: " + entryName);
        }
        return outputFile;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
