/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. OneDrive cannot be reached
 * from this build: signing in fails with a ClientException, and every request fails the same way.
 */
package com.onedrive.sdk.extensions;

import com.onedrive.sdk.concurrency.AsyncMonitor;
import com.onedrive.sdk.concurrency.ChunkedUploadProvider;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.options.Option;

import java.io.InputStream;
import java.util.List;

/**
 * The requests on one drive item, as the SDK chains them; every request that would reach the
 * service fails with ClientException.notAvailable().
 */
public class ItemRequestBuilder {

    public ItemRequest buildRequest() {
        return new ItemRequest();
    }

    public ChildrenRequestBuilder getChildren() {
        return new ChildrenRequestBuilder();
    }

    public StreamRequestBuilder getContent() {
        return new StreamRequestBuilder();
    }

    public ThumbnailSetRequestBuilder getThumbnails(String id) {
        return new ThumbnailSetRequestBuilder();
    }

    public CopyRequestBuilder getCopy(String name, ItemReference parentReference) {
        return new CopyRequestBuilder();
    }

    public ItemRequestBuilder getItemWithPath(String path) {
        return new ItemRequestBuilder();
    }

    public CreateSessionRequestBuilder getCreateSession(ChunkedUploadSessionDescriptor item) {
        return new CreateSessionRequestBuilder();
    }

    public static class ItemRequest {
        public ItemRequest expand(String value) {
            return this;
        }

        public Item get() {
            throw ClientException.notAvailable();
        }

        public void get(ICallback<Item> callback) {
            callback.failure(ClientException.notAvailable());
        }

        public Item update(Item item) {
            throw ClientException.notAvailable();
        }

        public void delete() {
            throw ClientException.notAvailable();
        }
    }

    public static class ChildrenRequestBuilder {
        public ChildrenRequest buildRequest() {
            return new ChildrenRequest();
        }

        public ItemRequestBuilder byId(String id) {
            return new ItemRequestBuilder();
        }
    }

    public static class ChildrenRequest {
        public Item create(Item item) {
            throw ClientException.notAvailable();
        }
    }

    public static class StreamRequestBuilder {
        public StreamRequest buildRequest() {
            return new StreamRequest();
        }

        public StreamRequest buildRequest(List<Option> options) {
            return new StreamRequest();
        }
    }

    public static class StreamRequest {
        public InputStream get() {
            throw ClientException.notAvailable();
        }

        public Item put(byte[] content) {
            throw ClientException.notAvailable();
        }
    }

    public static class ThumbnailSetRequestBuilder {
        public ThumbnailRequestBuilder getThumbnailSize(String size) {
            return new ThumbnailRequestBuilder();
        }
    }

    public static class ThumbnailRequestBuilder {
        public StreamRequestBuilder getContent() {
            return new StreamRequestBuilder();
        }
    }

    public static class CopyRequestBuilder {
        public CopyRequest buildRequest() {
            return new CopyRequest();
        }
    }

    public static class CopyRequest {
        public AsyncMonitor<Item> post() {
            throw ClientException.notAvailable();
        }
    }

    public static class CreateSessionRequestBuilder {
        public CreateSessionRequest buildRequest() {
            return new CreateSessionRequest();
        }
    }

    public static class CreateSessionRequest {
        public UploadSession post() {
            throw ClientException.notAvailable();
        }
    }

    public static class UploadSession {
        public <T> ChunkedUploadProvider<T> createUploadProvider(IOneDriveClient client,
                InputStream inputStream, int streamSize, Class<T> uploadTypeClass) {
            return new ChunkedUploadProvider<>();
        }
    }
}
