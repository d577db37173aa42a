/*
 * Holds process-wide state. onCreate stores the instance that the static getters return, records
 * the startup language and turns on the PIN lock. Synchronized getters build single shared objects
 * lazily: the preference store, FileDialogUtils and TaskManager. The pending fields carry the
 * target of a system picker request over to the code that handles its answer. Static accessors
 * return null, and isPremium fails, if they are called before onCreate has run.
 */
package com.cv.filemanager.utils;

import android.app.Application;
import android.content.Context;

import com.cv.filemanager.smb.PreferenceStore;

import java.util.Locale;

/**
 * The application object. It gives static access to the application context and to the one
 * preference store of the app (the default SharedPreferences), which callers reach under three
 * names: {@link #getPreferenceStore()}, {@link #getPreferences()} and {@link #getPrefs()}.
 */
public class SFMApp extends Application {

    /**
     * Preference key of the purchase flag, written by the purchase screens once a purchase is
     * confirmed by the store.
     */
    public static final String IS_DONATED = "IS_DONATED";

    /**
     * The purchase flag as last read from the preferences; null means "not read yet". The purchase
     * screens clear it after writing the flag so that the next {@link #isPremium()} reads it again.
     */
    public static Boolean cachedDonationState;

    /**
     * The device's language when the app started, before a language chosen in the settings is
     * applied: the "system default" choice of the language setting.
     */
    public static String defaultLanguage;

    /**
     * Unique id of the storage whose SD-card (SAF) grant is being asked for; the grant's answer is
     * stored under it.
     */
    public static String pendingUniqueId;

    /**
     * Root path of the storage volume (SD card) whose write grant (a document tree) is being asked
     * for; DrawerController.onWriteAccessResult checks the chosen tree against it and clears it.
     */
    public static String pendingWriteTarget;

    /**
     * Unique id (serial) of the USB device whose document tree is being asked for;
     * DrawerController.onUsbTreeResult stores the chosen tree under it and clears it.
     */
    public String pendingUsbDeviceId;

    private static SFMApp instance;

    private PreferenceStore preferenceStore;
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        defaultLanguage = Locale.getDefault().getLanguage();
        // With a PIN set, the app asks for it when it is opened and when it comes back.
        FileManagerUtils.enablePinLock(this);
    }

    public static SFMApp getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    /**
     * True once a purchase has been recorded in the preferences.
     */
    public static boolean isPremium() {
        // The static field is read once into a local, so a clear between the null check and the
        // return cannot turn the result into a null unboxing.
        Boolean state = cachedDonationState;
        if (state == null) {
            // A missing flag counts as not purchased; the value read here is cached until a
            // purchase screen clears the field, so later calls skip the preference lookup.
            state = instance.getPreferenceStore().getBoolean(IS_DONATED, false);
            cachedDonationState = state;
        }
        return state;
    }

    /**
     * The app's preference store over the default SharedPreferences.
     */
    public synchronized PreferenceStore getPreferenceStore() {
        // synchronized keeps two threads from building two stores; after the first call the same
        // object is returned for the life of the process.
        if (preferenceStore == null) {
            preferenceStore = new PreferenceStore(this);
        }
        return preferenceStore;
    }

    /**
     * The same store as {@link #getPreferenceStore()}.
     */
    public PreferenceStore getPreferences() {
        return getPreferenceStore();
    }

    /**
     * The same store as {@link #getPreferenceStore()}.
     */
    public PreferenceStore getPrefs() {
        return getPreferenceStore();
    }

    private FileDialogUtils fileDialogUtils;
    private com.cv.filemanager.operation.TaskManager taskManager;

    /**
     * The app's one FileDialogUtils (the browser's sharing and selection dialogs).
     */
    public synchronized FileDialogUtils getFileDialogUtils() {
        // Built on first request and then shared by every caller, under the same lock (the SFMApp
        // instance) as the other lazy getters.
        if (fileDialogUtils == null) {
            fileDialogUtils = new FileDialogUtils();
        }
        return fileDialogUtils;
    }

    /**
     * The app's one TaskManager (the browser's deletes).
     */
    public synchronized com.cv.filemanager.operation.TaskManager getTaskManager() {
        // The same lazy pattern, so all callers share a single TaskManager.
        if (taskManager == null) {
            taskManager = new com.cv.filemanager.operation.TaskManager();
        }
        return taskManager;
    }
}
