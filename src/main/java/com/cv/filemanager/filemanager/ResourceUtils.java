/*
 * Looks up string resources through the application instance, so code without a Context can build
 * user text, as SFMException does.
 */
package com.cv.filemanager.filemanager;

import com.cv.filemanager.utils.SFMApp;

/**
 * Resource lookups that need no Context at the call site: the application context is used.
 */
public final class ResourceUtils {

    private ResourceUtils() {
    }

    /**
     * The text of a string resource in the app's current locale.
     */
    public static String getString(int resId) {
        return SFMApp.getInstance().getString(resId);
    }
}
