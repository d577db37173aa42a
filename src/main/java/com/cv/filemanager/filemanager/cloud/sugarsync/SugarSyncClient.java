/*
 * HTTP client for the SugarSync XML API, built on the shared Apache HttpClient. authorizeApp gives
 * a refresh token once. A client made from that token fetches an access token and the user's ref
 * on first use, then again every 55 minutes, and every other call sends that token. Items are
 * addressed by ref URLs: new refs come back in Location headers, and listings are parsed from XML
 * into Entry objects. Token state is guarded by synchronized methods.
 */
package com.cv.filemanager.filemanager.cloud.sugarsync;

import android.text.TextUtils;

import com.cv.filemanager.database.sugarsync.XMLUserBean;
import com.cv.filemanager.exceptions.SFMHttpResponseException;
import com.cv.filemanager.filemanager.cloud.http.HttpClientFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The SugarSync REST API (XML over HTTPS). authorizeApp turns the user's credentials into a refresh
 * token; the client trades that for an access token (renewed before it runs out after an hour)
 * and sends it with every request. Folders and files are addressed by their URLs ("refs").
 */
public class SugarSyncClient {

    /**
     * The host can be overridden through the sugarsync.host system property; otherwise the public
     * API host is used.
     */
    static String api() {
        return System.getProperty("sugarsync.host", "https://api.sugarsync.com");
    }

    static final String APPLICATION_ID = "YOUR_SUGARSYNC_APPLICATION_ID";
    static final String ACCESS_KEY_ID = "YOUR_SUGARSYNC_ACCESS_KEY_ID";
    static final String PRIVATE_ACCESS_KEY = "YOUR_SUGARSYNC_PRIVATE_ACCESS_KEY";
    /**
     * 55 minutes, or 3,300,000 ms, so the token is renewed five minutes before its hour runs out.
     */
    static final long TOKEN_LIFETIME_MILLIS = 55 * 60 * 1000L;
    static final ContentType XML = ContentType.create("application/xml", "UTF-8");

    /** One entry of a folder listing. */
    public static class Entry {
        public String ref;
        public String name;
        /**
         * folder is true for collection elements; size and lastModified are 0 when missing or
         * unreadable.
         */
        public boolean folder;
        public long size;
        public long lastModified;
    }

    /**
     * Fixed for the client's lifetime; accessToken, accessTokenTime and userRef are always set
     * together by getAccessToken.
     */
    private final String refreshToken;
    private String accessToken;
    private long accessTokenTime;
    private String userRef;
    /**
     * Null until a fetchUser succeeds.
     */
    private XMLUserBean user;

    public SugarSyncClient(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    /**
     * Signs the app in for the user; returns the refresh token.
     */
    public static String authorizeApp(String username, String password) throws IOException {
        // Every value goes through tag, so XML special characters in the username or password are
        // escaped.
        String body = "<appAuthorization>" + tag("username", username) + tag("password", password)
                + tag("application", APPLICATION_ID) + tag("accessKeyId", ACCESS_KEY_ID)
                + tag("privateAccessKey", PRIVATE_ACCESS_KEY) + "</appAuthorization>";
        HttpPost post = new HttpPost(api() + "/app-authorization");
        post.setEntity(new StringEntity(body, XML));
        // The refresh token comes back in the Location header, not in the body.
        return location(execute(post, null));
    }

    /**
     * The user read by the last fetchUser, or null before that.
     */
    public XMLUserBean getUser() {
        return user;
    }

    public synchronized XMLUserBean fetchUser() throws IOException {
        // The token is fetched first because that call also sets userRef, which is null before the
        // first authorization.
        String token = getAccessToken();
        Element root = parse(execute(new HttpGet(userRef), token)).getDocumentElement();
        XMLUserBean bean = new XMLUserBean();
        bean.username = text(root, "username");
        bean.nickname = text(root, "nickname");
        bean.syncFolders = text(root, "syncfolders");
        // Missing or non-numeric quota values become 0.
        bean.quotaLimit = number(text(root, "limit"));
        bean.quotaUsage = number(text(root, "usage"));
        user = bean;
        return bean;
    }

    private synchronized String getAccessToken() throws IOException {
        long now = System.currentTimeMillis();
        // Renewed when there is no token or it is 55 minutes old: a token fetched at minute 0 is
        // reused at 54 and replaced at 55.
        if (accessToken == null || now - accessTokenTime >= TOKEN_LIFETIME_MILLIS) {
            String body = "<tokenAuthRequest>" + tag("accessKeyId", ACCESS_KEY_ID)
                    + tag("privateAccessKey", PRIVATE_ACCESS_KEY) + tag("refreshToken", refreshToken)
                    + "</tokenAuthRequest>";
            HttpPost post = new HttpPost(api() + "/authorization");
            post.setEntity(new StringEntity(body, XML));
            HttpResponse response = execute(post, null);
            // The body is parsed for the user ref before location, which releases the entity and
            // reads the token header.
            userRef = text(parse(response).getDocumentElement(), "user");
            accessToken = location(response);
            // The time is taken before the request, so the lifetime counts from before the token
            // was issued.
            accessTokenTime = now;
        }
        return accessToken;
    }

    /**
     * The folders and files of a collection; contentsUrl is a folder ref with "/contents", or the
     * user's sync folders collection.
     */
    public List<Entry> list(String contentsUrl) throws IOException {
        Document doc = parse(execute(new HttpGet(contentsUrl), getAccessToken()));
        List<Entry> entries = new ArrayList<>();
        // Only the direct children of the root become entries; text nodes between them are
        // skipped.
        NodeList nodes = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            Entry entry = new Entry();
            // A collection element is a folder; any other element counts as a file.
            entry.folder = "collection".equals(element.getTagName());
            entry.name = text(element, "displayName");
            entry.ref = text(element, "ref");
            entry.size = number(text(element, "size"));
            entry.lastModified = date(text(element, "lastModified"));
            entries.add(entry);
        }
        return entries;
    }

    /** Makes a folder in the folder parentRef; returns its ref. */
    public String createFolder(String parentRef, String name) throws IOException {
        // The POST goes to the parent's ref itself, and the new folder's ref comes back in
        // Location.
        HttpPost post = new HttpPost(parentRef);
        post.setEntity(new StringEntity("<folder>" + tag("displayName", name) + "</folder>", XML));
        return location(execute(post, getAccessToken()));
    }

    /** Makes an empty file in the folder parentRef; returns its ref. */
    public String createFile(String parentRef, String name, String mediaType) throws IOException {
        HttpPost post = new HttpPost(parentRef);
        post.setEntity(new StringEntity("<file>" + tag("displayName", name)
                + tag("mediaType", mediaType) + "</file>", XML));
        return location(execute(post, getAccessToken()));
    }

    /** Writes the content of the file fileRef. */
    public void upload(String fileRef, InputStream in, long length) throws IOException {
        HttpPut put = new HttpPut(fileRef + "/data");
        // The given length is sent as the declared size of the body.
        put.setEntity(new InputStreamEntity(in, length, ContentType.DEFAULT_BINARY));
        // The response body is consumed so that the connection returns to the shared client.
        EntityUtils.consumeQuietly(execute(put, getAccessToken()).getEntity());
    }

    /** The content of the file fileRef; the caller closes it. */
    public InputStream download(String fileRef) throws IOException {
        // The connection stays in use until the caller closes the stream.
        return execute(new HttpGet(fileRef + "/data"), getAccessToken()).getEntity().getContent();
    }

    public void rename(String ref, boolean folder, String newName) throws IOException {
        String kind = folder ? "folder" : "file";
        HttpPut put = new HttpPut(ref);
        // The element is folder or file to match the item's kind and holds only the new display
        // name.
        put.setEntity(new StringEntity("<" + kind + ">" + tag("displayName", newName) + "</" + kind + ">", XML));
        EntityUtils.consumeQuietly(execute(put, getAccessToken()).getEntity());
    }

    public void delete(String ref) throws IOException {
        EntityUtils.consumeQuietly(execute(new HttpDelete(ref), getAccessToken()).getEntity());
    }

    /**
     * Runs the request (with the access token when given); a status outside 2xx fails with it.
     */
    private static HttpResponse execute(HttpRequestBase request, String accessToken) throws IOException {
        if (accessToken != null) {
            // The header holds the bare access token, with no scheme before it.
            request.addHeader("Authorization", accessToken);
        }
        HttpResponse response = HttpClientFactory.getSharedClient().execute(request);
        // On failure the body is consumed first to release the connection, and then the status and
        // reason are thrown.
        if (!HttpClientFactory.isSuccessful(response)) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new SFMHttpResponseException(response.getStatusLine().getStatusCode(),
                    response.getStatusLine().getReasonPhrase());
        }
        return response;
    }

    /** The Location header of the answer (a token or a new item's ref); the body is let go. */
    private static String location(HttpResponse response) throws IOException {
        Header header = response.getFirstHeader("Location");
        // The body is released before the header is checked, so the connection is freed even when
        // the header is missing.
        EntityUtils.consumeQuietly(response.getEntity());
        if (header == null) {
            throw new IOException("SugarSync answer without a location");
        }
        return header.getValue();
    }

    private static Document parse(HttpResponse response) throws IOException {
        // The whole body is read into memory, which also consumes the entity; any parser error
        // becomes an IOException.
        byte[] body = EntityUtils.toByteArray(response.getEntity());
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            throw new IOException("SugarSync answer is not XML", e);
        }
    }

    /** The text of the first element of the name under parent, or null. */
    static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        // getElementsByTagName searches all descendants, not only direct children, so the first
        // match in document order wins; its text is trimmed.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    static String tag(String name, String value) {
        // & is escaped first so the entities added after it are not escaped again: "a<b&c" becomes
        // "a&lt;b&amp;c". A null value gives an empty element.
        String escaped = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    static long number(String text) {
        try {
            // Null, empty or unparsable text gives 0.
            return TextUtils.isEmpty(text) ? 0 : Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** An API time ("2013-05-13T12:34:56.000-07:00") in milliseconds; 0 if it is not one. */
    static long date(String text) {
        try {
            // XXX reads offsets such as "-07:00". A new formatter per call means no
            // SimpleDateFormat state is shared between calls. Null text throws inside the try and
            // gives 0.
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).parse(text).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
