/*
 * Stand-in for the MEGA SDK's MegaNode (see MegaError): a file or folder of the account, as
 * MegaApiJava read it from the account store.
 */
package nz.mega.sdk;

public class MegaNode {

    private final String name;
    private final long handle;
    private final boolean folder;
    private final long size;
    private final long modificationTime;

    MegaNode(String name, long handle, boolean folder, long size, long modificationTime) {
        this.name = name;
        this.handle = handle;
        this.folder = folder;
        this.size = size;
        this.modificationTime = modificationTime;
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
