/*
 * Opens one DatabaseHandler on the application context, lets the sort and view-mode helpers seed
 * their defaults through it, then closes it.
 */
package com.cv.filemanager.startup;

import com.cv.filemanager.database.DatabaseHandler;
import com.cv.filemanager.filemanager.SortBehaviorHelper;
import com.cv.filemanager.filemanager.ViewModeBehaviorHelper;
import com.cv.filemanager.utils.SFMApp;

/**
 * Work done when a file browser is created, before its first listing.
 */
public class AppStartup {

    private AppStartup() {
    }

    /**
     * Seeds the default sort orders and view modes (Downloads newest first, pictures, videos and
     * music as a gallery). Each seeding runs once per install, guarded by its own preference flag.
     */
    public static void start() {
        DatabaseHandler db = new DatabaseHandler(SFMApp.getAppContext());
        try {
            SortBehaviorHelper.initDefaultSortBehaviors(db);
            ViewModeBehaviorHelper.initDefaultViewModes(db);
        } finally {
            // The handler is closed even when either seeding step throws; the sort defaults are
            // always seeded before the view modes.
            db.close();
        }
    }
}
