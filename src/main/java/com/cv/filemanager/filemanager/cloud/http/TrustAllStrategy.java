/*
 * Supplies one shared Apache HttpClient TrustStrategy whose isTrusted returns false for every
 * certificate chain. As a result, each chain is left to the SSL context's trust managers to
 * verify.
 */
package com.cv.filemanager.filemanager.cloud.http;

import org.apache.http.conn.ssl.TrustStrategy;

import java.security.cert.X509Certificate;

public class TrustAllStrategy implements TrustStrategy {

    /** The singleton */
    static TrustAllStrategy instance = new TrustAllStrategy ();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isTrusted (final X509Certificate[] chain, final String authType) {
        return false;
    }

    public static TrustAllStrategy getInstance () {
        synchronized (TrustAllStrategy.class) {
            synchronized (TrustAllStrategy.class) {
                return instance;
            }
        }
    }
}
