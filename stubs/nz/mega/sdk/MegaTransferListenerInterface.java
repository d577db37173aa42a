/*
 * Stand-in for the MEGA SDK's transfer listener (see MegaError).
 */
package nz.mega.sdk;

/**
 * Callbacks for a transfer's start, progress, errors, finish and data.
 */
public interface MegaTransferListenerInterface {
    void onTransferStart(MegaApiJava api, MegaTransfer transfer);

    void onTransferFinish(MegaApiJava api, MegaTransfer transfer, MegaError e);

    void onTransferUpdate(MegaApiJava api, MegaTransfer transfer);

    void onTransferTemporaryError(MegaApiJava api, MegaTransfer transfer, MegaError e);

    boolean onTransferData(MegaApiJava api, MegaTransfer transfer, byte[] buffer);
}
