/*
 * Stand-in for the MEGA SDK's request listener (see MegaError).
 */
package nz.mega.sdk;

public interface MegaRequestListenerInterface {
    void onRequestStart(MegaApiJava api, MegaRequest request);

    void onRequestUpdate(MegaApiJava api, MegaRequest request);

    void onRequestFinish(MegaApiJava api, MegaRequest request, MegaError e);

    void onRequestTemporaryError(MegaApiJava api, MegaRequest request, MegaError e);
}
