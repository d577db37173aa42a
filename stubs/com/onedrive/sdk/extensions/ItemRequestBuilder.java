/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. The requests go over HTTP
 * to the account's service root (in runs and tests the loopback replacement OneDriveServer).
 */
package com.onedrive.sdk.extensions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.onedrive.sdk.concurrency.AsyncMonitor;
import com.onedrive.sdk.concurrency.ChunkedUploadProvider;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.options.HeaderOption;
import com.onedrive.sdk.options.Option;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/**
 * The requests on one drive item, as the SDK chains them; each sends its HTTP request to the item's
 * URL under the service root, with the signed-in account's token.
 */
public class ItemRequestBuilder {

    private final String url;
    private final IOneDriveClient client;

    public ItemRequestBuilder(String url, IOneDriveClient client) {
        this.url = url;
        this.client = client;
    }

    public ItemRequest buildRequest() {
        return new ItemRequest(url);
    }

    public ChildrenRequestBuilder getChildren() {
        return new ChildrenRequestBuilder(url + "/children");
    }

    public StreamRequestBuilder getContent() {
        return new StreamRequestBuilder(url + "/content");
    }

    public ThumbnailSetRequestBuilder getThumbnails(String id) {
        return new ThumbnailSetRequestBuilder(url + "/thumbnails/" + id);
    }

    /**
     * Only parentReference.id goes into the request body here; driveId and path are dropped,
     * unlike the SDK, which serializes the whole reference.
     */
    public CopyRequestBuilder getCopy(String name, ItemReference parentReference) {
        JsonObject body = new JsonObject();
        body.addProperty("name", name);
        body.add("parentReference", new JsonObject());
        body.getAsJsonObject("parentReference").addProperty("id", parentReference.id);
        return new CopyRequestBuilder(url + "/action.copy", body);
    }

    public ItemRequestBuilder getItemWithPath(String path) {
        return new ItemRequestBuilder(url + ":/" + encode(path) + ":", client);
    }

    /**
     * The descriptor is ignored here, and CreateSessionRequest.post sends an empty JSON object,
     * unlike the SDK, which serializes the descriptor into the request.
     */
    public CreateSessionRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor item) {
        return new CreateSessionRequestBuilder(url + "/upload.createSession");
    }

    public static HttpURLConnection send(IOneDriveClient client, String method, String url, byte[] body, String range) {
        return send(client, method, url, body, range, Collections.emptyList());
    }

    /**
     * Sends the request as the signed-in account (a PATCH as a POST that says so, as HttpURLConnection
     * has no PATCH), with the header options among options; an error answer becomes a
     * ClientException with the service's error code.
     */
    public static HttpURLConnection send(IOneDriveClient client, String method, String url, byte[] body, String range,
                                         List<Option> options) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PATCH".equals(method) ? "POST" : method);
            connection.setRequestProperty("X-HTTP-Method-Override", method);
            connection.setRequestProperty("Authorization",
                    "Bearer " + client.getAuthenticator().getAccountInfo().getAccessToken());
            if (range != null) {
                connection.setRequestProperty("Content-Range", range);
            }
            for (Option option : options) {
                if (option instanceof HeaderOption) {
                    connection.setRequestProperty(option.getName(), option.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            if (connection.getResponseCode() >= 400) {
                throw error(connection.getResponseCode(), connection.getErrorStream());
            }
            return connection;
        } catch (IOException e) {
            throw new ClientException(e.toString(), e, OneDriveErrorCodes.GeneralException);
        }
    }

    private static ClientException error(int status, InputStream in) throws IOException {
        String text = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
        try {
            String code = new JsonParser().parse(text).getAsJsonObject().getAsJsonObject("error").get("code").getAsString();
            return new ClientException(status + " " + code, null,
                    OneDriveErrorCodes.valueOf(Character.toUpperCase(code.charAt(0)) + code.substring(1)));
        } catch (RuntimeException e) {
            return new ClientException(status + " " + text, e, OneDriveErrorCodes.GeneralException);
        }
    }

    /** The body of the answer. */
    public static byte[] bytes(HttpURLConnection connection) {
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new ClientException(e.toString(), e, OneDriveErrorCodes.GeneralException);
        }
    }

    public static JsonObject json(HttpURLConnection connection) {
        return new JsonParser().parse(new String(bytes(connection), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The item of the service's JSON, with its children if they were expanded. */
    public static Item item(JsonObject json) {
        Item item = new Item();
        item.id = json.get("id").getAsString();
        item.name = json.get("name").getAsString();
        item.size = json.has("size") ? json.get("size").getAsLong() : null;
        if (json.has("lastModifiedDateTime")) {
            item.lastModifiedDateTime = Calendar.getInstance();
            item.lastModifiedDateTime.setTimeInMillis(Instant.parse(json.get("lastModifiedDateTime").getAsString()).toEpochMilli());
        }
        item.folder = json.has("folder") ? new Folder() : null;
        if (json.has("children")) {
            item.children = new ItemCollectionPage();
            for (JsonElement child : json.getAsJsonArray("children")) {
                item.children.getCurrentPage().add(item(child.getAsJsonObject()));
            }
        }
        return item;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /** The query string of the options (header options aside), "" for none. */
    public static String query(List<Option> options) {
        StringBuilder query = new StringBuilder();
        for (Option option : options) {
            if (option instanceof HeaderOption) {
                continue;
            }
            query.append(query.length() == 0 ? "?" : "&").append(encode(option.getName())).append('=')
                    .append(encode(option.getValue()));
        }
        return query.toString();
    }

    private static byte[] utf8(JsonObject json) {
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    public class ItemRequest {
        private String url;

        ItemRequest(String url) {
            this.url = url;
        }

        public ItemRequest expand(String value) {
            url += "?expand=" + encode(value);
            return this;
        }

        public Item get() {
            return item(json(send(client, "GET", url, null, null)));
        }

        /** Gets the item in the background and hands it to the callback on the main thread. */
        public void get(ICallback<Item> callback) {
            client.getExecutors().performOnBackground(() -> {
                try {
                    client.getExecutors().performOnForeground(get(), callback);
                } catch (ClientException e) {
                    client.getExecutors().performOnForeground(e, callback);
                }
            });
        }

        /**
         * Only the item's name goes into the PATCH body here; other fields set on the item are not
         * sent, unlike the SDK, which serializes the whole item.
         */
        public Item update(Item item) {
            JsonObject body = new JsonObject();
            body.addProperty("name", item.name);
            return item(json(send(client, "PATCH", url, utf8(body), null)));
        }

        public void delete() {
            send(client, "DELETE", url, null, null).disconnect();
        }
    }

    public class ChildrenRequestBuilder {
        private final String url;

        ChildrenRequestBuilder(String url) {
            this.url = url;
        }

        public ChildrenRequest buildRequest() {
            return new ChildrenRequest(url);
        }

        public ItemRequestBuilder byId(String id) {
            return new ItemRequestBuilder(url + "/" + encode(id), client);
        }
    }

    public class ChildrenRequest {
        private final String url;

        ChildrenRequest(String url) {
            this.url = url;
        }

        /**
         * Only the name and whether a folder facet is set are sent here; the SDK serializes the
         * whole item instead.
         */
        public Item create(Item item) {
            JsonObject body = new JsonObject();
            body.addProperty("name", item.name);
            if (item.folder != null) {
                body.add("folder", new JsonObject());
            }
            return item(json(send(client, "POST", url, utf8(body), null)));
        }
    }

    public class StreamRequestBuilder {
        private final String url;

        StreamRequestBuilder(String url) {
            this.url = url;
        }

        public StreamRequest buildRequest() {
            return new StreamRequest(url, Collections.emptyList());
        }

        public StreamRequest buildRequest(List<Option> options) {
            return new StreamRequest(url + query(options), options);
        }
    }

    public class StreamRequest {
        private final String url;
        private final List<Option> options;

        StreamRequest(String url, List<Option> options) {
            this.url = url;
            this.options = options;
        }

        public InputStream get() {
            return new ByteArrayInputStream(bytes(send(client, "GET", url, null, null, options)));
        }

        public Item put(byte[] content) {
            return item(json(send(client, "PUT", url, content, null)));
        }
    }

    public class ThumbnailSetRequestBuilder {
        private final String url;

        ThumbnailSetRequestBuilder(String url) {
            this.url = url;
        }

        public ThumbnailRequestBuilder getThumbnailSize(String size) {
            return new ThumbnailRequestBuilder(url + "/" + size);
        }
    }

    public class ThumbnailRequestBuilder {
        private final String url;

        ThumbnailRequestBuilder(String url) {
            this.url = url;
        }

        public StreamRequestBuilder getContent() {
            return new StreamRequestBuilder(url + "/content");
        }
    }

    public class CopyRequestBuilder {
        private final String url;
        private final JsonObject body;

        CopyRequestBuilder(String url, JsonObject body) {
            this.url = url;
            this.body = body;
        }

        public CopyRequest buildRequest() {
            return new CopyRequest(url, body);
        }
    }

    public class CopyRequest {
        private final String url;
        private final JsonObject body;

        CopyRequest(String url, JsonObject body) {
            this.url = url;
            this.body = body;
        }

        /** Starts the copy; the service answers where to follow it. */
        public AsyncMonitor<Item> post() {
            return new AsyncMonitor<>(client, send(client, "POST", url, utf8(body), null).getHeaderField("Location"));
        }
    }

    public class CreateSessionRequestBuilder {
        private final String url;

        CreateSessionRequestBuilder(String url) {
            this.url = url;
        }

        public CreateSessionRequest buildRequest() {
            return new CreateSessionRequest(url);
        }
    }

    public class CreateSessionRequest {
        private final String url;

        CreateSessionRequest(String url) {
            this.url = url;
        }

        public UploadSession post() {
            return new UploadSession(json(send(client, "POST", url, utf8(new JsonObject()), null)).get("uploadUrl").getAsString());
        }
    }

    /** Where the ranges of an upload go. */
    public static class UploadSession {
        private final String uploadUrl;

        UploadSession(String uploadUrl) {
            this.uploadUrl = uploadUrl;
        }

        /**
         * uploadTypeClass is ignored in this stub; in the SDK it is the type that the finished
         * upload's answer is read into.
         */
        public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client,
                InputStream inputStream, int streamSize, Class<T> uploadTypeClass) {
            return new ChunkedUploadProvider<>(client, uploadUrl, inputStream, streamSize);
        }
    }
}
