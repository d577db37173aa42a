/*
 * Looks up WifiManager's hotspot methods by name at run time and invokes them through call, which
 * turns every lookup or invocation failure into null. Callers test the result with
 * Boolean.TRUE.equals, so a missing or failing method reads as off or refused. An instance keeps
 * the WifiManager of the activity's application context. getActiveConfiguration uses the app
 * context instead, so it needs no activity.
 */
package com.cv.filemanager.hitspotutility;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.cv.filemanager.utils.SFMApp;

import java.lang.reflect.Method;

/**
 * The device's own Wi-Fi hotspot, through WifiManager's hidden access-point methods
 * (isWifiApEnabled, setWifiApEnabled, getWifiApConfiguration). Where the system does not offer
 * them (Android 8 and later for switching), the hotspot reads as off and cannot be switched.
 */
public class HotspotManager {

    /**
     * Null when the activity was null; every method then reports off or false.
     */
    private final WifiManager wifiManager;

    public HotspotManager(Activity activity) {
        wifiManager = wifiManager(activity);
    }

    private static WifiManager wifiManager(Context context) {
        return context == null ? null
                : (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * A null manager gives null, and so does a reflection failure (no such method, no access, the
     * method itself throwing) or a runtime error such as SecurityException.
     */
    private static Object call(WifiManager manager, String name, Class<?>[] types, Object... args) {
        if (manager == null) {
            return null;
        }
        try {
            Method method = manager.getClass().getMethod(name, types);
            return method.invoke(manager, args);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    public boolean isHotspotEnabled() {
        return Boolean.TRUE.equals(call(wifiManager, "isWifiApEnabled", new Class<?>[0]));
    }

    /**
     * Switches the hotspot (Wi-Fi is turned off first when it is switched on); config null keeps
     * the saved hotspot settings. True when the system took the request.
     */
    public boolean setHotspotEnabled(WifiConfiguration config, boolean enabled) {
        if (wifiManager == null) {
            return false;
        }
        if (enabled && wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        // The parameter types must match the hidden method exactly, (WifiConfiguration, boolean),
        // or getMethod fails and false is returned.
        return Boolean.TRUE.equals(call(wifiManager, "setWifiApEnabled",
                new Class<?>[]{WifiConfiguration.class, boolean.class}, config, enabled));
    }

    /**
     * The settings of the hotspot while it is on, else null.
     */
    public static WifiConfiguration getActiveConfiguration() {
        WifiManager manager = wifiManager(SFMApp.getAppContext());
        if (!Boolean.TRUE.equals(call(manager, "isWifiApEnabled", new Class<?>[0]))) {
            return null;
        }
        Object config = call(manager, "getWifiApConfiguration", new Class<?>[0]);
        // A null result, or a result of any other type, gives null.
        return config instanceof WifiConfiguration ? (WifiConfiguration) config : null;
    }
}
