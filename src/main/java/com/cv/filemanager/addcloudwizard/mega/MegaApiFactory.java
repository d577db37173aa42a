/*
 * Builds a MEGA SDK client whose local base path is the app's private data directory plus a
 * trailing slash, so a dataDir of /data/x becomes /data/x/.
 */
package com.cv.filemanager.addcloudwizard.mega;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cv.filemanager.filemanager.ErrorReporter;
import com.cv.filemanager.utils.SFMApp;

import nz.mega.sdk.MegaApiAndroid;

public class MegaApiFactory {

    public static MegaApiAndroid createApi() {
        PackageManager pm = SFMApp.getInstance().getPackageManager();
        String packageName = SFMApp.getInstance().getPackageName();
        String dataDir = null;
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            dataDir = info.applicationInfo.dataDir + "/";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            ErrorReporter.getErrorMessage(e);
        }
        return new MegaApiAndroid("YOUR_MEGA_APP_KEY", "File Manager", dataDir);
    }
}
