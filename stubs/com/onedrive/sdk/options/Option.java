/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. The requests go over HTTP
 * to the account's service root (in runs and tests the loopback replacement OneDriveServer).
 */
package com.onedrive.sdk.options;

/** A name and value added to a request. */
public class Option {

    private final String name;
    private final String value;

    public Option(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
