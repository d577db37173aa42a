/*
 * Keeps the lock state in static fields shared by the PIN screen and a lifecycle observer
 * registered on the application. Pausing any activity records the time unless the app is locked.
 * Resuming one compares the time away with the stored lock time, sets the lock once that time has
 * passed, and starts the unlock screen unless one is already up. The unlock screen lifts the lock
 * through onUnlocked, and its destruction while finishing allows the next one. Salt and hash are
 * kept hex-encoded in the app's preference store.
 */
package com.cv.filemanager.security;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.cv.filemanager.smb.PreferenceStore;
import com.cv.filemanager.utils.SFMApp;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * The app's PIN lock. The PIN itself is never stored: only a salted SHA-256 hash of it. Once
 * {@link #enable(Context)} has run, every activity of the app that comes back to the screen after
 * it was left for at least the lock time ("lock_time", default one minute) first shows
 * {@link CustomPinActivity} to check the PIN. A cold start of the app (the first activity
 * created after enable) asks as well.
 */
public final class PinLock {

    static final String KEY_PIN_HASH = "PIN_HASH";
    static final String KEY_PIN_SALT = "PIN_SALT";
    /** The time in ms the app may stay in the background before the PIN is asked again. */
    public static final String KEY_LOCK_TIME = "lock_time";
    public static final long DEFAULT_LOCK_TIME = 60000L;

    /** The application the lock watches; a new one (a new process) starts with a fresh state. */
    private static Application watchedApp;
    /** elapsedRealtime when an activity of the app was last paused; -1 before the first pause. */
    private static long pausedAt = -1;
    /** True while the PIN must be entered before the app can be used. */
    private static boolean locked;
    /** True while an unlock screen is showing, so a second one is not stacked on it. */
    static boolean unlockShowing;

    private PinLock() {
    }

    private static PreferenceStore store() {
        return SFMApp.getInstance().getPreferenceStore();
    }

    public static boolean isPinSet() {
        return store().getString(KEY_PIN_HASH, null) != null;
    }

    /**
     * Stores a new PIN (as salt and hash) in place of the old one.
     */
    public static void setPin(String pin) {
        // Each new PIN gets a fresh random 16-byte salt, stored as 32 hex characters, so the same
        // PIN gives a different hash each time it is set.
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = toHex(saltBytes);
        store().putString(KEY_PIN_SALT, salt);
        store().putString(KEY_PIN_HASH, hash(salt, pin));
    }

    /**
     * True when pin is the stored PIN; false when it differs or no PIN is set.
     */
    public static boolean checkPin(String pin) {
        String stored = store().getString(KEY_PIN_HASH, null);
        String salt = store().getString(KEY_PIN_SALT, "");
        // A missing stored hash or a null pin gives false before any hashing.
        // MessageDigest.isEqual takes time that does not depend on where the two hex strings first
        // differ.
        return stored != null && pin != null && MessageDigest.isEqual(
                stored.getBytes(StandardCharsets.UTF_8), hash(salt, pin).getBytes(StandardCharsets.UTF_8));
    }

    public static void clearPin() {
        store().remove(KEY_PIN_HASH);
        store().remove(KEY_PIN_SALT);
        // Clearing also lifts a lock in force, so the app is not left waiting on a PIN that no
        // longer exists.
        locked = false;
    }

    public static long getLockTime() {
        return store().getLong(KEY_LOCK_TIME, DEFAULT_LOCK_TIME);
    }

    public static boolean isLocked() {
        return locked;
    }

    /**
     * Turns the lock on for the whole app (once per process; later calls only count the app as
     * in use right now, e.g. after the PIN was set or the lock time changed). Whether the PIN is
     * asked is decided at each return, from the stored PIN and lock time.
     */
    public static synchronized void enable(Context context) {
        // Every call resets the pause time to now, so a call from the settings does not by itself
        // trigger a lock on the next resume.
        pausedAt = SystemClock.elapsedRealtime();
        Application app = (Application) context.getApplicationContext();
        // Callbacks are registered once per Application object. Repeated calls in one process do
        // not stack callbacks, while a new process with fresh static fields registers again.
        if (watchedApp != app) {
            watchedApp = app;
            locked = false;
            unlockShowing = false;
            app.registerActivityLifecycleCallbacks(new LockCallbacks());
        }
    }

    /**
     * Called by the unlock screen once the right PIN was entered.
     */
    static void onUnlocked() {
        locked = false;
        // Counting the unlock as a fresh pause keeps the next resume from finding the old pause
        // time and locking again at once.
        pausedAt = SystemClock.elapsedRealtime();
    }

    static String hash(String salt, String pin) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest((salt + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two lowercase hex digits per byte. A negative byte is formatted as its unsigned
            // value, e.g. -1 becomes ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static class LockCallbacks implements Application.ActivityLifecycleCallbacks {

        /** True until the first callback; a first callback that is a creation is a cold start. */
        private boolean first = true;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only the first callback after enable can be a cold start. The unlock screen itself,
            // and an app with no PIN, are never locked this way.
            if (first && !(activity instanceof CustomPinActivity) && isPinSet()) {
                locked = true;
            }
            first = false;
        }

        @Override
        public void onActivityResumed(Activity activity) {
            first = false;
            if (activity instanceof CustomPinActivity || !isPinSet()) {
                return;
            }
            // Example: with a lock time of 60000 ms, a pause at 10000 and a resume at 75000 gives
            // 65000 ms away, so the lock is set. A resume at 50000 does not set it.
            if (pausedAt >= 0 && SystemClock.elapsedRealtime() - pausedAt >= getLockTime()) {
                locked = true;
            }
            // The guard stops a second unlock screen being started when another activity resumes
            // before the first unlock screen is up.
            if (locked && !unlockShowing) {
                unlockShowing = true;
                Intent intent = new Intent(activity, CustomPinActivity.class);
                intent.putExtra(CustomPinActivity.EXTRA_TYPE, CustomPinActivity.TYPE_UNLOCK);
                activity.startActivity(intent);
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            first = false;
            // While locked, the pause time is left alone; onUnlocked sets it once the PIN is
            // entered.
            if (!locked) {
                pausedAt = SystemClock.elapsedRealtime();
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Only a finishing unlock screen frees the guard. One destroyed for recreation keeps
            // it set, since the platform brings that screen back.
            if (activity instanceof CustomPinActivity && activity.isFinishing()) {
                unlockShowing = false;
            }
        }
    }
}
