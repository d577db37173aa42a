package com.cv.filemanager.filemanager.cloud.dropbox;

import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;

import java.io.IOException;
import java.net.URI;

/**
 * Lazily holds one client.
 */
public class DropboxClientHolder {

    private DbxClientV2 client;

    /**
     * The setting "dropbox.host": unset, Dropbox's own hosts; set, the address of the one server
     * that stands for all of them, e.g. a loopback replacement's http://127.0.0.1:40000.
     */
    private static String address() {
        return System.getProperty("dropbox.host");
    }

    /** The hosts the SDK builds its https:// addresses from: the setting's host, or Dropbox's. */
    public static DbxHost host() {
        String host = address() == null ? null : URI.create(address()).getHost();
        return host == null ? DbxHost.DEFAULT : new DbxHost(host, host, host, host);
    }

    /** Sends the SDK's https://host/... requests to the setting's address, e.g. plain HTTP on loopback. */
    private static class AddressRequestor extends HttpRequestor {
        private final HttpRequestor standard = StandardHttpRequestor.INSTANCE;
        private final String address;

        AddressRequestor(String address) {
            this.address = address;
        }

        private String at(String url) {
            return url.replaceFirst("^https://[^/]+", address);
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return standard.doGet(at(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return standard.startPost(at(url), headers);
        }

        @Override
        public Uploader startPostInStreamingMode(String url, Iterable<Header> headers) throws IOException {
            return standard.startPostInStreamingMode(at(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return standard.startPut(at(url), headers);
        }
    }

    public void initialize(String accessToken) {

        // Only the first token takes effect while a client exists.
        if (client == null) {
            DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(address() == null ? StandardHttpRequestor.INSTANCE : new AddressRequestor(address())).build();
            client = new DbxClientV2(requestConfig, accessToken, host());
        }
    }

    public DbxClientV2 getClient() {
        if (client != null) {
            return client;
        }

        // Thrown until initialize has been called.
        throw new IllegalStateException("Client not initialized.");
    }

}
