/*
 * Stand-in for the MEGA SDK's MegaTransfer (see MegaError): one upload or download.
 */
package nz.mega.sdk;

public class MegaTransfer {

    private long nodeHandle = -1;
    private long transferredBytes;

    MegaTransfer() {
    }

    public long getNodeHandle() {
        return nodeHandle;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }
}
