/*
 * Walks the colour settings screen through picking the dark theme, an accent colour and a primary
 * colour, then resetting. Each choice is checked against the stored values, and the primary colour
 * also against a freshly built MainActivity's toolbar.
 */
package com.cv.filemanager.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;

import com.cv.filemanager.R;
import com.cv.filemanager.utils.FileManagerUtils;
import com.cv.filemanager.utils.SFMApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColorSettingsPreferencesTest {

    @Test
    public void darkThemeAndColoursAreStoredAndTheScreenRestartsInThem() {
        ColorSettingsPreferences screen = Robolectric.buildActivity(ColorSettingsPreferences.class).setup().get();
        screen.findViewById(R.id.theme_dark).performClick();
        assertTrue(FileManagerUtils.isDarkTheme());
        // Picking a theme finishes the screen and starts it again so the theme applies, and the
        // next started intent is that restart.
        assertTrue(screen.isFinishing());
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals(ColorSettingsPreferences.class.getName(), again.getComponent().getClassName());

        // The screen is rebuilt from that intent, as the system would relaunch it.
        ColorSettingsPreferences dark = Robolectric.buildActivity(ColorSettingsPreferences.class, again).setup().get();
        ViewGroup accents = dark.findViewById(R.id.theme_accent_colors);
        // Child indexes match the colour array indexes: the third swatch is ACCENT_COLORS[2].
        accents.getChildAt(2).performClick();
        assertEquals(ColorSettingsPreferences.ACCENT_COLORS[2], FileManagerUtils.getAccentColor());
        ((ViewGroup) dark.findViewById(R.id.theme_primary_colors)).getChildAt(3).performClick();
        // A new MainActivity reads the stored primary colour during setup and shows it as its
        // toolbar's plain colour background.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ColorSettingsPreferences.PRIMARY_COLORS[3],
                ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());

        Robolectric.buildActivity(ColorSettingsPreferences.class).setup().get()
                .findViewById(R.id.theme_reset).performClick();
        // The expected value equals the fallback passed to getInt, so the check passes whether
        // reset removes the key or stores 7.
        assertEquals(7, SFMApp.getInstance().getPreferenceStore().getInt(FileManagerUtils.PREF_ACCENT_COLOR, 7));
    }
}
