/*
 * Reports from the running API level whether fallbacks apply. The Storage Access Framework
 * fallbacks apply from Android 5 (API 21), and the root listing fallback from Android 7 (API 24).
 * Each check is plain and keeps no state.
 */
package com.cv.filemanager.filemanager;

import android.os.Build;

/**
 * Which fallbacks the platform calls for when the plain java.io.File way fails.
 */
public final class PlatformChecks {

    private PlatformChecks() {
    }

    /**
     * Writes to a removable volume go through a Storage Access Framework tree grant (Android 5
     * and later); before that, through the root shell.
     */
    public static boolean isDocumentFallbackEnabled() {
        // The document and rename fallbacks share this threshold; only the root listing check uses
        // a later one.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * A rename that fails through java.io.File is retried through the SAF tree grant, which never
     * overwrites an existing target.
     */
    public static boolean isRenameFallbackEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * From Android 7 on, "/" can't be listed by apps; when even the root shell can't, the
     * well-known top-level folders are offered instead.
     */
    public static boolean isRootFallbackEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
}
