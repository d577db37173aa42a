/*
 * Stand-in for the MEGA SDK's MegaRequest (see MegaError): one API request given to a listener.
 */
package nz.mega.sdk;

public class MegaRequest {

    long nodeHandle = -1;

    MegaRequest() {
    }

    /** The node the request made or changed; -1 when there is none. */
    public long getNodeHandle() {
        return nodeHandle;
    }
}
