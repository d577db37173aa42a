/*
 * Listens for packages being added, removed or changed, and for external-storage apps becoming
 * available or unavailable. Every such broadcast calls the host's onPackagesChanged, whatever its
 * action. The constructor registers the receiver on the host's context, so building an instance is
 * enough to start listening.
 */
package com.cv.filemanager.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cv.filemanager.apps.core.ActivityHost;

/**
 * Detects when packages are installed, uninstalled, moved to the SD Card, etc.
 */
public class PackageChangeReceiver extends BroadcastReceiver {

    private ActivityHost host;

    public PackageChangeReceiver(ActivityHost host) {
        this.host = host;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, and a filter with no scheme would not match
        // intents that have data.
        filter.addDataScheme("package");
        host.getHostContext().registerReceiver(this, filter);

        // Kept as a separate filter with no data scheme because these broadcasts carry no URI, so
        // the scheme above would stop them from matching.
        IntentFilter externalAppsFilter = new IntentFilter(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
        externalAppsFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
        host.getHostContext().registerReceiver(this, externalAppsFilter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.host.onPackagesChanged();
    }
}
