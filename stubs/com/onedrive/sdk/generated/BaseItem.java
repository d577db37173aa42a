/*
 * Stand-in for the OneDrive SDK for Android (com.onedrive.sdk:onedrive-sdk-android 1.3.1, served
 * from jcenter only, not Maven Central). Only the members the app calls. The requests go over HTTP
 * to the account's service root (in runs and tests the loopback replacement OneDriveServer).
 */
package com.onedrive.sdk.generated;

import com.onedrive.sdk.extensions.Folder;
import com.onedrive.sdk.extensions.ItemCollectionPage;

import java.util.Calendar;

/** The fields of a drive item the app reads. */
public class BaseItem {
    public String id;
    public Calendar lastModifiedDateTime;
    public String name;
    public Long size;
    public Folder folder;
    public ItemCollectionPage children;
}
