/*
 * Stand-in for the MEGA SDK's Java bindings (nz.mega.sdk, built with the native libmega from the
 * meganz/sdk sources; not served by Maven Central). Only the members the app calls; MegaApiJava
 * does the work over a local account store (see there), and mega.c is the empty native library
 * that the app loads first.
 */
package nz.mega.sdk;

public class MegaError {

    public static final int API_OK = 0;
    public static final int API_ENOENT = -9;
    static final int API_EACCESS = -11;
    static final int API_EINCOMPLETE = -13;
    static final int API_EWRITE = -20;

    private final int errorCode;

    MegaError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Any code not listed gives "Write error", unlike the SDK, which has its own string for each
     * code.
     */
    public String getErrorString() {
        switch (errorCode) {
            case API_OK:
                return "No error";
            case API_ENOENT:
                return "Not found";
            case API_EACCESS:
                return "Access denied";
            case API_EINCOMPLETE:
                return "Incomplete";
            default:
                return "Write error";
        }
    }
}
