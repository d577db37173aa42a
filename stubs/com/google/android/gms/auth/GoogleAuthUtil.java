/*
 * Stand-in for Google Play services auth (com.google.android.gms:play-services-auth-base, not
 * served by Maven Central), which google-api-client-android's GoogleAccountCredential calls. Only
 * those members. getToken hands out one token per Google account of the device (type "com.google"
 * in the AccountManager) and keeps it until clearToken; the loopback Drive replacement
 * (com.cv.filemanager.stubs.DriveServer) accepts the tokens kept here (tokenAccount).
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GoogleAuthUtil {

    /** The tokens handed out, each to its account's name. */
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private GoogleAuthUtil() {
    }

    /** The account's OAuth2 token: the one it has, or a new one; a name not on the device is refused. */
    public static synchronized String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                for (Map.Entry<String, String> token : TOKENS.entrySet()) {
                    if (token.getValue().equals(accountName)) {
                        return token.getKey();
                    }
                }
                String token = UUID.randomUUID().toString();
                TOKENS.put(token, accountName);
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) throws IOException, GoogleAuthException {
        TOKENS.remove(token);
    }

    /** The name of the account that the token was handed to, or null. */
    public static String tokenAccount(String token) {
        return token == null ? null : TOKENS.get(token);
    }
}
