/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. The requests go over HTTP
 * to the account's service root (in runs and tests the loopback replacement OneDriveServer).
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.ItemRequestBuilder;
import com.onedrive.sdk.options.Option;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

/** Uploads a stream in ranges (Content-Range) into an upload session. */
public class ChunkedUploadProvider<T> {

    private final IOneDriveClient client;
    private final String uploadUrl;
    private final InputStream in;
    private final int size;

    public ChunkedUploadProvider(IOneDriveClient client, String uploadUrl, InputStream in, int size) {
        this.client = client;
        this.uploadUrl = uploadUrl;
        this.in = in;
        this.size = size;
    }

    /** Sends the stream in ranges of configs[0] bytes; the last answer's item goes to the callback. */
    @SuppressWarnings("unchecked")
    public void upload(List<Option> options, IProgressCallback<T> callback, int... configs) {
        byte[] buffer = new byte[configs[0]];
        try {
            for (int offset = 0; ; ) {
                int n = IOUtils.read(in, buffer, 0, Math.min(buffer.length, size - offset));
                if (n == 0) {
                    throw new ClientException("The stream ended early", null, OneDriveErrorCodes.UploadSessionIncomplete);
                }
                String range = "bytes " + offset + "-" + (offset + n - 1) + "/" + size;
                HttpURLConnection answer = ItemRequestBuilder.send(client, "PUT",
                        uploadUrl + ItemRequestBuilder.query(options), Arrays.copyOf(buffer, n), range);
                offset += n;
                callback.progress(offset, size);
                if (offset == size) {
                    callback.success((T) ItemRequestBuilder.item(ItemRequestBuilder.json(answer)));
                    return;
                }
                answer.disconnect();
            }
        } catch (IOException e) {
            callback.failure(new ClientException(e.toString(), e, OneDriveErrorCodes.UploadSessionFailed));
        } catch (ClientException e) {
            callback.failure(e);
        }
    }
}
