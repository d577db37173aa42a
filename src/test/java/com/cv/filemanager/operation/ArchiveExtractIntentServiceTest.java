/*
 * Exercises ArchiveExtractIntentService on archives built in a temporary folder: zip, tar, gzipped
 * tar, 7z, a hand-assembled RAR, an apk (a zip under another name), an AES zip and a bundled
 * password-protected 7z resource. extract() builds an ExtractOperation from the archive's file uri
 * and a destination folder. run() starts the service and then handles its recorded intent by hand
 * with Robolectric, so the operation passed in is the same object inspected afterwards for error,
 * progress and finished. An operation can be run again after its password is set, which is how the
 * password flow is tested.
 */
package com.cv.filemanager.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.cv.filemanager.R;
import com.cv.filemanager.filemanager.StorageTabs;
import com.cv.filemanager.operation.ArchiveExtractIntentService.ExtractOperation;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ArchiveExtractIntentServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Extracts the archive into dest as the folder chooser's result does (the archive's file uri,
     * internal storage as source, the SD-card storage as target), through the service.
     */
    private ExtractOperation extract(File archive, File dest, String password, String folderName) {
        // archiveFromUri and localFile wrap the source archive and the target folder; the default
        // and external tabs are passed as source and target storages, as the folder chooser's
        // result does.
        ExtractOperation op = new ExtractOperation(
                ArchiveExtractIntentService.archiveFromUri(Uri.fromFile(archive).toString()),
                ArchiveExtractIntentService.localFile(dest), StorageTabs.defaultTab(),
                StorageTabs.externalTab(null), password);
        // Null keeps the default name, which the tests expect to be the archive name without its
        // last extension: photos.zip gives photos, and g.tar.gz gives g.tar.
        op.folderName = folderName;
        return run(op);
    }

    private ExtractOperation run(ExtractOperation op) {
        Application app = RuntimeEnvironment.getApplication();
        // start only records the service intent; nothing is extracted until the service built on
        // the next line handles that intent on the test thread.
        ArchiveExtractIntentService.start(app, op);
        Robolectric.buildIntentService(ArchiveExtractIntentService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();
        // Asserted after failed runs too, since the password tests call run and then inspect
        // op.error.
        assertTrue(op.finished);
        return op;
    }

    private static String read(File file) throws IOException {
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Writes docs/a.txt with no separate folder entry, plus b.txt at the top level.
     */
    private File zip(String name) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry("docs/a.txt"));
            out.write("alpha".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("b.txt"));
            out.write("beta".getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /**
     * The same tar writer serves both t.tar and g.tar.gz; closing the tar stream closes the gzip
     * stream and the file beneath it, so os needs no try of its own.
     */
    private File tar(String name, boolean gzip) throws IOException {
        File file = new File(tmp.getRoot(), name);
        OutputStream os = new FileOutputStream(file);
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(gzip ? new GZIPOutputStream(os) : os)) {
            out.putArchiveEntry(new TarArchiveEntry("docs/"));
            out.closeArchiveEntry();
            TarArchiveEntry entry = new TarArchiveEntry("docs/a.txt");
            // A tar header carries the entry size, so it must be set to the 5 bytes of alpha
            // before the content is written.
            entry.setSize(5);
            out.putArchiveEntry(entry);
            out.write("alpha".getBytes(StandardCharsets.UTF_8));
            out.closeArchiveEntry();
        }
        return file;
    }

    private File sevenZ(String name) throws IOException {
        File file = new File(tmp.getRoot(), name);
        try (SevenZOutputFile out = new SevenZOutputFile(file)) {
            // The folder on disk supplies only the entry's metadata; the second argument is the
            // name inside the archive.
            out.putArchiveEntry(out.createArchiveEntry(tmp.newFolder("docs"), "docs"));
            out.closeArchiveEntry();
            File a = tmp.newFile("a.txt");
            FileUtils.writeStringToFile(a, "alpha", StandardCharsets.UTF_8);
            out.putArchiveEntry(out.createArchiveEntry(a, "docs/a.txt"));
            // A 7z entry's content comes only from write; the file on disk gave the entry its
            // attributes.
            out.write(FileUtils.readFileToByteArray(a));
            out.closeArchiveEntry();
        }
        return file;
    }

    /**
     * A RAR 4 archive holding docs/a.txt uncompressed ("stored"), written by hand: no served
     * library writes RAR.
     */
    private File rar(String name) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Fixed leading bytes, then three blocks: one with six zero bytes, the file block carrying
        // header fields followed by the data, and a closing block with no body.
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00});
        rarBlock(out, 0x73, 0, new byte[6], null);
        byte[] fileName = "docs\\a.txt".getBytes(StandardCharsets.UTF_8);
        byte[] data = "alpha".getBytes(StandardCharsets.UTF_8);
        CRC32 crc = new CRC32();
        // This CRC of the data goes into the file header; rarBlock computes a separate one over
        // each block header.
        crc.update(data);
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        // Both sizes are 5, because stored data is not compressed, so the packed and unpacked
        // lengths match.
        le(header, data.length, 4); // packed size
        le(header, data.length, 4); // unpacked size
        header.write(2); // Windows
        le(header, crc.getValue(), 4);
        le(header, 0x21000000L, 4); // DOS time
        header.write(20); // version to unpack
        header.write(0x30); // stored
        le(header, fileName.length, 2);
        le(header, 0x20, 4); // attributes
        header.write(fileName);
        // The data is appended after the header but is not counted in the header size that
        // rarBlock writes; its length is carried by the packed size above.
        rarBlock(out, 0x74, 0x8000, header.toByteArray(), data);
        rarBlock(out, 0x7b, 0x4000, new byte[0], null);
        File file = new File(tmp.getRoot(), name);
        FileUtils.writeByteArrayToFile(file, out.toByteArray());
        return file;
    }

    /**
     * Writes one block: a two-byte CRC, then the type, two-byte flags, a two-byte header size and
     * rest, then data if any. The size counts the 7 fixed bytes plus rest but never the data; for
     * the file block, rest is 25 bytes of fields plus the 10-byte name, giving 7 + 35 = 42.
     */
    private static void rarBlock(ByteArrayOutputStream out, int type, int flags, byte[] rest, byte[] data)
            throws IOException {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(type);
        le(block, flags, 2);
        le(block, 7 + rest.length, 2);
        block.write(rest);
        CRC32 crc = new CRC32();
        // The CRC covers type through rest but not its own two bytes, and le(..., 2) keeps only
        // the low 16 bits of the 32-bit value.
        crc.update(block.toByteArray());
        le(out, crc.getValue(), 2);
        out.write(block.toByteArray());
        if (data != null) {
            out.write(data);
        }
    }

    /**
     * Little-endian: write(int) keeps only the low 8 bits of each shifted value, so le(out,
     * 0x1234, 2) writes 0x34 and then 0x12.
     */
    private static void le(OutputStream out, long value, int bytes) throws IOException {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)));
        }
    }

    @Test
    public void zipOpenedFromItsUriExtractsIntoAFolderNamedAfterIt() throws Exception {
        File dest = tmp.newFolder("dest");
        // With no password and no folder name, the archive extracts into photos under dest.
        ExtractOperation op = extract(zip("photos.zip"), dest, null, null);

        assertNull(op.error);
        assertEquals("alpha", read(new File(dest, "photos/docs/a.txt")));
        assertEquals("beta", read(new File(dest, "photos/b.txt")));
        assertEquals(100, op.progress.getPercent());
    }

    @Test
    public void rarTarTarGz7zAndApkExtractAndATarCanBeExtractedAgain() throws Exception {
        File dest = tmp.newFolder("dest");
        // folders pairs with archives by index and gives the folder each one is expected to
        // extract into.
        File[] archives = {rar("r.rar"), tar("t.tar", false), tar("g.tar.gz", true), sevenZ("s.7z"), zip("app.apk")};
        String[] folders = {"r", "t", "g.tar", "s", "app"};
        for (int i = 0; i < archives.length; i++) {
            ExtractOperation op = extract(archives[i], dest, null, null);
            assertNull(archives[i].getName() + ": " + op.error, op.error);
            assertEquals(archives[i].getName(), "alpha", read(new File(dest, folders[i] + "/docs/a.txt")));
            assertEquals(archives[i].getName(), 100, op.progress.getPercent());
            // Besides percent reaching 100, running must be false again once the intent is
            // handled.
            assertFalse(archives[i].getName(), op.progress.running);
        }
        // the folders are there already: they are reused
        assertNull(extract(archives[1], dest, null, null).error);
    }

    @Test
    public void protectedZipAnd7zAskForThePasswordTellAWrongOneAndExtractWithIt() throws Exception {
        File docs = tmp.newFolder("docs");
        FileUtils.writeStringToFile(new File(docs, "a.txt"), "hello 7z\n", StandardCharsets.UTF_8);
        ZipParameters parameters = new ZipParameters();
        parameters.setEncryptFiles(true);
        parameters.setEncryptionMethod(99); // AES
        parameters.setAesKeyStrength(3);
        // The password that the third run supplies; the bundled 7z is expected to open with the
        // same one.
        parameters.setPassword("secret");
        File zip = new File(tmp.getRoot(), "locked.zip");
        // addFolder stores the file as docs/a.txt, which matches the path checked after
        // extraction.
        new ZipFile(zip).addFolder(docs, parameters);
        File sevenZ = new File(tmp.getRoot(), "protected.7z");
        // Loaded from a resource beside this class and copied to a file, so it is opened through a
        // file uri like the other archives.
        try (InputStream in = getClass().getResourceAsStream("protected.7z")) {
            FileUtils.copyInputStreamToFile(in, sevenZ);
        }
        File dest = tmp.newFolder("dest");
        for (File archive : new File[]{zip, sevenZ}) {
            ExtractOperation op = extract(archive, dest, null, null);
            // With no password, the first run ends needing one, and its error has a null message,
            // so no wrong-password text is set.
            assertTrue(archive.getName(), op.needsPassword());
            assertNull(op.error.getMessage());

            // The same operation goes through run again, which starts the service with it anew.
            op.password = "wrong";
            run(op);
            assertTrue(archive.getName(), op.needsPassword());
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.wrong_pwd_msg), op.error.getMessage());

            op.password = "secret";
            run(op);
            assertNull(op.error);
            // Strips everything from the first dot: locked.zip gives locked, and protected.7z
            // gives protected.
            String folder = archive.getName().replaceAll("\\..*", "");
            assertEquals("hello 7z\n", read(new File(dest, folder + "/docs/a.txt")));
        }
    }

    @Test
    public void theFolderNameOfTheExtractDialogNamesTheFolder() throws Exception {
        File dest = tmp.newFolder("dest");
        // A non-null folder name replaces the name derived from the archive.
        extract(zip("photos.zip"), dest, null, "Holiday");

        assertEquals("alpha", read(new File(dest, "Holiday/docs/a.txt")));
    }

    @Test
    public void aCancelStopsTheZipExtraction() throws Exception {
        File dest = tmp.newFolder("dest");
        ExtractOperation op = new ExtractOperation(
                ArchiveExtractIntentService.archiveFromUri(Uri.fromFile(zip("photos.zip")).toString()),
                ArchiveExtractIntentService.localFile(dest), StorageTabs.defaultTab(),
                StorageTabs.externalTab(null), null);
        Application app = RuntimeEnvironment.getApplication();
        ArchiveExtractIntentService.start(app, op);
        // Cancelled after the intent is recorded but before it is handled, so extraction is
        // expected to stop before any entry is written.
        op.progress.cancel();
        Robolectric.buildIntentService(ArchiveExtractIntentService.class,
                shadowOf(app).getNextStartedService()).create().handleIntent();

        assertFalse(new File(dest, "photos/docs/a.txt").exists());
        assertFalse(new File(dest, "photos/b.txt").exists());
    }
}
