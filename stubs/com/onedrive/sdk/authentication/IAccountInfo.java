/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. OneDrive cannot be reached
 * from this build: signing in fails with a ClientException, and every request fails the same way.
 */
package com.onedrive.sdk.authentication;

public interface IAccountInfo {
    AccountType getAccountType();

    String getAccessToken();

    String getServiceRoot();

    boolean isExpired();

    void refresh();
}
