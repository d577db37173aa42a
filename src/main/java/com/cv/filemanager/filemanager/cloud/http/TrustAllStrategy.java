package com.cv.filemanager.filemanager.cloud.http;

import ch.boye.httpclientandroidlib.conn.ssl.h_2;

import java.security.cert.X509Certificate;

/**
 * One instance is created when the class loads. getInstance always returns that same object.
 */
public class TrustAllStrategy implements h_2 {

    /** The singleton */
    static TrustAllStrategy instance = new TrustAllStrategy ();

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean a (final X509Certificate[] chain, final String authType) {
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
