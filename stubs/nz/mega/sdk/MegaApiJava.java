/*
 * Stand-in for the MEGA SDK's MegaApiJava (see MegaError): the account API. Without the SDK no
 * session exists, so no node is known, and every request or transfer finishes at once, on the
 * calling thread, with MegaError.API_EINTERNAL "MEGA is not available in this build".
 */
package nz.mega.sdk;

import java.util.ArrayList;

public class MegaApiJava {

    public MegaApiJava(String appKey, String userAgent, String basePath) {
    }

    private void fail(MegaRequestListenerInterface listener) {
        if (listener != null) {
            MegaRequest request = new MegaRequest();
            listener.onRequestStart(this, request);
            listener.onRequestFinish(this, request, new MegaError(MegaError.API_EINTERNAL, MegaError.NOT_AVAILABLE));
        }
    }

    private void fail(MegaTransferListenerInterface listener) {
        if (listener != null) {
            MegaTransfer transfer = new MegaTransfer();
            listener.onTransferStart(this, transfer);
            listener.onTransferFinish(this, transfer, new MegaError(MegaError.API_EINTERNAL, MegaError.NOT_AVAILABLE));
        }
    }

    public void login(String email, String password, MegaRequestListenerInterface listener) {
        fail(listener);
    }

    /** Resumes a session; without a listener its result is seen through the next request. */
    public void fastLogin(String session) {
    }

    public void fetchNodes(MegaRequestListenerInterface listener) {
        fail(listener);
    }

    public void getAccountDetails() {
    }

    /** The session of the signed-in account, or null when there is none. */
    public String dumpSession() {
        return null;
    }

    public MegaNode getRootNode() {
        return null;
    }

    public MegaNode getNodeByHandle(long handle) {
        return null;
    }

    public ArrayList<MegaNode> getChildren(MegaNode parent) {
        return new ArrayList<>();
    }

    public void createFolder(String name, MegaNode parent, MegaRequestListenerInterface listener) {
        fail(listener);
    }

    public void renameNode(MegaNode node, String newName, MegaRequestListenerInterface listener) {
        fail(listener);
    }

    public void copyNode(MegaNode node, MegaNode newParent, MegaRequestListenerInterface listener) {
        fail(listener);
    }

    public void remove(MegaNode node, MegaRequestListenerInterface listener) {
        fail(listener);
    }

    public void getThumbnail(MegaNode node, String dstFilePath, MegaRequestListenerInterface listener) {
        fail(listener);
    }

    public void startUpload(String localPath, MegaNode parent, MegaTransferListenerInterface listener) {
        fail(listener);
    }

    public void startUpload(String localPath, MegaNode parent, String fileName, MegaTransferListenerInterface listener) {
        fail(listener);
    }

    public void startDownload(MegaNode node, String localPath, MegaTransferListenerInterface listener) {
        fail(listener);
    }

    public void cancelTransfer(MegaTransfer transfer) {
    }

    public void removeRequestListener(MegaRequestListenerInterface listener) {
    }

    public void removeTransferListener(MegaTransferListenerInterface listener) {
    }
}
