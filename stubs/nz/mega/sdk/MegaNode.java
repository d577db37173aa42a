/*
 * Stand-in for the MEGA SDK's MegaNode (see MegaError): a file or folder of the account. The
 * stand-in API never returns one.
 */
package nz.mega.sdk;

public class MegaNode {

    private String name;
    private long handle;
    private boolean folder;
    private long size;
    private long modificationTime;

    MegaNode() {
    }

    public String getName() {
        return name;
    }

    public long getHandle() {
        return handle;
    }

    public boolean isFolder() {
        return folder;
    }

    public long getSize() {
        return size;
    }

    /** Seconds since the epoch. */
    public long getModificationTime() {
        return modificationTime;
    }
}
