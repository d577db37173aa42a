/*
 * Decouples the package receiver from concrete screens; AppFragment implements it and reloads its
 * app list on each callback.
 */
package com.cv.filemanager.apps.core;

import android.content.Context;

/**
 * A screen that lists installed apps: it gives the context a PackageChangeReceiver registers with,
 * and is told when packages are added, removed or changed.
 */
public interface ActivityHost {

    Context getHostContext();

    void onPackagesChanged();
}
