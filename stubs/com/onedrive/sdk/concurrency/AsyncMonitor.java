/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. The requests go over HTTP
 * to the account's service root (in runs and tests the loopback replacement OneDriveServer).
 */
package com.onedrive.sdk.concurrency;

import com.google.gson.JsonObject;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.extensions.IOneDriveClient;
import com.onedrive.sdk.extensions.ItemRequestBuilder;

/** A copy running on the service, followed at the monitor URL that the service answered. */
public class AsyncMonitor<T> {

    private final IOneDriveClient client;
    private final String monitorUrl;
    private T result;

    public AsyncMonitor(IOneDriveClient client, String monitorUrl) {
        this.client = client;
        this.monitorUrl = monitorUrl;
    }

    /** Asks the monitor until the copy is done, then hands the new item to the callback on this thread. */
    @SuppressWarnings("unchecked")
    public void pollForResult(long millisBetweenPoll, IProgressCallback<T> callback) {
        try {
            JsonObject status = ItemRequestBuilder.json(ItemRequestBuilder.send(client, "GET", monitorUrl, null, null));
            while (!"completed".equals(status.get("status").getAsString())) {
                Thread.sleep(millisBetweenPoll);
                status = ItemRequestBuilder.json(ItemRequestBuilder.send(client, "GET", monitorUrl, null, null));
            }
            result = (T) client.getDrive().getItems(status.get("resourceId").getAsString()).buildRequest().get();
            callback.success(result);
        } catch (ClientException e) {
            callback.failure(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            callback.failure(new ClientException("Copy interrupted", e, com.onedrive.sdk.core.OneDriveErrorCodes.GeneralException));
        }
    }

    public T getResult() {
        return result;
    }
}
