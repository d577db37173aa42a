package com.cv.filemanager.filemanager.cloud.webdav;

import android.net.Uri;
import android.text.TextUtils;

import c.c.b.a_2;
import c.c.b.b_2;
import c.c.b.c_2;

import ch.boye.httpclientandroidlib.impl.client.j;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.UniqueStorageDevice;
import com.cv.filemanager.filemanager.FileTypeResolver;
import com.cv.filemanager.filemanager.SFMException;
import com.cv.filemanager.filemanager.cloud.CloudStorage;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;
import com.cv.filemanager.filemanager.search.SearchCriteria;
import com.cv.filemanager.operation.CopyIntentService;
import com.cv.filemanager.operation.ProgressInputStream;
import com.cv.filemanager.operation.ProgressListener;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;
import com.github.sardine.impl.SardineException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import org.simpleframework.xml.core.PersistenceException;

/**
 * WebDAV storage for one device. rootFile keeps id and path "root" until getSardine() first builds
 * the client and replaces both with the server URL.
 */
public class WebDavStorage extends CloudStorage {

    public b_2 sardine;
    public SFile rootFile;
    private UniqueStorageDevice device;

    public WebDavStorage(UniqueStorageDevice device) {
        super(device);
        this.device = device;
        this.rootFile = new SFile().setPath("root")
                .setId("root")
                .setName(SFMApp.r().getString(2131822066));


        rootFile.setType(SFile.Type.DIRECTORY);
        rootFile.setLocationType(device.getType());

        super.resetToDirectory(rootFile);

    }


    public static String buildUrl(UniqueStorageDevice uniqueStorageDevice) throws Exception {
        StringBuilder serverUrlBuilder = new StringBuilder();

        String protocol = null;
        String server = null;
        int port = 0;
        String path = null;

        if (TextUtils.isEmpty(uniqueStorageDevice.getServer())) {
            throw SFMException.c();
        }

        URI uri = new URI(uniqueStorageDevice.getServer());
        protocol = uri.getScheme();

        if (protocol != null) {
            server = uri.getHost();
            port = uri.getPort();
            // URI.getPort() returns -1 when the server string has no port, so the device's stored
            // port is used instead.
            if (port <= 0) {
                port = uniqueStorageDevice.getPort();
            }
            path = FileManagerUtils.joinPaths(uri.getPath(), uniqueStorageDevice.getPath());
        } else {
            // With no scheme in the server string, https is used only when the transport protocol
            // equals "HTTPS" in any case. Anything else, including empty, gives http.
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
            // Keeping "/" unencoded preserves the path segments while spaces and other reserved
            // characters are percent-encoded.
            String encodedPath = Uri.encode(path, "/");

            // The host part already ends with "/", so a leading slash here would produce "//".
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
     * Falls back to the device type name when there is no unique ID, so the local cache key is
     * never empty.
     */
    private String getDeviceKey() {

        String deviceKey = device.getUniqueID();
        if (TextUtils.isEmpty(deviceKey)) {
            deviceKey = device.getType().name();
        }
        return deviceKey;
    }


    /**
     * Reads this storage's own device; the argument is not used here. WebDavPathStorage overrides
     * this and uses the argument.
     */
    public String buildServerUrl(UniqueStorageDevice device) throws Exception {
        return buildUrl(this.device);

    }


    @Override
    public File getLocalFile(SFile sFile) {
        return super.buildLocalFile(sFile, getDeviceKey());
    }


    @Override
    public String getLabel() {
        return SFMApp.r().getString(2131822354);
    }

    @Override
    public boolean canCopy(SFile source, SFile destination) {
        return false;
    }

    @Override
    public boolean canMoveTo(SFile source, SFile dest) {

        return false;
    }

    /**
     * No quota is queried. Long.MAX_VALUE is returned for every file.
     */
    @Override
    public long getTotalSpace(SFile file) {
        return Long.MAX_VALUE;
    }

    @Override
    protected ArrayList<SFile> listFiles(SFile path) throws SFMException {
        ArrayList<SFile> sFiles = new ArrayList<>();
        try {
            SFile sFile = null;

            // Entries matching the listed directory's own URL path are skipped (see matchesPath),
            // so the directory is not added as its own child.
            for (a_2 webDavResource : this.getSardine().c(path.getIdentity())) {
                if (!matchesPath(webDavResource, path)) {
                    sFile = new SFile();
                    fillFileInfo(sFile, webDavResource, path.getPath());
                    sFiles.add(sFile);
                }
            }


            return sFiles;

        } catch (Exception ioe) {
            throw toSFMException(ioe);
        }
    }

    @Override
    protected ArrayList<SFile> listExtra(SearchCriteria searchCriteria) {
        return new ArrayList<>();
    }

    @Override
    public SFile newSFile() {
        return new SFile().setLocationType(device.getType());
    }

    @Override
    public boolean createDirectory(SFile sFile) throws SFMException {

        try {

            // Directory paths end in "/" here. findEntry compares exact strings against
            // normalizePath output, which also ends directories in "/", so both forms must agree.
            String remotePath = buildRemotePath(sFile, true);
            getSardine().a(remotePath);

            // The new entry is looked up again to fill sFile. If it cannot be found, this is
            // reported as a failure for that name.
            a_2 davEntry = findEntry(sFile.getParentId(), remotePath);

            if (davEntry == null) {
                throw SFMException.b(sFile.getName(), null);
            }
            fillFileInfo(sFile, davEntry, sFile.getParentPath());

            return true;

        } catch (Exception ioe) {
            throw toSFMException(ioe);
        }

    }

    /**
     * The name is encoded in full, "/" included, so a name cannot add path segments. Only
     * directories get a trailing slash.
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
    public boolean createFile(final SFile sFile) {

        String remotePath = buildRemotePath(sFile, false);
        try {
            // Attributes are set locally instead of being re-read from the server.
            getSardine().a(remotePath, new byte[0]);
            sFile.setId(remotePath).setPath(remotePath).setLastModified(System.currentTimeMillis());
            return true;

        } catch (final Exception ioe) {
            // Lets the checked SFMException escape, because createFile does not declare it.
            throw sneakyThrow(toSFMException(ioe));
        }
    }

    @Override
    public boolean moveFile(final SFile srcFile, SFile destination, final boolean overwrite) throws SFMException {

        // Uses the source's directory flag, so a moved directory keeps its trailing slash.
        final String remotePath = buildRemotePath(destination, srcFile.isDirectory());
        try {

            getSardine().a(srcFile.getIdentity(), remotePath);

            a_2 davResource = findEntry(srcFile.getParentId(), remotePath);

            if (davResource == null) {
                throw SFMException.d(destination.getName(), null);
            }

            fillFileInfo(destination, davResource, srcFile.getParentPath());
            return true;
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    @Override
    public void deleteRemoteFile(SFile sFile, boolean swallowException) throws SFMException {
        try {
            getSardine().delete(sFile.getIdentity());


        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    /**
     * Removes only the local copies. Errors are ignored, and the server copy is handled by
     * deleteRemoteFile.
     */
    @Override
    public void deleteFile(SFile sFile) {
        try {
            if (isAccessible(sFile)) {
                toJavaFile(sFile).delete();
                getLocalFile(sFile).delete();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Returns null when b(fullPath) is false or when no child of parentPath rebuilds to exactly
     * fullPath. fullPath must therefore be encoded and slash-terminated the same way.
     */
    public a_2 findEntry(final String parentPath, String fullPath) throws SFMException {

        a_2 result = null;

        try {
            if (getSardine().b(fullPath)) {

                for (a_2 resource : getSardine().c(parentPath)) {
                    String resourcePath = normalizePath(FileManagerUtils.joinPaths(parentPath, Uri.encode(resource.c(), "/")), resource.e());
                    if (resourcePath.equals(fullPath)) {
                        result = resource;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            throw toSFMException(ex);
        }

        return result;
    }


    /**
     * The client is built once and cached, so the network check runs only on the first call.
     * Anonymous devices get no credentials; otherwise the account name and unique ID are passed.
     */
    public b_2 getSardine() throws Exception {

        if (this.sardine != null) {
            return this.sardine;
        }
        if (!FileManagerUtils.isNetworkConnected()) {
            throw SFMException.b();
        }
        j httpClientBuilder = HttpClientFactory.createClientBuilder();

        httpClientBuilder.a(new com.github.sardine.impl.b_2());

        if (this.device.isAnonimous()) {
            this.sardine = c_2.a(httpClientBuilder);
        } else {
            this.sardine = c_2.a(httpClientBuilder, this.device.getAccountName(), this.device.getUniqueID());
        }

        String serverUrl = buildServerUrl(device);
        rootFile.setPath(serverUrl).setId(serverUrl);

        return this.sardine;
    }

    /**
     * The builder must not be empty, or charAt(-1) throws. buildUrl always appends "://" before
     * calling this.
     */
    public static void appendTrailingSlash(StringBuilder toPath) {
        if (toPath.charAt(toPath.length() - 1) != '/') {
            toPath.append("/");
        }
    }

    /**
     * Only directories gain a trailing slash. "/" and file paths are returned unchanged.
     */
    public String normalizePath(String path, boolean isDir) {
        if ("/".equals(path) || !isDir) {
            return path;
        } else {
            return FileManagerUtils.ensureTrailingSlash(path);
        }
    }

    /**
     * The child name is encoded keeping "/". Directories get size 0. A file's size and the
     * modified time are set only when the entry provides them.
     */
    private void fillFileInfo(SFile sFile, a_2 davEntry, String fullPath) {
        String path = normalizePath(FileManagerUtils.joinPaths(fullPath, Uri.encode(davEntry.c(), "/")), davEntry.e());
        sFile.setName(davEntry.c())
                .setId(path)
                .setPath(path)
                .setLocationType(device.getType())
                .setParentId(fullPath)
                .setParentPath(fullPath);

        if (davEntry.e()) {
            sFile.setSize(0L)
                    .setType(SFile.Type.DIRECTORY);
        } else {
            if (davEntry.a() != null) {
                sFile.setSize(davEntry.a());
            }
            sFile.setType(SFile.Type.FILE);
        }
        if (davEntry.b() != null) {
            sFile.setLastModified(davEntry.b().getTime());
        }
    }

    @Override
    public OutputStream openOutputStream(SFile sFile) throws SFMException {
        throw SFMException.d();
    }

    @Override
    public InputStream openInputStream(SFile sFile, int bufferSize, int readLimit) throws Exception {
        String path = sFile.getIdentity();
        return getSardine().get(path);

    }

    @Override
    public InputStream openStream(SFile sFile, long offset) throws SFMException {
        try {
            return getSardine().get(sFile.getIdentity());
        } catch (Exception e) {
            throw toSFMException(e);
        }
    }

    /**
     * A path that fails to parse counts as no match, so the entry is kept.
     */
    private boolean matchesPath(a_2 davEntry, SFile path) {
        try {
            URI target = new URI(path.getPath());
            return target.getPath().equals(davEntry.d());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public SFile copyFile(CopyIntentService.CopyRequest copyRequest, InputStream inputStream, SFile src, SFile dest, ProgressListener progressUpdater) throws SFMException {
        try {
            String remotePath = buildRemotePath(dest, false);
            if (isSameDevice(copyRequest)) {
                // both ends are on the same server, so let it copy the file itself
                closeQuietly(inputStream);
                getSardine().b(src.getIdentity(), remotePath);
                dest.copyAttributesFrom(src).setId(remotePath).setPath(remotePath);
            } else if (src.getSize() > 0L) {
                ProgressInputStream in = new ProgressInputStream(inputStream, progressUpdater);
                getSardine().a(remotePath, in, FileTypeResolver.getInstance().getMimeType(dest), false);
                dest.setSize(src.getSize()).setLastModified(System.currentTimeMillis()).setId(remotePath).setPath(remotePath);
            } else {
                // empty files are created directly instead of being uploaded
                closeQuietly(inputStream);
                createFile(dest);
            }
            return dest;
        } catch (Exception ioe) {
            throw toSFMException(ioe);
        } finally {
            // Runs on every path, including after closeQuietly. Close errors are ignored.
            try {
                inputStream.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Checks run in order: an SFMException is returned as is; a Sardine error with a
     * PersistenceException cause maps from that cause; otherwise a() is tried. Then come unknown
     * host, SSL, SFMException.c, and finally a generic error. Null input gives a generic error
     * with no cause.
     */
    public static SFMException toSFMException(Exception exception) {
        if (exception == null) {
            return SFMException.a((Throwable) null);
        }
        if (exception instanceof SFMException) {
            return (SFMException) exception;
        } else if (exception instanceof SardineException) {
            if (exception.getCause() != null && exception.getCause() instanceof PersistenceException) {
                return SFMException.a(exception.getCause());
            }
            Exception toSFMException = SFMException.a(((SardineException) exception).a(), exception);
            if (toSFMException instanceof SFMException) {
                return (SFMException) toSFMException;
            }
        }
        if (exception instanceof UnknownHostException) {
            return SFMException.o(exception);
        }
        if (exception instanceof SSLException) {
            return SFMException.m(exception);
        }
        SFMException neterr = SFMException.c(exception);
        if (neterr != null) {
            return neterr;
        }
        return SFMException.a((Throwable) exception);
    }

    /**
     * Two WebDAV storages count as the same when unique ID and account name both match.
     * TextUtils.equals treats two nulls as equal.
     */
    private boolean isSameDevice(CopyIntentService.CopyRequest copyRequest) {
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
    @Override
	public void close() {
	}

    // rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
