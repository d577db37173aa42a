/*
 * Serves a WebDAV server as a CloudStorage through the Sardine client. Every file is identified by
 * its full encoded URL. fillFileInfo turns listed, created and renamed entries into SFile records,
 * and buildRemotePath and findEntry reproduce its path format so that entries can be matched by
 * string equality. getSardine builds the client on first use and only then replaces the
 * placeholder root path with the URL from buildServerUrl, so it must run before rootFile's path is
 * relied on. Most operations translate failures through toSFMException. renameFile and moveFile
 * refuse, uploads go through copyFileWithProgress, and openOutputStream is unsupported.
 */
package com.cv.filemanager.filemanager.cloud.webdav;

import android.net.Uri;
import android.text.TextUtils;

import com.cv.filemanager.R;
import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.ResourceUtils;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressInputStream;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.github.sardine.DavResource;
import com.github.sardine.Sardine;
import com.github.sardine.impl.SardineException;
import com.github.sardine.impl.SardineImpl;
import com.github.sardine.impl.SardineRedirectStrategy;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;

import javax.net.ssl.SSLException;
import javax.xml.bind.JAXBException;

import org.apache.http.impl.client.HttpClientBuilder;

public class WebDavStorage extends CloudStorage {

    /**
     * Cached client, created by getSardine and reused afterwards; reset does not clear it.
     */
    public Sardine sardine;
    /**
     * Starts with the placeholder path and id "root"; getSardine overwrites both with the server
     * URL.
     */
    public SFile rootFile;
    private UniqueStorageDevice device;

    public WebDavStorage(UniqueStorageDevice device) {
        super(device);
        this.device = device;
        this.rootFile = new SFile().setPath("root")
                .setId("root")
                .setName(SFMApp.getInstance().getString(R.string.storage_root));


        rootFile.setType(SFile.Type.DIRECTORY);
        rootFile.setLocationType(device.getType());

        super.resetToDirectory(rootFile);

    }


    /**
     * Builds the base URL from the device fields. If the server string has both a scheme and a
     * host, it uses those, its port (or the device port when the URI has none), and the URI path
     * joined with the device path. Otherwise the scheme is https when the transport protocol
     * equals HTTPS in any letter case, else http, and server, port and path come from the device
     * as stored. The result always ends with a slash.
     */
    public static String buildUrl(UniqueStorageDevice uniqueStorageDevice) throws Exception {
        StringBuilder serverUrlBuilder = new StringBuilder();

        String protocol = null;
        String server = null;
        int port = 0;
        String path = null;

        if (TextUtils.isEmpty(uniqueStorageDevice.getServer())) {
            throw SFMException.create(ResourceUtils.getString(R.string.missing_host), null, false);
        }

        URI uri = new URI(uniqueStorageDevice.getServer());
        protocol = uri.getScheme();

        // "host:port" parses with the host as the scheme and no host: it is taken as no scheme.
        if (protocol != null && uri.getHost() != null) {
            server = uri.getHost();
            port = uri.getPort();
            if (port <= 0) {
                port = uniqueStorageDevice.getPort();
            }
            path = FileManagerUtils.joinPaths(uri.getPath(), uniqueStorageDevice.getPath());
        } else {
            protocol = (!TextUtils.isEmpty(uniqueStorageDevice.getTransportProtocol()) && TextUtils.equals(uniqueStorageDevice.getTransportProtocol().toUpperCase(), "HTTPS")) ? "https" : "http";
            server = uniqueStorageDevice.getServer();
            port = uniqueStorageDevice.getPort();
            path = uniqueStorageDevice.getPath();
        }
        // protocol
        serverUrlBuilder.append(protocol).append("://");
        // server
        serverUrlBuilder.append(server);
        // port
        if (port != 80 && port != 443 && port != 0) {
            serverUrlBuilder.append(":");
            serverUrlBuilder.append(port);
        }
        // start path
        appendTrailingSlash(serverUrlBuilder);
        // path
        if (!TextUtils.isEmpty(path)) {
            // Path segments are percent-encoded with slashes kept, so "my docs/a" becomes
            // my%20docs/a. A leading slash is dropped because the builder already ends with one.
            String encodedPath = Uri.encode(path, "/");

            if (encodedPath.charAt(0) == '/') {
                serverUrlBuilder.append(encodedPath.substring(1));
            } else {
                serverUrlBuilder.append(encodedPath);
            }
        }
        // end slash
        appendTrailingSlash(serverUrlBuilder);

        Uri finalUri = Uri.parse(serverUrlBuilder.toString());

        return finalUri.toString();
    }

    /**
     * Key for this device's local cache folder: its unique ID, or the storage type name when the
     * ID is empty.
     */
    private String getDeviceKey() {

        String deviceKey = device.getUniqueID();
        if (TextUtils.isEmpty(deviceKey)) {
            deviceKey = device.getType().name();
        }
        return deviceKey;
    }


    /**
     * The argument is not read; the URL comes from this storage's own device. Subclasses override
     * this method to change the root URL that getSardine uses.
     */
    public String buildServerUrl(UniqueStorageDevice device) throws Exception {
        return buildUrl(this.device);

    }


    @Override
    public File resolveLocalFile(SFile sFile) {
        return super.getCacheFile(sFile, getDeviceKey());
    }


    @Override
    public String getTitle() {
        return SFMApp.getInstance().getString(R.string.webdav_title);
    }

    @Override
    public boolean renameFile(SFile source, SFile destination) {
        return false;
    }

    @Override
    public boolean moveFile(SFile source, SFile dest) {

        return false;
    }

    /**
     * Reports Long.MAX_VALUE for every file rather than asking the server.
     */
    @Override
    public long getFileSize(SFile file) {
        return Long.MAX_VALUE;
    }

    @Override
    protected ArrayList<SFile> listChildren(SFile dir) throws SFMException {
        ArrayList<SFile> sFiles = new ArrayList<>();
        try {
            SFile sFile = null;

            for (DavResource webDavResource : this.getSardine().list(dir.getIdentity())) {
                if (!matchesPath(webDavResource, dir)) {
                    sFile = new SFile();
                    fillFileInfo(sFile, webDavResource, dir.getPath());
                    sFiles.add(sFile);
                }
            }


            return sFiles;

        } catch (Exception ioe) {
            throw toSFMException(ioe);
        }
    }

    @Override
    protected ArrayList<SFile> searchFiles(SearchCriteria searchCriteria) {
        return new ArrayList<>();
    }

    @Override
    public SFile getRoot() {
        // Returns a new SFile holding only the location type, not rootFile.
        return new SFile().setLocationType(device.getType());
    }

    @Override
    public boolean createDirectory(SFile sFile) throws SFMException {

        try {

            // Creates the folder at the slash-terminated remote path, then lists the parent to
            // find it and refresh sFile from the server's answer. If no listed child rebuilds to
            // the same path, createDirectoryFailed is thrown.
            String remotePath = buildRemotePath(sFile, true);
            getSardine().createDirectory(remotePath);

            DavResource davEntry = findEntry(sFile.getParentId(), remotePath);

            if (davEntry == null) {
                throw SFMException.createDirectoryFailed(sFile.getName(), null);
            }
            fillFileInfo(sFile, davEntry, sFile.getParentPath());

            return true;

        } catch (Exception ioe) {
            throw toSFMException(ioe);
        }

    }

    /**
     * Joins the parent id, forced to end in a slash, with the name encoded in full, so a slash
     * inside the name becomes %2F. Directories get a trailing slash unless the file's identity is
     * "/". Example: a parent id ending in /docs, the name "a b" and a directory give
     * .../docs/a%20b/.
     */
    private String buildRemotePath(SFile sFile, boolean isDirectory) {

        StringBuilder path = new StringBuilder(FileManagerUtils.ensureTrailingSlash(sFile.getParentId()));

        path.append(Uri.encode(sFile.getName()));
        if (!"/".equals(sFile.getIdentity()) && isDirectory) {
            path.append("/");
        }
        return path.toString();
    }

    @Override
    public boolean createFileImpl(final SFile sFile) {

        // Makes an empty file with a zero-byte PUT. sFile then takes the remote path as its id and
        // path, and the local clock as its modification time.
        String remotePath = buildRemotePath(sFile, false);
        try {
            getSardine().put(remotePath, new byte[0]);
            sFile.setId(remotePath).setPath(remotePath).setLastModified(System.currentTimeMillis());
            return true;

        } catch (final Exception ioe) {
            // Lets the checked SFMException escape, because createFileImpl does not declare it.
            throw sneakyThrow(toSFMException(ioe));
        }
    }

    @Override
    public boolean renameImpl(final SFile srcFile, SFile destination, final boolean overwrite) throws SFMException {

        // Moves the entry on the server, then lists srcFile's parent to find it and refresh
        // destination. The destination is therefore looked up in the source's folder; if it is not
        // found there, renameFailed is thrown.
        final String remotePath = buildRemotePath(destination, srcFile.isDirectory());
        try {

            getSardine().move(srcFile.getIdentity(), remotePath);

            DavResource davResource = findEntry(srcFile.getParentId(), remotePath);

            if (davResource == null) {
                throw SFMException.renameFailed(destination.getName(), null);
            }

            fillFileInfo(destination, davResource, srcFile.getParentPath());
            return true;
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    @Override
    public void deleteItem(SFile sFile, boolean removeFromMediaStore) throws SFMException {
        try {
            // Sends a DELETE for sFile's URL; local copies are left to invalidate.
            getSardine().delete(sFile.getIdentity());


        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    /**
     * Removes only the local copies. Errors are ignored, and the server copy is handled by
     * deleteItem.
     */
    @Override
    public void invalidate(SFile sFile) {
        try {
            if (isAccessible(sFile)) {
                toJavaFile(sFile).delete();
                resolveLocalFile(sFile).delete();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when no child of parentPath rebuilds to exactly fullPath (a HEAD request can't
     * tell, as a server may answer 404 for a folder). fullPath must therefore be encoded and
     * slash-terminated the same way.
     */
    public DavResource findEntry(final String parentPath, String fullPath) throws SFMException {

        DavResource result = null;

        try {
                for (DavResource resource : getSardine().list(parentPath)) {
                    // Rebuilt exactly as fillFileInfo builds ids, so a match here carries the same
                    // id that fillFileInfo will store.
                    String resourcePath = normalizePath(FileManagerUtils.joinPaths(parentPath, Uri.encode(resource.getName(), "/")), resource.isDirectory());
                    if (resourcePath.equals(fullPath)) {
                        result = resource;
                        break;
                    }
                }
        } catch (Exception ex) {
            throw toSFMException(ex);
        }

        return result;
    }


    /**
     * Builds the client once. The network check runs only on first creation; later calls return
     * the cached client without checking. Anonymous devices get no credentials; otherwise the
     * account name and unique ID are passed as the username and password arguments. After that,
     * the root file is repointed at the server URL.
     */
    public Sardine getSardine() throws Exception {

        if (this.sardine != null) {
            return this.sardine;
        }
        if (!FileManagerUtils.isNetworkConnected()) {
            throw SFMException.noNetwork();
        }
        HttpClientBuilder httpClientBuilder = HttpClientFactory.createClientBuilder();

        httpClientBuilder.setRedirectStrategy(new SardineRedirectStrategy());

        if (this.device.isAnonimous()) {
            this.sardine = new SardineImpl(httpClientBuilder);
        } else {
            this.sardine = new SardineImpl(httpClientBuilder, this.device.getAccountName(), this.device.getUniqueID());
        }

        String serverUrl = buildServerUrl(device);
        rootFile.setPath(serverUrl).setId(serverUrl);

        return this.sardine;
    }

    public static void appendTrailingSlash(StringBuilder toPath) {
        if (toPath.charAt(toPath.length() - 1) != '/') {
            toPath.append("/");
        }
    }

    /**
     * Directories get a trailing slash so their ids match listings and buildRemotePath; files and
     * the bare "/" stay unchanged.
     */
    public String normalizePath(String path, boolean isDir) {
        if ("/".equals(path) || !isDir) {
            return path;
        } else {
            return FileManagerUtils.ensureTrailingSlash(path);
        }
    }

    private void fillFileInfo(SFile sFile, DavResource davEntry, String parentPath) {
        // The name stays as the server reports it, while id and path use the encoded form. Size is
        // set only when the server sends a content length, and the modification time only when one
        // is present; otherwise earlier values in sFile remain.
        String path = normalizePath(FileManagerUtils.joinPaths(parentPath, Uri.encode(davEntry.getName(), "/")), davEntry.isDirectory());
        sFile.setName(davEntry.getName())
                .setId(path)
                .setPath(path)
                .setLocationType(device.getType())
                .setParentId(parentPath)
                .setParentPath(parentPath);

        if (davEntry.isDirectory()) {
            sFile.setSize(0L)
                    .setType(SFile.Type.DIRECTORY);
        } else {
            if (davEntry.getContentLength() != null) {
                sFile.setSize(davEntry.getContentLength());
            }
            sFile.setType(SFile.Type.FILE);
        }
        if (davEntry.getModified() != null) {
            sFile.setLastModified(davEntry.getModified().getTime());
        }
    }

    @Override
    public OutputStream openOutputStream(SFile sFile) throws SFMException {
        // No writable stream is offered; uploads go through copyFileWithProgress instead.
        throw SFMException.notSupported();
    }

    @Override
    public InputStream openThumbnailStream(SFile sFile, int width, int height) throws Exception {
        // Fetches the whole file; width and height are not used.
        String path = sFile.getIdentity();
        return getSardine().get(path);

    }

    @Override
    public InputStream openStreamAt(SFile sFile, long offset) throws SFMException {
        try {
            // An offset above 0 adds a Range header: 1024 gives "bytes=1024-", which fetches from
            // that byte to the end. An offset of 0 or less fetches the whole file.
            if (offset > 0) {
                return getSardine().get(sFile.getIdentity(), Collections.singletonMap("Range", "bytes=" + offset + "-"));
            }
            return getSardine().get(sFile.getIdentity());
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    private boolean matchesPath(DavResource davEntry, SFile dir) {
        try {
            // Compares dir's URL path with the resource path, both in encoded form. If dir's path
            // cannot be parsed as a URI, false is returned and the entry is kept as a child.
            URI target = new URI(dir.getPath());
            return target.getPath().equals(davEntry.getPath());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public SFile copyFileWithProgress(CopyIntentService.CopyRequest copyRequest, InputStream inputStream, SFile src, SFile dest, ProgressListener progressUpdater) throws SFMException {
        try {
            // Picks one of three ways. Two storages on the same WebDAV device get a server-side
            // COPY, and a non-empty source gets a streamed PUT. Otherwise an empty PUT is made.
            // During the PUT, bytes are reported to progressUpdater as Sardine reads them through
            // ProgressInputStream. A source size of 0 or less takes the empty-file branch without
            // reading inputStream.
            String remotePath = buildRemotePath(dest, false);
            if (isSameDevice(copyRequest)) {
                // both ends are on the same server, so let it copy the file itself
                close(inputStream);
                getSardine().copy(src.getIdentity(), remotePath);
                dest.copyAttributesFrom(src).setId(remotePath).setPath(remotePath);
            } else if (src.getSize() > 0L) {
                ProgressInputStream in = new ProgressInputStream(inputStream, progressUpdater);
                getSardine().put(remotePath, in, FileTypeResolver.getInstance().getMimeType(dest), false);
                dest.setSize(src.getSize()).setLastModified(System.currentTimeMillis()).setId(remotePath).setPath(remotePath);
            } else {
                // empty files are created directly instead of being uploaded
                close(inputStream);
                createFileImpl(dest);
            }
            return dest;
        } catch (Exception ioe) {
            throw toSFMException(ioe);
        } finally {
            // Runs on every path, including after close. Close errors are ignored.
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Checks run in order: an SFMException is returned as is; a Sardine error with an XML binding
     * (JAXBException) cause maps from that cause; otherwise its status code is tried. Then come
     * unknown host, SSL, SFMException.fromKnownError, and finally a generic error. Null input gives a generic error
     * with no cause.
     */
    public static SFMException toSFMException(Exception exception) {
        if (exception == null) {
            return SFMException.wrap(null);
        }
        if (exception instanceof SFMException) {
            return (SFMException) exception;
        } else if (exception instanceof SardineException) {
            if (exception.getCause() != null && exception.getCause() instanceof JAXBException) {
                return SFMException.wrap(exception.getCause());
            }
            // A status code with no mapping falls through to the checks below.
            Exception statusError = SFMException.fromStatusCode(((SardineException) exception).getStatusCode(), exception);
            if (statusError instanceof SFMException) {
                return (SFMException) statusError;
            }
        }
        if (exception instanceof UnknownHostException) {
            return SFMException.create(ResourceUtils.getString(R.string.server_not_found), exception, false);
        }
        if (exception instanceof SSLException) {
            return SFMException.create(ResourceUtils.getString(R.string.secure_connection_failed), exception, false);
        }
        SFMException known = SFMException.fromKnownError(exception);
        if (known != null) {
            return known;
        }
        return SFMException.wrap(exception);
    }

    private boolean isSameDevice(CopyIntentService.CopyRequest copyRequest) {
        // Same device means both ends are WebDavStorage with equal unique ID and equal account
        // name. A null source or destination gives false.
        if (copyRequest.source != null && copyRequest.destination != null) {
            if ((copyRequest.source instanceof WebDavStorage) && (copyRequest.destination instanceof WebDavStorage)) {
                if (TextUtils.equals(((WebDavStorage) copyRequest.source).device.uniqueID, ((WebDavStorage) copyRequest.destination).device.uniqueID)
                        && TextUtils.equals(((WebDavStorage) copyRequest.source).device.accountName, ((WebDavStorage) copyRequest.destination).device.accountName)) {
                    return true;
                }
            }

        }
        return false;
    }
    /**
     * Left empty, so the cached client and rootFile's resolved URL survive a reset.
     */
    @Override
	public void reset() {
	}

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
