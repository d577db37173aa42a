/*
 * Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk, built with the native libmega from the
 * meganz/sdk sources; not served by Maven Central and not loadable on a JVM). Only the members the
 * app calls. MEGA cannot be reached from this build: every request and transfer of MegaApiJava
 * finishes at once with the error below, so a sign-in fails cleanly.
 */
package nz.mega.sdk;

public class MegaError {

    public static final int API_OK = 0;
    public static final int API_EINTERNAL = -1;
    public static final int API_ENOENT = -9;

    static final String NOT_AVAILABLE = "MEGA is not available in this build (no MEGA SDK)";

    private final int errorCode;
    private final String errorString;

    MegaError(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }
}
