/*
 * Stand-in for the MEGA SDK's MegaApiAndroid (see MegaError and MegaApiJava).
 */
package nz.mega.sdk;

/**
 * Adds nothing, unlike the SDK's, which delivers listener calls on Android's main thread.
 */
public class MegaApiAndroid extends MegaApiJava {

    public MegaApiAndroid(String appKey, String userAgent, String basePath) {
        super(appKey, userAgent, basePath);
    }
}
