/*
 * Gives empty bodies for the start, update and temporary-error callbacks of the MEGA request
 * listener, so a subclass such as the one in loginMega needs to override only onRequestFinish.
 */
package com.cv.filemanager.addcloudwizard.mega;

import nz.mega.sdk.MegaApiJava;
import nz.mega.sdk.MegaError;
import nz.mega.sdk.MegaRequest;
import nz.mega.sdk.MegaRequestListenerInterface;

public abstract class MegaRequestAdapter implements MegaRequestListenerInterface {
    @Override
    public void onRequestStart(MegaApiJava api, MegaRequest request) {
    }

    @Override
    public void onRequestUpdate(MegaApiJava api, MegaRequest request) {
    }

    @Override
    public void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError error) {
    }
}
