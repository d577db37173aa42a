/*
 * Stand-in for the MEGA SDK's MegaTransfer (see MegaError): one upload or download.
 */
package nz.mega.sdk;

public class MegaTransfer {

    long nodeHandle = -1;
    long transferredBytes;
    boolean cancelled;

    MegaTransfer() {
    }

    /** The uploaded node, once an upload has finished; -1 before. */
    public long getNodeHandle() {
        return nodeHandle;
    }

    public long getTransferredBytes() {
        return transferredBytes;
    }
}
