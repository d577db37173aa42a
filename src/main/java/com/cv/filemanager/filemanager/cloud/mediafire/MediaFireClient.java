/*
 * Wraps the file service's JSON HTTP API: each account operation builds a GET URL through
 * buildApiUrl, which adds the session token, and sends it through executeRequest, which parses the
 * body with Gson and turns a reported failure into SFMHttpResponseException. Uploads go through
 * uploadFile as a multipart POST and then poll through waitForUpload until the service reports
 * completion. Downloads and thumbnails return the open response stream, and the caller must close
 * it. All requests share one HttpClient from HttpClientFactory. The login signature is a SHA-1 hex
 * digest built by sha1Hex, digest and toHex.
 */
package com.cv.filemanager.filemanager.cloud.mediafire;

import android.net.Uri;

import com.cv.filemanager.database.SFile;
import com.cv.filemanager.database.mf.ContentFolderBean;
import com.cv.filemanager.database.mf.FileBean;
import com.cv.filemanager.database.mf.FileUploadBean;
import com.cv.filemanager.database.mf.FolderBean;
import com.cv.filemanager.database.mf.MediaResponse;
import com.cv.filemanager.database.mf.MediaResponseWrapper;
import com.cv.filemanager.database.mf.SessionToken;
import com.cv.filemanager.database.mf.UserInfoBean;
import com.cv.filemanager.exceptions.SFMHttpResponseException;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;
import com.google.gson.Gson;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;

public class MediaFireClient {

    private HttpClient httpClient;
    private String encodedEmail;
    private String encodedPassword;
    /**
     * Built with a reference to this client; buildApiUrl asks it for a valid token on every
     * authenticated call.
     */
    private SessionToken sessionToken;
    /**
     * Computed once from the raw, unencoded email and password, while the token URL sends the
     * URL-encoded forms.
     */
    private String signature;
    private Gson gson;
    /**
     * The host can be overridden by the mediafire.host system property; every endpoint is appended
     * after the trailing /api/.
     */
    private final String api = System.getProperty("mediafire.host", "https://www.mediafire.com") + "/api/";

    /**
     * Encodes the credentials once so they can be placed straight into the token URL's query
     * string.
     */
    public MediaFireClient(String email, String password) {
        this.encodedEmail = Uri.encode(email);
        this.encodedPassword = Uri.encode(password);
        this.signature = computeSignature(email, password);
        this.httpClient = HttpClientFactory.getSharedClient();
        this.gson = new Gson();
        this.sessionToken = new SessionToken(this);
    }

    /**
     * Shared by getFolders and getFiles, which differ only in content_type, so listing a folder
     * takes two separate requests.
     */
    private ContentFolderBean fetchFolderContent(String path, String contentType)
            throws HttpException, IOException {
        StringBuilder url = new StringBuilder(buildApiUrl(api + "folder/get_content.php"));

        url.append("&content_type=").append(contentType);

        // A null, empty or one-character path such as "/" sends no folder_key, so the request is
        // made without naming a folder.
        if (path != null && path.length() > 1) {
            url.append("&folder_key=" + path);
        }

        MediaResponse response = executeRequest(url.toString(), "Error in getting files");
        return response.getFolderContent();
    }

    /**
     * The entity is read and parsed before the finally block consumes it, so the returned
     * MediaResponse no longer depends on the connection.
     */
    private MediaResponse executeRequest(String url, String message) throws SFMHttpResponseException, IOException {
        HttpResponse httpResponse = null;
        try {
            httpResponse = httpClient.execute(new HttpGet(url));
            MediaResponse response = parseResponse(openReader(httpResponse));
            // the API reports failures in the response body
            if (!response.isSuccessful()) {
                // The HTTP status is usually 2xx here because the failure came from the body;
                // wrapException relies on a code below 300 to keep the service's message.
                throw new SFMHttpResponseException(httpResponse.getStatusLine().getStatusCode(), response.getMessage());
            }

            return response;
        } finally {
            // Consuming the entity releases the connection to the shared client even when parsing
            // or the success check throws.
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
    }

    /**
     * The only request that skips buildApiUrl, because it is the one that obtains the token rather
     * than using one.
     */
    public MediaResponse getSessionToken() throws SFMHttpResponseException, IOException {
        String url = api + "user/get_session_token.php";
        String urlForToken = String.format(
                "%s?email=%s&password=%s&application_id=%s&signature=%s&version=1&response_format=json",
                url, encodedEmail, encodedPassword, "YOUR_APPLICATION_ID", signature);

        MediaResponse response = executeRequest(urlForToken, "Error in getting session token");
        return response;
    }

    public UserInfoBean getUserInfo() throws HttpException, IOException {
        String url = api + "user/get_info.php";
        url = buildApiUrl(url);

        MediaResponse response = executeRequest(url, "Error while getting user information.");
        return response.getUserInfo();
    }

    public void renameFile(String quickKey, String newName) throws HttpException, IOException {
        String url = buildApiUrl(api + "file/update.php");
        url = url + "&quick_key=" + quickKey + "&filename=" + Uri.encode(newName);
        executeRequest(url, "Error in rename the file.");
    }

    public void renameFolder(String folderKey, String newName) throws HttpException, IOException {
        String url = buildApiUrl(api + "folder/update.php");
        url = url + "&folder_key=" + folderKey + "&foldername=" + Uri.encode(newName);

        executeRequest(url, "Error in rename folder.");
    }

    public ContentFolderBean getFolders(String path) throws HttpException, IOException {
        return fetchFolderContent(path, "folders");
    }

    /**
     * Concatenates email, password and the application values in this order, then hashes the bytes
     * in the platform default charset.
     */
    private static String computeSignature(String email, String password) {
        String token = email + password + "YOUR_APPLICATION_ID" + "YOUR_API_KEY";
        return sha1Hex(token.getBytes());
    }

    public static String sha1Hex(byte[] data) {
        return toHex(digest(data, "SHA-1"));
    }

    /**
     * Any failure, such as an unknown algorithm name, yields null, which toHex then passes through
     * as null.
     */
    public static byte[] digest(byte[] data, String algorithm) {
        try {
            MessageDigest sha = MessageDigest.getInstance(algorithm);
            sha.update(data);

            return sha.digest();
        } catch (Throwable t) {
        }

        return null;
    }

    /**
     * BigInteger drops leading zero bytes, so the hex is left-padded to two digits per byte; for
     * {0x00, 0x0f} the value 15 gives "f", padded to "000f".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        String hex = new BigInteger(1, bytes).toString(16);

        while (hex.length() < bytes.length * 2) {
            hex = "0" + hex;
        }

        return hex;
    }

    /**
     * Only the new quick key is taken from the response, so the returned bean has no name or size
     * until the caller sets them.
     */
    public FileBean copyFile(String fileId, String destinationFolderId) throws HttpException, IOException {
        String url = buildApiUrl(api + "file/copy.php");
        url = url + "&quick_key=" + fileId + "&folder_key=" + destinationFolderId;

        MediaResponse response = executeRequest(url, "Error in copying the file.");

        return new FileBean(response.getNewQuickKey());
    }

    /**
     * The returned bean pairs the new folder key with the requested name rather than a name read
     * back from the service.
     */
    public FolderBean createFolder(String currentPath, String name) throws HttpException, IOException {
        StringBuilder url = new StringBuilder(buildApiUrl(api + "folder/create.php"));
        url = url.append("&foldername=").append(Uri.encode(name));

        if (currentPath != null) {
            url = url.append("&parent_key=").append(currentPath);
        }

        MediaResponse response = executeRequest(url.toString(), "Error in creating the directory.");

        return new FolderBean(response.getFolderKey(), name);
    }

    private MediaResponse parseResponse(InputStreamReader reader) {
        return gson.fromJson(reader, MediaResponseWrapper.class).getResponse();
    }

    /**
     * Opens the query string with '?', so every caller appends its own parameters with '&'
     * afterwards.
     */
    private String buildApiUrl(String url) throws HttpException, IOException {
        url = String.format("%s?session_token=%s&response_format=json", url, sessionToken.getValidToken());
        return url;
    }

    /**
     * Returns null instead of throwing on any failure, including a non-2xx status.
     */
    public InputStream openThumbnail(String downloadURL, int imageWidth, int imageHeight) {
        HttpResponse httpResponse = null;

        try {
            downloadURL += String.format("%swidth=%s&height=%s", downloadURL.contains("?") ? "&" : "?", imageWidth, imageHeight);
            HttpGet get = new HttpGet(downloadURL);

            get.addHeader("width", "" + imageWidth);
            get.addHeader("height", "" + imageHeight);

            httpResponse = httpClient.execute(get);

            // On success the entity is left open so the caller can read the returned stream.
            if (isSuccessful(httpResponse)) {
                InputStream stream = httpResponse.getEntity().getContent();
                return stream;
            }
            EntityUtils.consumeQuietly(httpResponse.getEntity());
        } catch (Exception e) {
            if (httpResponse != null && !isSuccessful(httpResponse)) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }

        return null;
    }

    /**
     * Integer division keeps only the status class: 204 / 100 is 2 (success), while 302 / 100 is 3
     * (failure).
     */
    private boolean isSuccessful(HttpResponse response) {
        return response.getStatusLine().getStatusCode() / 100 == 2;
    }

    /**
     * The returned stream holds the connection until the caller closes it.
     */
    public InputStream openDownload(String downloadURL, long offset) throws IOException {
        HttpResponse httpResponse = null;

        try {
            HttpGet get = new HttpGet(downloadURL);

            // An offset of 1024 sends "Range: bytes=1024-" to resume there; 0 or a negative offset
            // requests the whole file.
            if (offset > 0) {
                get.addHeader("Range", "bytes=" + offset + "-");
            }

            httpResponse = httpClient.execute(get);

            if (!isSuccessful(httpResponse)) {
                throw new SFMHttpResponseException(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
            }

            InputStream stream = httpResponse.getEntity().getContent();
            return stream;
        } finally {
            // Only a failed response is drained here; a successful entity must stay open for the
            // returned stream.
            if (httpResponse != null && !isSuccessful(httpResponse)) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
    }

    /**
     * The status is checked twice, first at the HTTP level and then in the parsed body; only after
     * both pass does waitForUpload poll for the final quick key.
     */
    public FileBean uploadFile(InputStream stream, String currentFolderId, String name, String fileQuickKey, SFile systemFile)
            throws HttpException, IOException, InterruptedException {
        StringBuilder url = new StringBuilder(buildApiUrl(api + "1.0/upload/simple.php"));

        if (currentFolderId != null) {
            url = url.append("&uploadkey=" + currentFolderId);
        }

        if (fileQuickKey != null) {
            // Naming an existing quick key makes the upload replace that file instead of adding a
            // duplicate.
            url = url.append("&quickkey=" + fileQuickKey).append("&action_on_duplicate=replace");
        }

        HttpResponse httpResponse = null;
        try {
            HttpPost postRequest = new HttpPost(url.toString());
            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            builder.setLaxMode();
            builder.addPart("Filedata", new UploadEntity(stream, ContentType.DEFAULT_BINARY, name, systemFile));

            postRequest.setEntity(builder.build());
            postRequest.addHeader("x-filename", name);
            // The declared size comes from systemFile, the same value UploadEntity reports as the
            // part length.
            postRequest.addHeader("x-filesize", String.valueOf(systemFile.getSize()));


            httpResponse = httpClient.execute(postRequest);

            if (!isSuccessful(httpResponse)) {
                throw new SFMHttpResponseException(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase());
            }

            MediaResponse response = parseResponse(openReader(httpResponse));

            // the API reports failures in the response body
            if (!response.isSuccessful()) {
                throw new SFMHttpResponseException(httpResponse.getStatusLine().getStatusCode(), response.getMessage());
            }

            return waitForUpload(response, name);
        } finally {
            if (httpResponse != null) {
                EntityUtils.consumeQuietly(httpResponse.getEntity());
            }
        }
    }

    /**
     * Blocks the calling thread, polling once per second with the upload key from the first
     * response until the service reports the upload complete.
     */
    private FileBean waitForUpload(MediaResponse response, String name) throws HttpException, IOException, InterruptedException {
        StringBuilder urlBuilder = new StringBuilder(buildApiUrl(api + "upload/poll_upload.php"));
        String key = response.getDoupload().getKey();
        urlBuilder.append("&key=" + key);
        String url = urlBuilder.toString();
        response = executeRequest(url, "");
        FileUploadBean upload = response.getDoupload();

        // An interrupt during the sleep or a failed poll leaves the loop by propagating the
        // exception.
        while (!upload.isComplete()) {
            try {
                Thread.sleep(1000L);
                response = executeRequest(url, "");
                upload = response.getDoupload();
            } catch (Exception exception) {
                exception.printStackTrace();
                throw exception;
            }
        }

        FileBean fileBean = new FileBean(upload.getQuickkey());
        fileBean.setFilename(name);
        fileBean.setSize(upload.getSize());
        return fileBean;
    }

    private InputStreamReader openReader(HttpResponse response) throws IOException {
        return new InputStreamReader(response.getEntity().getContent());
    }

    public void deleteFile(String key) throws HttpException, IOException {
        String url = buildApiUrl(api + "file/delete.php");
        url = url + "&quick_key=" + key;

        executeRequest(url, "Delete File Error.");
    }

    public void deleteFolder(String folderKey) throws HttpException, IOException {
        String url = buildApiUrl(api + "folder/delete.php");
        url = url + "&folder_key=" + folderKey;

        executeRequest(url, "Delete folder error.");
    }

    public String getDownloadLink(String key) throws HttpException, IOException {
        String url = buildApiUrl(api + "file/get_links.php");
        final String linkType = "direct_download";
        url = url + "&quick_key=" + key + "&link_type=" + linkType;

        MediaResponse mediaResponse = executeRequest(url, "Error while getting download link.");
        // Only the first link in the response is used.
        return mediaResponse.getLinks()[0].getDirectDownload();
    }

    public ContentFolderBean getFiles(String folderKey) throws HttpException, IOException {
        return fetchFolderContent(folderKey, "files");
    }

    /**
     * Reports the SFile's size as the content length instead of the unknown length a plain stream
     * body has, so the multipart entity can state its length.
     */
    private class UploadEntity extends InputStreamBody {
        SFile file;

        UploadEntity(InputStream inStream, ContentType contentType, String fileName, SFile file) {
            super(inStream, contentType, fileName);
            this.file = file;
        }

        @Override
        public long getContentLength() {
            return file.getSize();
        }
    }

}
