/*
 * Exposes one Google Drive account as a file system of SFile entries through the Drive v2 client,
 * covering listing, folder and file creation, renaming, trashing, ranged downloads, server-side
 * copies and chunked uploads. The Drive service is built on first use and reused after that, and
 * every Drive API call gets it from getDriveService. Every caught failure is turned into an
 * SFMException by toSFMException. copyMetadata is where a Drive File's fields are written onto an
 * SFile, and resolveDownloadLink fills in a missing download link by fetching the file again
 * before streaming.
 */
package com.cv.filemanager.filemanager.cloud.googledrive;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.SType;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.AbstractFileSystem;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.googleapis.services.AbstractGoogleClientRequest;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class GoogleDriveStorage extends CloudStorage {
    /**
     * Its accountName picks the OAuth account for the Drive client and is compared in
     * isSameAccount. Its path and unique ID build the root entry and the cache key.
     */
    private UniqueStorageDevice device;

    public static final String[] SCOPES = {DriveScopes.DRIVE};
    /**
     * Stays null until the first successful getDriveService call and is then reused.
     */
    private Drive drive = null;

    public GoogleDriveStorage(UniqueStorageDevice device) {
        super(device);
        this.device = device;

        // The device path is used as both path and id. The login fragment sets it to "root",
        // Drive's alias for the top folder, so listing this entry queries that folder.
        SFile accountRoot = new SFile().setPath(device.getPath())
                .setId(device.getPath())
                .setName(SFMApp.getInstance().getString(R.string.root_name))
                .setType(SFile.Type.DIRECTORY)
                .setLocationType(device.getType());

        super.resetToDirectory(accountRoot);
    }

    // MARK: Private

    private Drive getDriveService() throws SFMException {
        // The network check only guards the first creation: once built, the cached client is
        // returned even when offline, and later calls fail at request time instead.
        if (drive == null) {
            // No network, raise an exception
            if (!FileManagerUtils.isNetworkConnected()) {
                throw SFMException.noNetwork();
            }

            // Create service from scratch
            GoogleAccountCredential credential = GoogleAccountCredential
                    .usingOAuth2(SFMApp.getInstance(), Arrays.asList(SCOPES))
                    .setBackOff(new ExponentialBackOff());
            // Without a selected account name the credential cannot obtain a token, so requests
            // fail with an auth error.
            credential.setSelectedAccountName(device.accountName);

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            // The API root URL can be redirected through the googledrive.root system property;
            // otherwise the public Google APIs host is used.
            drive = new Drive.Builder(
                    transport, jsonFactory, credential)
                    .setApplicationName("File Manager Pro")
                    .setRootUrl(System.getProperty("googledrive.root", "https://www.googleapis.com/"))
                    .build();
        }

        return drive;
    }

    /**
     * Get the unique ID of this device, falling back to the device type name
     * when no unique ID is set
     */
    private String getDeviceId() {
        String deviceId = device.getUniqueID();
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = device.getType().name();
        }

        return deviceId;
    }

    /**
     * Prefers the link cached on the SFile by copyMetadata. When it is empty, it fetches the
     * file's current metadata, picks either the export link for the mapped type or the plain
     * download URL, and stores the result on the SFile so the next call makes no request.
     */
    private String resolveDownloadLink(SFile file) throws SFMException, IOException {
        String downloadLink = file.getDownloadLink();
        if (TextUtils.isEmpty(downloadLink)) {
            File updatedFile = getDriveService().files().get(file.getIdentity())
                    .execute();
            // isExportable also requires Android's MimeTypeMap to know the export type; otherwise
            // the plain download URL is used.
            if (isExportable(updatedFile)) {
                downloadLink = updatedFile.getExportLinks()
                        .get(DriveMimeTypes.getExportMimeType(updatedFile));
            } else {
                downloadLink = updatedFile.getDownloadUrl();
            }

            // Neither an export link nor a download URL is reported as file-not-found, not as a
            // network error.
            if (TextUtils.isEmpty(downloadLink)) {
                throw SFMException.fileNotFound(file.getPath());
            } else {
                file.setDownloadLink(downloadLink);
            }
        }

        return downloadLink;
    }

    // MARK: Protected

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria searchCriteria) {
        // Search is not supported, always returns an empty list
        return new ArrayList<SFile>();
    }

    @Override
    public SFile getRoot() {
        return new SFile();
    }

    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.google_drive_title);
    }

    @Override
    public ArrayList<SFile> listChildren(SFile parent) throws SFMException {
        ArrayList<SFile> children = new ArrayList<SFile>();
        try {
            // For a parent id of "root" the query becomes "'root' in parents and trashed=false",
            // so trashed children are left out.
            String query = String.format(
                    "'%s'", parent.getIdentity());
            query += " in parents and trashed=false";
            Drive.Files.List request = getDriveService().files().list()
                    .setQ(query);
            // Fetches one page per pass and stops when the next-page token is null or empty, which
            // Drive returns on the last page.
            do {
                FileList files = request.execute();

                for (File driveFile : files.getItems()) {
                    // Drive titles need not be unique, so two children can get the same joined
                    // path while keeping distinct ids.
                    SFile file = new SFile()
                            .setParentId(parent.getIdentity())
                            .setParentPath(parent.getPath())
                            .setPath(FileManagerUtils.joinPaths(
                                    parent.getPath(), driveFile.getTitle()));
                    copyMetadata(file, driveFile);

                    children.add(file);
                }
                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null
                    && request.getPageToken().length() > 0);
        } catch (Exception e) {
            // SFMExceptions raised inside, such as the no-network error from getDriveService, pass
            // through unchanged.
            throw toSFMException(e);
        }

        return children;
    }

    @Override
    public boolean createDirectory(SFile file) throws SFMException {
        File driveFile = new File();
        driveFile.setTitle(file.getName());
        driveFile.setMimeType(DriveMimeTypes.getFolderMimeType());
        // buildParentReferences marks the parent as root only when the id is the literal "root".
        driveFile.setParents(buildParentReferences(file.getParentId()));

        try {
            driveFile = getDriveService().files().insert(driveFile).execute();
            copyMetadata(file, driveFile);
        } catch (Exception e) {
            throw toSFMException(e);
        }

        return true;
    }

    /**
     * sneakyThrow lets the SFMException from toSFMException escape without a throws clause.
     */
    @Override
    public boolean createFileImpl(SFile file) {
        // Never actually returns false, because any failure is thrown instead.
        boolean success = false;

        File driveFile = new File();
        driveFile.setTitle(file.getName());
        // The insert sends metadata only, with no content stream, so Drive creates an empty file
        // with this type under the given parent.
        driveFile.setMimeType(FileTypeResolver.getInstance()
                .getMimeType(file));
        driveFile.setParents(buildParentReferences(file.getParentId()));

        try {
            driveFile = getDriveService().files().insert(driveFile)
                    .execute();
            copyMetadata(file, driveFile);

            success = true;
        } catch (Exception e) {
            throw sneakyThrow(toSFMException(e));
        }

        return success;
    }

    /**
     * Copy File info from source to dest
     */
    private static void copyMetadata(SFile file, File driveFile) {
        // Overwrites id, name, type and MIME type on every call, so an SFile takes its identity
        // entirely from the Drive response.
        file.setId(driveFile.getId())
                .setLocationType(SType.GOOGLE_DRIVE)
                .setName(driveFile.getTitle())
                .setType(DriveMimeTypes.isFolder(driveFile) ? SFile.Type
                        .DIRECTORY : SFile.Type.FILE);

        // Set Mime type
        String mimeType = driveFile.getMimeType();
        // An empty Drive MIME type falls back to a guess from the file name, or the directory type
        // for folders.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = FileManagerUtils.getMimeType(file.getName(), file
                    .isDirectory());
        }
        file.setMimeType(mimeType);

        // Drive leaves the size unset for items without stored content, such as folders and native
        // documents, so any previous size is kept.
        if (driveFile.getFileSize() != null) {
            //first set size
            file.setSize(driveFile.getFileSize());
        }

        if (driveFile.getModifiedDate() != null) {
            // DateTime.getValue gives milliseconds since the epoch.
            file.setLastModified(driveFile.getModifiedDate().getValue());
        }

        String thumbnailLink = driveFile.getThumbnailLink();

        if (!TextUtils.isEmpty(thumbnailLink)) {
            file.setThumbNail(thumbnailLink);
        }

        file.setWebcontentLink(driveFile.getWebContentLink());

        // Native documents carry export links. If the type has no mapping, getExportMimeType
        // returns null, the map lookup gives null, and resolveDownloadLink later fetches a link
        // again.
        if (driveFile.getExportLinks() != null) {
            //for google doc, sheet and presentation
            file.setDownloadLink(driveFile.getExportLinks()
                    .get(DriveMimeTypes.getExportMimeType(driveFile)));
        } else {
            //other type such as jpg, mp4
            file.setDownloadLink(driveFile.getDownloadUrl());
        }

        file.setMd5(driveFile.getMd5Checksum());
    }

    @Override
    public boolean renameFile(SFile fromFile, SFile toFile) {
        return false;
    }

    @Override
    public java.io.File resolveLocalFile(SFile file) {
        // The cache file is keyed by the device's unique ID, or by its type name when no ID is
        // set.
        return super.getCacheFile(file, getDeviceId());
    }

    @Override
    public long getFileSize(SFile file) {
        return Long.MAX_VALUE;
    }

    @Override
    public OutputStream openOutputStream(SFile file) throws
            SFMException {
        throw SFMException.notSupported();
    }

    @Override
    public boolean renameImpl(SFile fromFile, SFile toFile, boolean overwrite) throws SFMException {
        File driveFile = new File();
        driveFile.setTitle(toFile.getName());
        // Sending the source's modification time with setSetModifiedDate(true) makes Drive keep
        // that time instead of stamping the rename time.
        driveFile.setModifiedDate(new DateTime(fromFile.getLastModified()));

        // Only the title changes, so the item stays in its folder and toFile takes the same
        // parent.
        toFile.setParentId(fromFile.getParentId());
        toFile.setParentPath(fromFile.getParentPath());

        try {
            driveFile = getDriveService().files().update(fromFile
                    .getIdentity(), driveFile)
                    .setSetModifiedDate(true)
                    .execute();
            copyMetadata(toFile, driveFile);
        } catch (Exception e) {
            throw toSFMException(e);
        }
        return true;
    }

    @Override
    public boolean moveFile(SFile fromFile, SFile toFile) {
        return false;
    }

    @Override
    public void deleteItem(SFile file, boolean removeFromMediaStore) throws SFMException {
        try {
            // The media store flag is not read. The item always goes to Drive's trash.
            getDriveService().files().trash(file.getIdentity()).execute();
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    @Override
    public void invalidate(SFile file) {
        try {
            // Deletes both local copies. Any failure, including from isAccessible, is swallowed so
            // invalidation never throws.
            if (isAccessible(file)) {
                toJavaFile(file).delete();
                resolveLocalFile(file).delete();
            }
        } catch (Exception e) {
            //ignore
        }
    }

    @Override
    public InputStream openStreamAt(SFile file, long start) throws SFMException {
        try {
            String downloadLink = resolveDownloadLink(file);
            HttpHeaders headers = new HttpHeaders();
            // For example, start 1024 sends "Range: bytes=1024-"; a start of 0 or less sends no
            // Range header, so the whole file is fetched.
            if (start > 0) {
                headers.setRange("bytes=" + start + "-");
            }
            // Using the Drive client's request factory attaches the account's OAuth credential to
            // this plain GET.
            HttpResponse resp = getDriveService().getRequestFactory()
                    .buildGetRequest(new GenericUrl(downloadLink))
                    .setHeaders(headers)
                    .execute();

            // The caller owns the response stream and must close it.
            return resp.getContent();
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    @Override
    public void reset() {
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest copyRequest, InputStream inStream,
                                      SFile fromFile,
                                      SFile toFile, ProgressListener progressListener) throws SFMException {
        try {
            // Within one account Drive copies on the server, so inStream is not read on that path.
            boolean sameAccount = isSameAccount(copyRequest);

            if (sameAccount) {
                File driveFile = new File();
                driveFile.setTitle(toFile.getName());
                driveFile.setModifiedDate(new DateTime(fromFile.getLastModified()));

                // A null parent id means no parents are sent in the copy request.
                if (toFile.getParentId() != null) {
                    List<ParentReference> parentReferences = new ArrayList<>();
                    parentReferences.add(new ParentReference()
                            .setId(toFile.getParentId()));
                    driveFile.setParents(parentReferences);
                }

                driveFile = getDriveService().files()
                        .copy(fromFile.getIdentity(), driveFile)
                        .execute();
                copyMetadata(toFile, driveFile);

                return toFile;
            } else {
                File driveFile = new File();
                driveFile.setTitle(toFile.getName());

                String mimeType = fromFile.getMimeType();
                boolean setContentLength = true;
                // The upload declares PDF for native types, with no fixed content length.
                if (FileManagerUtils.isGoogleAppsMimeType(mimeType)) {
                    // System does not know any google apps file, must transform
                    // it to known MIME type
                    mimeType = "application/pdf";

                    // The converted content length is not known in advance
                    setContentLength = false;
                }

                driveFile.setMimeType(mimeType);
                driveFile.setModifiedDate(new DateTime(fromFile.getLastModified()));

                if (!TextUtils.isEmpty(toFile.getParentId())) {
                    // Unlike the copy branch, an empty parent id is skipped here as well as a null
                    // one.
                    driveFile.setParents(Arrays.asList(
                            new ParentReference().setId(toFile.getParentId())));
                }

                InputStreamContent mediaContent = new InputStreamContent(
                        mimeType, new BufferedInputStream(inStream));

                if (setContentLength) {
                    // The known total length lets the uploader report progress as the fraction of
                    // bytes sent.
                    mediaContent.setLength(fromFile.getSize());
                }

                AbstractGoogleClientRequest request = getDriveService().files()
                        .insert(driveFile, mediaContent);
                MediaHttpUploader uploader = request.getMediaHttpUploader();
                // Turning off direct upload makes the insert a resumable upload sent in the
                // smallest allowed chunks (256 KiB), so progress updates after every chunk.
                uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
                uploader.setDirectUploadEnabled(false);
                // the copy's listener gets the upload's share done from the uploader
                uploader.setProgressListener((MediaHttpUploaderProgressListener) up -> progressListener.onProgress(up.getProgress()));

                // Blocks until the last chunk is accepted and returns the created Drive File.
                driveFile = (File) request.execute();

                inStream.close();

                copyMetadata(toFile, driveFile);
                return toFile;
            }
        } catch (Exception e) {
            // Closes the source on failure as well. A close error is ignored so the original
            // exception is the one thrown.
            try {
                inStream.close();
            } catch (Exception ignored) {
            }

            throw toSFMException(e);
        }
    }

    /**
     * True only when both ends are GoogleDriveStorage instances with equal account names;
     * TextUtils.equals also counts two null names as equal.
     */
    private boolean isSameAccount(CopyIntentService.CopyRequest request) {
        AbstractFileSystem fromDevice = request.source;
        AbstractFileSystem toDevice = request.destination;

        boolean sameAccount = false;

        if (fromDevice != null && toDevice != null
                && (fromDevice instanceof GoogleDriveStorage) &&
                (toDevice instanceof GoogleDriveStorage)) {
            sameAccount = TextUtils.equals(((GoogleDriveStorage) fromDevice).device
                            .accountName,
                    ((GoogleDriveStorage) toDevice).device.accountName);
        }

        return sameAccount;
    }

    private static boolean isExportable(File file) {
        String exportMimeType = DriveMimeTypes.getExportMimeType(file);
        return exportMimeType != null && MimeTypeMap.getSingleton().hasMimeType(exportMimeType);
    }

    private List<ParentReference> buildParentReferences(String parentId) {
        // Only the exact id "root" sets isRoot; any other id, including null, is sent with isRoot
        // false.
        ParentReference parentRef = new ParentReference().setId(parentId
        ).setIsRoot("root".equals(parentId));
        List<ParentReference> list = new ArrayList<>();
        list.add(parentRef);

        return list;
    }

    @Override
    public InputStream openThumbnailStream(SFile file, int width, int height) throws Exception {
        String link = file.getThumbNail();
        if (TextUtils.isEmpty(link)) {
            throw new Exception("No thumbnail");
        }

        // A link ending in "=s220" is resized to the requested width, for example "=s400" for
        // width 400; replace swaps every occurrence of the suffix. Other links are opened
        // unchanged.
        final String thumbnailPostFix = "=s220";
        String realLink = link.endsWith(thumbnailPostFix)
                ? link.replace(thumbnailPostFix, "=s" + width) : link;
        URL url = null;

        try {
            url = new URL(realLink);
            // The caller must close the returned stream.
            InputStream inStream = url.openStream();

            return inStream;
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    /**
     * Order matters: GoogleJsonResponseException is a subclass of HttpResponseException, so it is
     * checked first to use the code from the parsed error body.
     */
    private static SFMException toSFMException(Exception ex) {
        if (ex == null) {
            return SFMException.wrap(null);
        }

        if (ex instanceof SFMException) {
            return (SFMException) ex;
        }

        // Without parsed details, the status code of the response is used below.
        if (ex instanceof GoogleJsonResponseException && ((GoogleJsonResponseException) ex).getDetails() != null) {
            int code = ((GoogleJsonResponseException) ex).getDetails().getCode();
            return SFMException.fromStatusCode(code, ex);
        }

        if (ex instanceof GoogleAuthIOException
                || ex instanceof SecurityException) {
            return SFMException.authRequired(ex);
        }

        if (ex instanceof HttpResponseException) {
            return SFMException.fromStatusCode(((HttpResponseException) ex)
                    .getStatusCode(), ex);
        }

        // This message is mapped to a contacts-permission error only when READ_CONTACTS is not
        // granted; otherwise it falls through to the generic mapping.
        if (FileManagerUtils.containsIgnoreCase(ex.getMessage(),
                "the name must not be empty")) {
            if (!EasyPermissions.hasPermissions(SFMApp.getInstance(),
                    android.Manifest.permission.READ_CONTACTS)) {
                return new SFMException.ContactReadPermissionException(
                        ResourceUtils.getString(R.string.msg_contact_permission));
            }
        }

        SFMException exception = SFMException.fromKnownError(ex);
        return exception != null ? exception : SFMException.wrap(ex);
    }

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so no throws clause is demanded. The
        // cast is erased, so the original checked exception is thrown unchanged, and the
        // RuntimeException return type lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
