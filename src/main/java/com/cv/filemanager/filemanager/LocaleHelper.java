/*
 * Applies an app-chosen language to a Context and to the process-wide default Locale.
 * applySavedLocale reads the saved language and passes it to setLocale. On API 24 and later,
 * setLocale updates the shared Resources configuration and returns a new configuration context. On
 * older versions it updates the Resources in place and returns the same context. Callers must use
 * the returned Context.
 */
package com.cv.filemanager.filemanager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.TextUtils;

import com.cv.filemanager.utils.SFMApp;

import java.util.Locale;

public class LocaleHelper {

    @SuppressWarnings("deprecation")
    public static Context setLocale(Context context, String language) {
        if (VERSION.SDK_INT >= VERSION_CODES.N)
            return updateConfigurationContext(context, language);
        else
            return updateLegacyLocale(context, language);
    }

    @TargetApi(VERSION_CODES.N)
    private static Context updateConfigurationContext(Context c, String language) {
        // Locale.setDefault changes the JVM-wide default, which affects every later
        // locale-sensitive formatter in the process.
        Locale locale = parseLocale(language);
        Locale.setDefault(locale);
        Configuration configuration = c.getResources().getConfiguration();
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        // The configuration object belongs to the context's Resources and is changed in place. The
        // legacy update also pushes it into those Resources, so the original context gets the new
        // language too, not just the returned one.
        updateLegacyLocale(c, language);
        return c.createConfigurationContext(configuration);
    }

    @SuppressWarnings("deprecation")
    private static Context updateLegacyLocale(Context context, String language) {
        Locale locale = parseLocale(language);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        // Layout direction can only be set from API 17.
        if (VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale);
        }
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        return context;

    }

    @SuppressWarnings("deprecation")
    public static Context applySavedLocale(Context context) {
        try {
            String language = SFMApp.getInstance().getPreferences()
                    .get("SELECTED_LANGUAGE_KEY", (String)null);
            if (TextUtils.isEmpty(language))
                return context;
            return setLocale(context, language);
        } catch (Exception e) {
            return context;
        }
    }

    /**
     * "pt-rBR", the Android resource-qualifier form, maps to language pt with country BR. Any
     * other string is used as a bare language code, so "de" gives Locale("de") with no country.
     */
    private static Locale parseLocale(String language) {
        Locale locale = null;
        if (language != null && language.equals("pt-rBR"))
            locale = new Locale("pt", "BR");
        else
            locale = new Locale(language);
        return locale;
    }
}
